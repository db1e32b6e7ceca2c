/*
 * Runs the core migration tools on data written to real Prevayler stores and reads the result back
 * through the job handler's Prevayler. The first test fills a store with core transactions, then
 * exports it, migrates the export and imports it into a new directory. The second test saves a
 * CoreData object in the older export format and imports it into a core store and an ID store.
 * Both tests then check the jobs, the uncommitted and queued jobs, and the next IDs.
 */
package com.lh.spooler.prevayler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
import com.lh.spooler.workflow.JobHandlerPrevayler;

import de.welreren.spooler.oms2oms.migration.version_3_5.ImportCore_3_4;
import de.welreren.util.core.migration.version_3_2.CoreData;
import de.welreren.util.core.migration.version_3_2.CoreDataItem;
import de.welreren.util.core.migration.version_3_3.ImportCore_3_2;
import de.welreren.util.core.migration.version_3_4.ExportCore;
import de.welreren.util.core.migration.version_3_4.MigrateVersionExportCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * The core (job list and processing queues) migration tools run on data the job handler's core
 * transactions wrote, and their result is read back.
 */
public class CoreMigrationToolsTest {

    /**
     * Listed, queued and completed.
     */
    private static final JobLocator DONE = new JobLocator(1L, 1L);
    /**
     * Listed and queued, not completed.
     */
    private static final JobLocator QUEUED = new JobLocator(3L, 3L);
    /**
     * Listed but never queued.
     */
    private static final JobLocator UNCOMMITTED = new JobLocator(5L, 5L);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PrevaylerFactory factory() {
        PrevaylerFactory factory = new PrevaylerFactory();
        // Transactions are applied as passed rather than as a deep copy.
        factory.configureTransactionDeepCopy(false);
        return factory;
    }

    @Test(timeout = 30000)
    public void core34ExportMigrateImportKeepsJobsAndQueues() throws Exception {
        File store = tmp.newFolder("core");
        Prevayler p = JobHandlerPrevayler.getCorePrevayler(factory(), store.getAbsolutePath());
        p.execute(new AddInfoJobToList_TX(DONE, new OMSRemoteInterfaceJobID("done.txt")));
        p.execute(new AddInfoJobToQueue_TX(DONE, "Q1"));
        p.execute(new SetInfoJobComplete_TX(DONE, "Q1"));
        p.execute(new AddInfoJobToList_TX(QUEUED, new OMSRemoteInterfaceJobID("queued.txt")));
        p.execute(new AddInfoJobToQueue_TX(QUEUED, "Q1"));
        p.execute(new AddInfoJobToList_TX(UNCOMMITTED, new OMSRemoteInterfaceJobID("new.txt")));
        // The store is closed before ExportCore reads its directory.
        p.close();

        File export = new File(tmp.getRoot(), "core_3_4.dat");
        new ExportCore().doExport(store, export);
        File migrated = new File(tmp.getRoot(), "core_to_3_6.dat");
        // Each step reads the previous step's file: store to export, export to migrated file,
        // migrated file to the imported store.
        MigrateVersionExportCore.main(new String[] { export.getAbsolutePath(), migrated.getAbsolutePath() });
        File imported = new File(tmp.getRoot(), "imported");
        new ImportCore_3_4().doImport(imported, migrated);

        p = JobHandlerPrevayler.getCorePrevayler(factory(), imported.getAbsolutePath());
        Core core = (Core) p.prevalentSystem();
        // All three jobs survive, whatever their state.
        assertEquals(3, core.size());
        assertEquals(QUEUED, core.getJobLocator(new OMSRemoteInterfaceJobID("queued.txt")));
        // Only the job that was never queued stays uncommitted.
        assertEquals(Arrays.asList(UNCOMMITTED), core.getUncommitedInfoJobLocators());
        // the queued job is the next to process, the completed one is not
        assertEquals(QUEUED, core.activateNextInfoJob());
        p.close();
    }

    @Test(timeout = 30000)
    public void core32ImportFillsTheIdAndCoreStores() throws Exception {
        CoreData data = new CoreData();
        List<CoreDataItem> items = new ArrayList<CoreDataItem>();
        items.add(new CoreDataItem(DONE, new OMSRemoteInterfaceJobID("done.txt")));
        items.add(new CoreDataItem(QUEUED, new OMSRemoteInterfaceJobID("queued.txt")));
        items.add(new CoreDataItem(UNCOMMITTED, new OMSRemoteInterfaceJobID("system.txt")));
        data.setCoreDataItems(items);
        // No jobs are in processing.
        data.setProcessingItems(new ArrayList());
        Map<String, List<JobLocator>> queues = new HashMap<String, List<JobLocator>>();
        queues.put("Q1", new ArrayList<JobLocator>(Arrays.asList(QUEUED)));
        // The job in a system queue is the one the test later expects to be resumed.
        queues.put("SYSTEM_QUEUE_1", new ArrayList<JobLocator>(Arrays.asList(UNCOMMITTED)));
        data.setQueus(queues);
        Map<String, Long> ids = new HashMap<String, Long>();
        // Stored as 41; the assertion below expects 42 as the next job ID after the import.
        ids.put("job", 41L);
        data.setIDMap(ids);
        File file = new File(tmp.getRoot(), "core_3_2.dat");
        de.welreren.util.core.migration.version_3_2.ExportCore.save(data, file);

        File core = new File(tmp.getRoot(), "core");
        File id = new File(tmp.getRoot(), "id");
        // The core store and the ID store are filled in separate directories.
        new ImportCore_3_2().doImport(core, id, file);

        Prevayler p = JobHandlerPrevayler.getGUIDPrevayler(factory(), id.getAbsolutePath());
        assertEquals(Long.valueOf(42L), ((GUIDGenerator) p.prevalentSystem()).getNextID("job"));
        p.close();
        p = JobHandlerPrevayler.getCorePrevayler(factory(), core.getAbsolutePath());
        Core c = (Core) p.prevalentSystem();
        assertEquals(3, c.size());
        // UNCOMMITTED sits in a system queue, so after this import it is not uncommitted.
        assertTrue(c.getUncommitedInfoJobLocators().isEmpty());
        // the jobs queued in Q1 and in a system queue (now SYSTEM) were passivated: they are resumed
        // at the start; the job in no queue was completed
        List<JobLocator> resumed = new ArrayList<JobLocator>(c.getInfoJobLocatorsToResumeExecution());
        assertEquals(2, resumed.size());
        assertTrue(resumed.contains(QUEUED) && resumed.contains(UNCOMMITTED));
        p.close();
    }
}
