/*
 * Imports a 3.2 CoreData export into new 3.3 prevalence bases under data/core and data/id. main
 * validates the source file and deletes both directories, so the import always starts from empty
 * bases. doImport loads the export, builds one factory shared by both steps, and imports the ID
 * map before the jobs. Each job is replayed as Prevayler transactions: it is added to the job
 * list, then to a queue, then activated, passivated or marked complete.
 */
package de.welreren.util.core.migration.version_3_3;

import com.lh.spooler.prevayler.ActivateInfoJob_TX;
import com.lh.spooler.prevayler.AddInfoJobToList_TX;
import com.lh.spooler.prevayler.AddInfoJobToQueue_TX;
import com.lh.spooler.prevayler.PassivateInfoJob_TX;
import com.lh.spooler.prevayler.SetIDMap_TX;
import com.lh.spooler.prevayler.SetInfoJobComplete_TX;
import com.lh.spooler.workflow.JobHandlerPrevayler;
import com.lh.util.Files;

import de.welreren.util.core.migration.version_3_2.CoreData;
import de.welreren.util.core.migration.version_3_2.CoreDataItem;
import de.welreren.util.core.migration.version_3_2.ExportCore;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.TransactionWithQuery;

public class ImportCore_3_2 {
    
    /** logging facility */
    protected static final Logger log = Logger.getLogger("spooler.import-core.3_2");
    
    public static void main(String[] args) throws Exception {
        String fileName = args.length < 1 ? "core_3_2.dat" : args[0];
        
        File sourceFile = new File(fileName);
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("core-data source-file can't be directory");
        }
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException("core-data source-file does not exist");
        }
        File corePrevaylerBase = new File("data", "core");
        if (corePrevaylerBase.exists()) {
            // Any existing prevalence data is removed, so running the import replaces the current
            // state rather than merging into it.
            Files.delete(corePrevaylerBase);
        }
        File guidPrevaylerBase = new File("data", "id");
        if (guidPrevaylerBase.exists()) {
            Files.delete(guidPrevaylerBase);
        }
        
        new ImportCore_3_2().doImport(corePrevaylerBase, guidPrevaylerBase, sourceFile);
    }
    
    public void doImport(File aCorePrevaylerBase, File aGUIDPrevaylerBase, File aSourceFile) throws Exception {
        log.info("core import started");
        
        CoreData coreData = ExportCore.load(aSourceFile);
        
        PrevaylerFactory factory = new PrevaylerFactory();
        // The journal threshold is 1024 * 100 = 102400 bytes.
        factory.configureTransactionDeepCopy(false);
        factory.configureJournalFileSizeThreshold(1024 * 100);
        
        importGUIDData(coreData, factory, aGUIDPrevaylerBase);
        importCoreData(coreData, factory, aCorePrevaylerBase);
        
        log.info("core import complete");
    }
    
    private void importGUIDData(CoreData aData, PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        Prevayler prevayler = null;
        try {
            log.info("core-id import started");
            prevayler = JobHandlerPrevayler.getGUIDPrevayler(aFactory, aPrevaylerBase.getAbsolutePath());
            // One transaction carries the whole exported ID map.
            prevayler.execute(new SetIDMap_TX(aData.getIDMap()));
            prevayler.takeSnapshot();
            log.info("core-id import complete");
        } finally {
            if (prevayler != null) {
                // This snapshot also runs when execute throws, so whatever state was reached is
                // written before the Prevayler closes.
                prevayler.takeSnapshot();
                prevayler.close();
            }
        }
    }
    
    private void importCoreData(CoreData aData, PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        Prevayler prevayler = null;
        try {
            log.info("core-job import started " + aData.getCoreDataItems().size() + " jobs to import");
            
            prevayler = JobHandlerPrevayler.getCorePrevayler(aFactory, aPrevaylerBase.getAbsolutePath());
            
            Collection activeItems = aData.getProcessingItems();
            // Inverted once here so each job's queue is found with a single lookup instead of a
            // scan over every queue list.
            Map queueMap = getJobLocatorToQueueNameMap(aData.getQueus());
            
            int cnt = 0;
            for (Iterator it = aData.getCoreDataItems().iterator(); it.hasNext();) {
                CoreDataItem item = (CoreDataItem) it.next();
                String queueName = (String) queueMap.get(item.getJobLocator());
                // A name made only of blanks, for example "  ", counts as not queued.
                boolean inQueueItem = (queueName != null) && (queueName.trim().length() != 0);
                boolean activeItem = activeItems.contains(item.getJobLocator());
                // Queue names are replaced by "SYSTEM" when the job has no queue or its name
                // starts with SYSTEM_QUEUE in any letter case; for example "system_queue_1"
                // becomes "SYSTEM", while "PRINT" is kept.
                queueName = inQueueItem && !queueName.toUpperCase().startsWith("SYSTEM_QUEUE") ? queueName : "SYSTEM";
                
                // Every job gets exactly three transactions in this order: list entry, queue
                // entry, then one state change.
                prevayler.execute(new AddInfoJobToList_TX(item.getJobLocator(), item.getInterfaceJobID()));
                prevayler.execute(new AddInfoJobToQueue_TX(item.getJobLocator(), queueName));
                TransactionWithQuery tx;
                // Active takes precedence over queued: a processing job in queue "PRINT" is
                // activated, not passivated. A queued job whose name was replaced is passivated in
                // "SYSTEM", and a job with no queue is completed in "SYSTEM".
                if (activeItem) {
                    tx = new ActivateInfoJob_TX(item.getJobLocator(), queueName);
                } else if (inQueueItem) {
                    tx = new PassivateInfoJob_TX(item.getJobLocator(), queueName);
                } else {
                    tx = new SetInfoJobComplete_TX(item.getJobLocator(), queueName);
                }
                prevayler.execute(tx);
                cnt++;
                // Progress is logged after 100, 200, 300 … jobs; a count below 100 produces no
                // progress line.
                if (cnt % 100 == 0) {
                    log.info(cnt + " jobs imported");
                }
            }
            prevayler.takeSnapshot();
            log.info("core-job import complete -> jobs: " + aData.getCoreDataItems().size() + "  active-jobs: " + activeItems.size());
        } finally {
            if (prevayler != null) {
                prevayler.takeSnapshot();
                prevayler.close();
            }
        }
    }
    
    /**
     * Turns queue name → list of locators into locator → queue name. If a locator appears in
     * several lists, the queue visited last wins; an empty input gives an empty map, which sends
     * every job to "SYSTEM".
     */
    private Map getJobLocatorToQueueNameMap(Map aQueueMap) {
        Map result = new HashMap();
        for (Iterator it = aQueueMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String queueName = (String) entry.getKey();
            List queueItems = (List) entry.getValue();
            for (Iterator iit = queueItems.iterator(); iit.hasNext();) {
                result.put(iit.next(), queueName);
            }
        }
        return result;
    }
}
