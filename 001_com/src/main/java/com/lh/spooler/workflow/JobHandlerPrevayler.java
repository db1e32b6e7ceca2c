/*
 * Keeps spool jobs persistent with Prevayler: one core prevalent system holds the list of info
 * jobs and their processing queues, and each info job, with its tree of child spool jobs, lives in
 * its own Prevayler directory under data/job. Every public operation maps a locator to the owning
 * info-job prevayler through getInfoJobPrevayler, changes state only through *_TX transactions,
 * fires listener events, and releases its reference in finally. Loaded info-job prevaylers are
 * kept in a bounded cache with per-locator reference counts. Timers close idle entries and write a
 * serialized filterable view next to each one, which read-only views use instead of reloading.
 * start must run before any call that touches the core, since the core prevayler and all timers
 * are created there.
 */
package com.lh.spooler.workflow;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.ChangeJobStateOperationResult;
import com.lh.spooler.FSService;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Plugin;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.UnknownParentJobException;
import com.lh.spooler.XStreamExportJobService;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.prevayler.ActivateNextInfoJob_TX;
import com.lh.spooler.prevayler.AddInfoJobToList_TX;
import com.lh.spooler.prevayler.AddInfoJobToQueue_TX;
import com.lh.spooler.prevayler.AddJobChild_TX;
import com.lh.spooler.prevayler.AddJobChild_TX_Result;
import com.lh.spooler.prevayler.AddJobErrorMessage_TX;
import com.lh.spooler.prevayler.Core;
import com.lh.spooler.prevayler.CreateJobClone_TX;
import com.lh.spooler.prevayler.CreateJobClone_TX_Result;
import com.lh.spooler.prevayler.CreateNewJob_TX;
import com.lh.spooler.prevayler.GUIDGenerator;
import com.lh.spooler.prevayler.InfoJobQueueItem;
import com.lh.spooler.prevayler.ParseInputDataFile_TX;
import com.lh.spooler.prevayler.PassivateInfoJob_TX;
import com.lh.spooler.prevayler.PassivateRepeatedInfoJob_TX;
import com.lh.spooler.prevayler.RemoveInfoJobFromList_TX;
import com.lh.spooler.prevayler.RemoveJobFromParent_TX;
import com.lh.spooler.prevayler.SetInfoJobComplete_TX;
import com.lh.spooler.prevayler.SetJobState_TX;
import com.lh.spooler.prevayler.SetJobVariable_TX;
import com.lh.spooler.prevayler.SetJobVariables_TX;
import com.lh.spooler.prevayler.SetRepeatJobData_TX;
import com.lh.util.Files;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.system.SystemService;
import de.welreren.util.PrevaylerUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.util.SnapshotScheduler;

/**
 * Event firing, executeJob(SpoolJob), moveInputDataFile, getValidSortVariable, log and spooler are
 * inherited from AbstractJobHandler; this class supplies the Prevayler storage and the cache
 * around it.
 */
public class JobHandlerPrevayler extends AbstractJobHandler {
    
    /** CORE system */
    protected Prevayler corePrevayler;
    /** core-prevayler data-path */
    private final String corePrevaylerPath;
    
    /** ijob-prevayler(s) hook dir */
    private final String jobPrevaylerPath;
    /**
     * Prevalent Core object of corePrevayler; queries read it directly, changes go only through
     * corePrevayler.execute. It stays null until start() has run.
     */
    private Core core;
    /**
     * Background thread that trims transaction logs; created in start and stopped in stop.
     */
    private CleanLogsService cleanLogService;
    /**
     * Entry count at which addPrevaylerToCache starts closing free entries; taken from
     * spooler.job-handler.info-job-cache.size, default 400.
     */
    private int prevaylerCacheMaxSize;
    /**
     * Loaded InfoJobPrevayler wrappers in insertion order; searched linearly by locator and only
     * touched while holding this handler's lock.
     */
    private final List prevaylerCache;
    /**
     * Info-job locator mapped to an Integer count of callers currently holding that prevayler; a
     * missing key means the entry is free to close.
     */
    private final Map prevaylerCacheUseMap;
    /**
     * Kept so start can read the timer periods and the cache life-time.
     */
    private Properties properties;
    /**
     * Fetched lazily from the spooler by getSystemService and used as the source of every job ID.
     */
    private SystemService systemService;
    
    /**
     * Only computes paths and the cache size; no Prevayler is opened until start() and
     * getInfoJobPrevayler.
     */
    public JobHandlerPrevayler(SpoolerInt aSpooler, Properties aProperties) {
        super(aSpooler);
        
        properties = aProperties;
        
        String homeDirName = aProperties.getProperty("spooler.job-handler.home", "");
        // A blank or missing setting falls back to the process working directory, because new
        // File("") resolves to it when made absolute.
        homeDirName = (homeDirName.trim().length() == 0) ? new File("").getAbsolutePath() : homeDirName;
        
        // Example: home /srv/sp gives core data in /srv/sp/data/core and info-job directories
        // under /srv/sp/data/job.
        this.corePrevaylerPath = new File(new File(homeDirName, "data"), "core").getAbsolutePath();
        this.jobPrevaylerPath = new File(new File(homeDirName, "data"), "job").getAbsolutePath();
        
        try {
            // A non-numeric value makes parseInt throw, so the catch below applies the default and
            // logs a warning.
            this.prevaylerCacheMaxSize = Integer.parseInt(aProperties.getProperty("spooler.job-handler.info-job-cache.size", "400")); 
        } catch (Exception e) {
            this.prevaylerCacheMaxSize = 400; // default-value
            log.warn("can't read max number of system queues, default(" + this.prevaylerCacheMaxSize + ") value will be used");
        }
        
        // Initial capacity only; the list can still grow past the maximum when referenced entries
        // cannot be closed.
        this.prevaylerCache = new ArrayList(this.prevaylerCacheMaxSize * 2);
        // A TreeMap orders its keys, so JobLocator has to be Comparable for put and get to work.
        this.prevaylerCacheUseMap = new TreeMap();
    }

    /**
     * Works for both kinds of locator: an info-job locator removes the whole info job, any other
     * removes one spool job and may cascade to its info job.
     */
    @Override
    protected void doRemoveJob(JobLocator aJobLocator) throws Exception {
        if (aJobLocator == null) throw new IllegalArgumentException("JobLocator can't be NULL");
        
        InfoJobPrevayler ijPrevayler = null;
        try {
            // Taken before the lookup so the prevayler cannot be evicted while removal runs;
            // released in finally even when removal throws.
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
            if (job != null) {
                // InfoJob is a SpoolJob subtype (find returns it as one), so this check has to
                // come first to pick the whole-tree path.
                if (job instanceof InfoJob)
                    this.doRemoveInfoJob(ijPrevayler, (InfoJob)job);
                else
                    this.doRemoveSpoolJob(ijPrevayler, job);
            } else 
                throw new Exception("can't find job with job-locator: " + aJobLocator);
            
        } finally {
            // free resources
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Steps run in a fixed order: optional export, release of processes and printer entries for
     * the whole tree, removal from the core list, data deletion, cache and directory removal, then
     * the deleted event.
     */
    protected void doRemoveInfoJob(InfoJobPrevayler aPrevayler, InfoJob aJob) throws Exception {
        
        XStreamExportJobService exportService = null;
        // Starts true so that any Throwable on the export path leaves it set and stops the
        // deletion below.
        boolean exportFailed = true;
        try { 
            // Export runs if either setting differs from its default (off, none); with both at
            // their defaults nothing starts and only the flag is cleared.
            String exportMode = this.spooler.getConfig().getProperty("spooler.job-handler.export-variables-before-delete", "off");
            String programName = this.spooler.getConfig().getProperty("spooler.job-handler.execute-process-before-delete", "none");
            // call export service	
            if (!"none".equalsIgnoreCase(programName) || !"off".equalsIgnoreCase(exportMode)) {
                exportService = new XStreamExportJobService(programName, exportMode);		
                exportService.start();							
                exportService.export(aJob); 
            }		
            exportFailed = false;
        } catch(Throwable t) {
            log.error("can not call job-export service", t);
            // The failure goes into the job log, and because the method returns below, the job and
            // its data stay in place.
            this.addJobHistoryMessage(aJob.getJobLocator(), "EXPORT-JOB-ERROR: " + t.getMessage());
        } finally { 
            // Stopped in finally whether the export succeeded or threw.
            if(exportService != null) exportService.stop();
        }
        
        // Nothing after this point runs on a failed export, so no process is killed and no event
        // fires.
        if(exportFailed) return;
        
        // release job's resources
        this.releaseJobResources(aJob);
            
        // The core transaction runs before any files are removed, so a failure here leaves the
        // job's data on disk.
        this.corePrevayler.execute(new RemoveInfoJobFromList_TX(aJob.getJobLocator()));
        
        this.deleteJobData(aJob);
        
        // Held under the handler lock so no other thread can fetch or re-cache this prevayler
        // between closing it and deleting its directory.
        synchronized (this) {
            this.removePrevaylerFromCache(aJob.getJobLocator());
            if (!Files.delete(getInfoJobPrevaylerDir(aJob.getJobLocator())))
                log.warn("could not remove prevayler data[" + this.getInfoJobPrevaylerDir(aJob.getJobLocator()) + "] from harddrive for job[" + aJob.getJobLocator().toString() + "]"); 
        }
        
        // Fired last, after the data and the prevayler directory are gone.
        fireInfoJobDeleted(aJob);
    }
    
    /**
     * The deleted event fires before the job is detached from its parent, so listeners still find
     * it inside its info job.
     */
    protected void doRemoveSpoolJob(InfoJobPrevayler aPrevayler, SpoolJob aJob) throws Exception {
        JobLocator locator = aJob.getJobLocator();
        
        this.releaseJobResources(aJob);
        
        this.fireSpoolJobDeleted(aJob);
        
        // The cast expects RemoveJobFromParent_TX to return a ChangeInfoJobStateOperationResult
        // describing any change to the info job's own state.
        ChangeInfoJobStateOperationResult result = (ChangeInfoJobStateOperationResult)aPrevayler.getPrevayler().execute(new RemoveJobFromParent_TX(locator));
        
        this.deleteJobData(aJob);
        
        // Removing the last child cascades into removing the whole info job, including its export
        // step and directory deletion.
        if (aPrevayler.getInfoJob().getChilds().size() == 0) {
            this.doRemoveInfoJob(aPrevayler, aPrevayler.getInfoJob());
        } else {
            if (result.isJobStateUpdated()) {
                fireInfoJobStateUpdated(
                        result.getJob(), 
                        result.getChildJob(), 
                        result.getOldState(), 
                        result.getNewState());
            }
            // Both arguments are the info job itself, as there is no single changed child to pass.
            fireInfoJobUpdated(aPrevayler.getInfoJob(), aPrevayler.getInfoJob());
        }
    }
    
    /**
     * Depth-first: children are released before their parent, so every job in the tree has its
     * process killed and its printer entry dropped.
     */
    private void releaseJobResources(SpoolJob aJob) throws Exception {
        
        Iterator it = aJob.getChilds().iterator();
        while (it.hasNext()) {
            releaseJobResources((SpoolJob)it.next());
        }
        
        killActiveProcess(aJob);
        
        this.notifyPrinterJobDeleted(aJob);
        // notify index-event-queue
        this.notifyIndexEventQueueJobDeleted(aJob);
    }
    
    /**
     * Either hands the job to an external FSService program or deletes home directories itself;
     * errors are logged and never thrown to the caller.
     */
    private void deleteJobData(SpoolJob aJob) {
        // Check if an external service for job-deletion is specified.
        String programName = this.spooler.getConfig().getProperty("spooler.job-handler.external-delete-process", "none");
        
        // call the external deletion service
        if (!"none".equalsIgnoreCase(programName)) {
            FSService deletionService = null;
            try {
                // The external program gets only the top job; the recursion over children exists
                // only in the built-in branch below.
                deletionService = new FSService(programName);
                deletionService.start();
                deletionService.deleteJobData(aJob);
            } catch (Throwable t) {
                log.error("can not call job-delete service", t);
                try {
                    // A failure to record the message is swallowed as well, so removal carries on.
                    this.addJobHistoryMessage(aJob.getJobLocator(), "DELETE-JOB-ERROR: " + t.getMessage());
                } catch (Exception e) {/* ignore... */}
            } finally {
                if (deletionService != null)
                    deletionService.stop();
            }
        } else {
            // no external program => do it oneself in java...
            try {
                // Children first, so each child's home directory is deleted before its parent's.
                Iterator it = aJob.getChilds().iterator();
                while (it.hasNext()) {
                    this.deleteJobData((SpoolJob)it.next());
                }
                
                // remove job's corresponding resource
                File dir = null;
                try {
                    dir = aJob.getJobHomeDir();
                } catch (UnknownParentJobException e) {
                    // ignore this, happen due to concurent deletion try
                }
                if (dir != null) {
                    // Files.delete returns false on failure, which only logs a warning and lets
                    // removal continue.
                    if (!Files.delete(dir))
                        log.warn("could not remove spool-job resource[" + dir.getAbsolutePath() + "] from harddrive for spool-job[" + aJob.getJobLocator().toString() + "]"); 
                } else {
                    // it is possible that there is no home-dir registered for this job -> sometimes execution is faster than this operations (delete)... 
                    log.warn("can't find home dir for spool-job with id = " + aJob.getJobID() + " -> possible concurent-delete call");
                }
            } catch (Exception e) {
                log.error("can't delete job's data", e);
            }
        }
    }
    
    /**
     * Printer removal and EOMS abort are both attempted; any exception, such as a bad locator
     * number, is logged and not thrown.
     */
    private void notifyPrinterJobDeleted(SpoolJob aJob) {
        String locatorString = null;
        try {
            locatorString = aJob.getVar("PRINTER_LOCATOR");
            if (locatorString != null) {
                // PRINTER_LOCATOR holds a decimal long, e.g. "17" becomes PrinterLocator(17); a
                // non-numeric value throws NumberFormatException into the catch below.
                this.spooler.getPrinterManager().removeJob(new PrinterLocator(new Long(locatorString)), aJob.getJobLocator());
            }
        	
            // if job is a EOMS managed one call EOMS abort
            if (aJob.getVar("EOMS:PRINTER-PID") != null && aJob.getVar("EOMS:TERMINATED") == null) {
                spooler.getEOMSPrinterService().abort(aJob);
            }
           
        } catch (Exception e) {
            log.error("can't remove job from printer. " +
                "job-locator: " + aJob.getJobLocator() + " " +
                "printer-locator: " + locatorString, e);
        }
    }
    
    /**
     * Drops the job from its printer when the new state is red or green, and aborts EOMS printing
     * only on red; exceptions are logged so setJobState still fires its events.
     */
    private void notifyPrinterJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
        String locatorString = null;
        try {
            locatorString = aJob.getVar("PRINTER_LOCATOR");
            if (locatorString != null) {
                PrinterLocator locator = new PrinterLocator(new Long(locatorString));
                if (SpoolJob.isRed(aNewState) || SpoolJob.isGreen(aNewState)) {
                    this.spooler.getPrinterManager().removeJob(locator, aJob.getJobLocator());
                }
            }
            if (SpoolJob.isRed(aNewState)) {
                // if job is a EOMS managed one call EOMS abort
                if (aJob.getVar("EOMS:PRINTER-PID") != null && aJob.getVar("EOMS:TERMINATED") == null) {
                    spooler.getEOMSPrinterService().abort(aJob);
                }
            }
        } catch (Exception e) {
            log.error("can't process 'spool job state updated' event. " +
                "job-locator: " + aJob.getJobLocator() + " " +
                "printer-locator: " + locatorString, e);
        }
    }
    
    /**
     * Only red states stop the running process; other transitions leave it alone.
     */
    private void notifyProcessJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
        if (SpoolJob.isRed(aNewState)) {
            killActiveProcess(aJob);
        }
    }
    
    /**
     * An EOMS-managed program (EOMS:PROGRAM-PID set, EOMS:TERMINATED not set) is killed through
     * the EOMS service; otherwise the locally recorded PIDs are used. Any Throwable is logged so
     * removal and state changes continue.
     */
    private void killActiveProcess(SpoolJob aJob) {
        try {
            
            // if job is a EOMS managed one call EOMS kill
            if (aJob.getVar("EOMS:PROGRAM-PID") != null && aJob.getVar("EOMS:TERMINATED") == null) {
                spooler.getEOMSProgramService().kill(aJob);
            } else {
                // A set merges equal PIDs: SPOOLPID "42" and SPOOLPID_LAST "42" kill 42 once, and
                // a missing variable adds -1, which the kill step skips.
                Set<Integer> processes = new HashSet<Integer>();
                processes.add(Integer.valueOf(this.getProcessID(aJob, "SPOOLPID")));
                processes.add(Integer.valueOf(this.getProcessID(aJob, "SPOOLPID_LAST")));
                for (int next: processes) {
                    this.killActiveProgramDaemonProcess(aJob, next);
                }
            }
        } catch (Throwable t) {
            // ignore this exception
            log.error("can't kill-active-process", t);
        }
    }
    
    /**
     * Returns -1 when the variable is absent or not an integer, e.g. "abc" and "" both give -1.
     */
    private int getProcessID(SpoolJob aJob, String aKey) {
        int pid = -1;
        try {
            String pidString = aJob.getVar(aKey);
            if (pidString != null) {
                pid = Integer.parseInt(pidString);
            }
        } catch (NumberFormatException nfe) {
            // ignore -> the PID String is just no valid integer -> return -1
        }
        return pid;
    }
    
    private void killActiveProgramDaemonProcess(SpoolJob aJob, int aPID) {
        // Negative values, including the -1 marker from getProcessID, mean there is no process and
        // nothing is killed.
        if (aPID > -1) {
            if (aPID < 100000) {
                Spooler.getSpoolerInstance().getProgramExecutor().kill((short)aPID);
            } else {
                // PIDs from 100000 on belong to plugins
                Plugin.killPlugin(aPID); 
            }    
            if (log.isDebugEnabled())
                log.debug("process killed PID:" + aPID + " " +
                    "job: " + aJob.getJobLocator().toString());
        }
    }
    
    /**
     * Returns the spool-job locator, not the info-job locator. Two IDs are drawn from the system
     * service, the first for the info job and the second for its first spool job.
     */
    @Override
    public JobLocator createJob(InputInterfaceJobID aInterfaceJobID) throws Exception {
        if (aInterfaceJobID == null) throw new IllegalArgumentException("interface-job-id can't be NULL");
        
        Long ijID = this.getNextJobID();
        Long sjID = this.getNextJobID();
               
        // The info-job locator is built with the info-job ID in both positions.
        JobLocator infoJobLocator = new JobLocator(ijID, ijID);
        
        InfoJobPrevayler ijPrevayler = null;
        
        // createInfoJobPrevayler fails if the directory already holds an initialised info job; on
        // success the new prevayler is cached with one reference held by this call.
        try {
            // create prevayler object and set-up initial job's state
            ijPrevayler = this.createInfoJobPrevayler(infoJobLocator);
            
            // create spool-job objects
            JobLocator sjLocator = (JobLocator)ijPrevayler.getPrevayler().execute(new CreateNewJob_TX(ijID, sjID, aInterfaceJobID));
            
            // The spool job created by CreateNewJob_TX is looked up in the same live InfoJob
            // through the returned locator.
            InfoJob ij = ijPrevayler.getInfoJob();
            SpoolJob sj = ij.find(sjLocator);
            
            // init job's home directory
            ij.initJobHome();
            // Home directories are set up before core registration and the events, so listeners
            // see jobs whose homes already exist.
            sj.initJobHome();
            
            // update core-system state
            corePrevayler.execute(new AddInfoJobToList_TX(ij.getJobLocator(), ij.getInterfaceJobID()));
            
            // fire events
            fireSpoolJobCreated(sj);
            // The spool-job event fires before the info-job event.
            fireInfoJobCreated(ij);
            
            return sjLocator;
        } finally {
            // free resources
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Mutates the caller's aVars: the reserved info-job keys listed below and every key starting
     * with EOMS: are removed before the variables are stored on the job.
     */
    @Override
    public void commitJob(JobLocator aJobLocator, File aFile, Map aVars) throws Exception {
        if (aFile == null) throw new IllegalArgumentException("job-file can't be NULL");
        if (aVars == null) throw new IllegalArgumentException("job-variables map can't be NULL");
        
        InfoJobPrevayler ijPrevayler = null;
        
        try {
            
            // remove InfoJob variables
            aVars.remove("SOURCENAME");
            aVars.remove("INCOMINGSIZE");
            aVars.remove("TASKNAME");
            aVars.remove("TASKITEMNAME");
            aVars.remove("LOCALQUEUE");
            aVars.remove("PRINTER_LOCATOR");
            aVars.remove("DATATYPE");
            aVars.remove("OMS_START");
            aVars.remove("OMS_STOP");
            aVars.remove("O2O_DESTINATION_HOST");
            aVars.remove("O2O_DESTINATION_DELETED");
            aVars.remove("O2O_DESTINATION_PORT");
            aVars.remove("O2O_SOURCE_DELETED");
            aVars.remove("O2O_TRANSFERED");
            
            // remove all EOMS variables but don't remove all other variables -> like customer variables
            HashSet keys = new HashSet(aVars.keySet());
            Iterator keysIterator = keys.iterator();
            while (keysIterator.hasNext()) {
                Object key = keysIterator.next();
                // Prefix match is case-sensitive: "EOMS:PRINTER-PID" is removed, while "eoms:x"
                // and customer keys stay.
                if (key.toString().startsWith("EOMS:")) {
                    aVars.remove(key);
                }
            }
            
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            InfoJob ij = ijPrevayler.getInfoJob();
            SpoolJob job = ij.find(aJobLocator);
            
            // A job already in a red state is refused before any file is moved.
            if (SpoolJob.isRed(job.getState())){
                throw new RuntimeException("can't commit-job, job in RED state: " + aJobLocator + " -> " + SpoolJob.getStateName(job.getState()));
            }
            
            File sjHome = job.getJobHomeDir();
            // Both home checks run before the input file is moved, so a missing home or a file in
            // its place leaves aFile untouched.
            if (!sjHome.exists()) throw new RuntimeException("job-home doesn't exist: " + sjHome.getAbsolutePath());
            if (sjHome.isFile()) throw new RuntimeException("job-home can't be a file: " + sjHome.getAbsolutePath());
            
            File fileToParse = null;
            try {
                fileToParse = this.moveInputDataFile(sjHome, aFile, aVars, true);
            } catch (Exception e) {
                // Records the error, which also sets the job FAILED through setJobState, then
                // rethrows so the caller sees the cause.
                addJobErrorMessage(aJobLocator, e.getMessage());
                throw e;
            }
            
            // Parsing runs as a transaction, so the file path, size and variables are journaled
            // with the info job.
            ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(
                    aJobLocator, 
                    fileToParse.getAbsolutePath(), // to store relative file path in Memory DB use the parameter fileToParse.getName()
                    fileToParse.length(),
                    aVars));
            
            // restore sort-variable name
            String queueName = this.getValidSortVariable(ij);
            // A null or blank sort variable stops the commit before the info job is queued in
            // core.
            if (queueName == null || queueName.trim().length() == 0) throw new RuntimeException("sort-variable can't be NULL");
            
            // SORTVAR is written on both the info job and the spool job, then the info job is
            // queued in core under the same name.
            ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(ij.getJobLocator(), "SORTVAR", queueName));
            ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(job.getJobLocator(), "SORTVAR", queueName));
            
            // add info-job to the processing queue
            corePrevayler.execute(new AddInfoJobToQueue_TX(ij.getJobLocator(), queueName));
            
            // Fired only after the info job has been queued in core.
            fireInfoJobCommited(ij);
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Repeating an info job clones its first child; repeating a spool job clones that job. The
     * clone stays in the same info job and is executed at once.
     */
    @Override
    public JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, long aPageFrom, long aPageTo, boolean isPrinterFixed) throws Exception {
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
            JobLocator locatorToClone = (sj instanceof InfoJob) ? sj.getFirstChild().getJobLocator() : sj.getJobLocator();
            
            // createJobClone takes its own reference on the same prevayler, so the count goes to 2
            // and back to 1 when it returns.
            JobLocator cloneLocator = this.createJobClone(locatorToClone, new HashMap());
            
            // Applied to the clone's locator; the source job is not touched by this transaction.
            ijPrevayler.getPrevayler().execute(new SetRepeatJobData_TX(
                cloneLocator,
                aPageFrom,
                aPageTo,
                aPrinterID,
                isPrinterFixed));
            
            // for info-job task-item values are obsolet
            if (sj instanceof InfoJob) {
                // Cleared only when the caller passed an info-job locator; a repeated spool job
                // keeps its task values.
                ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKNAME", null));
                ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKITEMNAME", null));
            }
            // Execution starts before the update event fires.
            this.scheduleJobToProcess(cloneLocator);
            
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(cloneLocator));
            
            return cloneLocator;
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Clone job and execute it with some job variables.
     */
    @Override
    public JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, boolean isPrinterFixed,
           Map<String,String> aVariables) throws Exception {
        // Same flow as the page-range variant, but with -1 for both page bounds and an optional
        // map of extra variables for the clone.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
            JobLocator locatorToClone = (sj instanceof InfoJob) ? sj.getFirstChild().getJobLocator() : sj.getJobLocator();
            
            JobLocator cloneLocator = this.createJobClone(locatorToClone, new HashMap());
            
            // Passes -1L for both page bounds where the other variant passes the caller's range.
            ijPrevayler.getPrevayler().execute(new SetRepeatJobData_TX(
                cloneLocator,
                -1L,
                -1L,
                aPrinterID,
                isPrinterFixed));
            
            // for info-job task-item values are obsolet
            if (sj instanceof InfoJob) {
                ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKNAME", null));
                ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKITEMNAME", null));
            }
            
            // Extra variables are written after the task-name clearing, so a TASKNAME supplied
            // here is the last write to the clone; a null or empty map skips the transaction.
            if (aVariables != null && aVariables.size() > 0) {
                ijPrevayler.getPrevayler().execute(new SetJobVariables_TX(cloneLocator, aVariables));
            }
            
            this.scheduleJobToProcess(cloneLocator);
            
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(cloneLocator));
            
            return cloneLocator;
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Any locator in an info-job tree works; a spool job missing from the tree throws
     * UnknownJobException rather than returning null.
     */
    @Override
    public String getJobVariable(JobLocator aJobLocator, String aVarName) throws Exception {
        if (aVarName == null) throw new IllegalArgumentException("variable name can't be NULL");
        
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
            if (sj == null) {
               throw new UnknownJobException("unknown job: " + aJobLocator);
            }   
            return sj.getVar(aVarName);
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Every requested name becomes a key even when the job has no value for it; duplicate names
     * collapse into one entry.
     */
    @Override
    public Map getJobVariables(JobLocator aJobLocator, String[] aVarNames) throws Exception {
        
        if (aVarNames == null) throw new IllegalArgumentException("job's variable names can't be NULL");
        
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
            
            if (sj == null){
                throw new UnknownJobException("unknown job: " + aJobLocator);
            }
            
            Map res = new HashMap();
            for (int i=0; i<aVarNames.length; i++) {
                String name = aVarNames[i];
                res.put(name, sj.getVar(name));
            }
            return res;    
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Directly update job-state without routing logic.
     */
    @Override
    public void setJobState(JobLocator aJobLocator, Integer aJobState) throws Exception {
        // Notifications run only if the transaction reports a change, so setting a job to its
        // current state fires nothing.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            ChangeJobStateOperationResult res = (ChangeJobStateOperationResult)ijPrevayler.getPrevayler().execute(new SetJobState_TX(
                    aJobLocator,
                    aJobState));
            
            if (res.isJobStateUpdated()) {
                
                // notify printer job state update listeners
                this.notifyPrinterJobStateUpdated(res.getJob(), res.getOldState(), res.getNewState());
                // On a red state this kills the job's running process through killActiveProcess.
                this.notifyProcessJobStateUpdated(res.getJob(), res.getOldState(), res.getNewState());

                fireSpoolJobStateUpdated(res.getJob(), res.getOldState(), res.getNewState());
                
                // A spool-job change can also change its info job's state; that cascade comes back
                // as a nested result, which may be null.
                ChangeInfoJobStateOperationResult ijRes = res.getChangeInfoJobStateOperationResult();
                if (ijRes != null && ijRes.isJobStateUpdated()) {
                    fireInfoJobStateUpdated(
                            ijRes.getJob(), 
                            ijRes.getChildJob(), 
                            ijRes.getOldState(), 
                            ijRes.getNewState());
                }
            
                // The changed spool job is passed as the second argument.
                fireInfoJobUpdated(ijPrevayler.getInfoJob(), res.getJob());
            }
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    @Override
    public void addJobErrorMessage(JobLocator aJobLocator, String aMessage) throws Exception {
        // Writes a log entry, stores the message, then sets FAILED, so recording an error always
        // marks the job failed and fires its state events.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
            // The log entry is written first, even if the transaction below throws.
            this.spooler.getJobLogService().log(job, aMessage);
            
            ijPrevayler.getPrevayler().execute(new AddJobErrorMessage_TX(aJobLocator, aMessage));
            // setJobState takes a second reference on the same prevayler; the nested use is
            // counted and released separately.
            this.setJobState(aJobLocator, SpoolJob.FAILED);
            
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(aJobLocator));
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    @Override
    public void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception {
        // Unlike addJobErrorMessage, only writes the job log and fires an update; the job state
        // and stored error messages are not changed.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
            this.spooler.getJobLogService().log(job, aMessage);
        
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(aJobLocator));
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    @Override
    public JobLocator createJobClone(JobLocator aJobLocator, Map aVars) throws Exception {
        // Mutates aVars by adding BASENAME, so callers must pass a modifiable map. The clone gets
        // a new ID, its own home directory and a copy of the source job's data file, which is then
        // parsed into it.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
            CreateJobClone_TX_Result txResult = (CreateJobClone_TX_Result)ijPrevayler.getPrevayler().execute(new CreateJobClone_TX(
                    aJobLocator,
                    this.getNextJobID(),
                    aVars));
            JobLocator cloneLocator = txResult.getCloneLocator();
            File cloneHome = ijPrevayler.getInfoJob().find(cloneLocator).initJobHome();
            
            // If the source file is gone, the clone is marked FAILED through addJobErrorMessage
            // and the call throws, leaving the failed clone in the tree.
            File jobFile = new File(job.getSourceName());
            if (!jobFile.exists()) {
                String message = "can not find source-job-data -> job: " + job.getJobID();
                this.addJobErrorMessage(cloneLocator, message);
                throw new RuntimeException(message);
            }
            File copyToFile = new File(cloneHome, jobFile.getName());
            
            Files.copy(jobFile, copyToFile);
            // A missing destination after the copy is handled the same way as a missing source.
            if (!copyToFile.exists()) {
                String message = "can not find destination-job-data -> job: " + cloneLocator;
                this.addJobErrorMessage(cloneLocator, message);
                throw new RuntimeException(message);
            }
            
            // The source's BASENAME is added to the variables handed to the parse transaction
            // below.
            aVars.put("BASENAME", job.getBaseName());
            
            // Parse the file in order to have the file-variables known.
            ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(
                    cloneLocator, 
                    copyToFile.getAbsolutePath(),
                    copyToFile.length(),
                    aVars));
            
            ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
          
            // Events fire only after the data file has been copied and parsed.
            fireSpoolJobCreated(ijPrevayler.getInfoJob().find(txResult.getCloneLocator()));
            if (ijResult != null && ijResult.isJobStateUpdated()) {
                fireInfoJobStateUpdated(
                        ijResult.getJob(), 
                        ijResult.getChildJob(), 
                        ijResult.getOldState(),
                        ijResult.getNewState());
            }
            
            this.fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(cloneLocator));
            
            return cloneLocator;
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Creates new job-child for the job points bye the given locator.
     */
    @Override
    public JobLocator createJobChild(JobLocator aJobLocator, File aFile, List aAllowedTaskNames, String aStandartTaskName) throws Exception {
        // Move or parse failures do not propagate: they are recorded on the child, which marks it
        // FAILED, and the child locator is still returned.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            AddJobChild_TX_Result txResult = (AddJobChild_TX_Result)ijPrevayler.getPrevayler().execute(new AddJobChild_TX(
                    aJobLocator, 
                    this.getNextJobID(), 
                    aAllowedTaskNames,
                    aStandartTaskName));
            JobLocator childLocator = txResult.getChildLocator(); 
            // The child's home directory is created before the input file is moved into it.
            File childHome = ijPrevayler.getInfoJob().find(childLocator).initJobHome();
            
            File fileToParse = null;
            Map varMap = new HashMap();
            try {
                // An empty map is passed here, where commitJob passes the caller's variables; the
                // last argument is false here and true there.
                fileToParse = this.moveInputDataFile(childHome, aFile, varMap, false);
                
                ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(
                        childLocator, 
                        fileToParse.getAbsolutePath(), // to store relative file path in Memory DB use the parameter fileToParse.getName()
                        fileToParse.length(),
                        varMap));
                
                ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
                
                if (ijResult != null && ijResult.isJobStateUpdated()) {
                    fireInfoJobStateUpdated(
                            ijResult.getJob(), 
                            ijResult.getChildJob(), 
                            ijResult.getOldState(),
                            ijResult.getNewState());
                }
            } catch (Exception e) {
                this.addJobErrorMessage(childLocator, e.getMessage());
            }
           
            ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
            
            fireSpoolJobCreated(ijPrevayler.getInfoJob().find(txResult.getChildLocator()));
            if (ijResult != null && ijResult.isJobStateUpdated()) {
                fireInfoJobStateUpdated(
                        ijResult.getJob(), 
                        ijResult.getChildJob(), 
                        ijResult.getOldState(),
                        ijResult.getNewState());
            }
            this.fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(childLocator));
            
            return txResult.getChildLocator();
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * This operation will process spool-job (possible InfoJob or SpoolJob).
     */
    private void executeJob(JobLocator aJobLocator) throws Exception {
        // Holds a reference for the whole call to the inherited executeJob(SpoolJob), so the
        // prevayler stays cached meanwhile.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            this.executeJob(ijPrevayler.getInfoJob().find(aJobLocator));
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }

    // Variable operations

    @Override
    public void setJobVariable(JobLocator aJobLocator, String aName, String aValue) throws Exception {
        // aValue may be null; repeatJob passes null to clear TASKNAME and TASKITEMNAME.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(aJobLocator, aName, aValue));
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(aJobLocator));
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }

    @Override
    public void setJobVariables(JobLocator aJobLocator, Map aVars) throws Exception {
        // Whole-map variant: one transaction and one update event for all variables.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            ijPrevayler.getPrevayler().execute(new SetJobVariables_TX(aJobLocator, aVars));
            fireInfoJobUpdated(ijPrevayler.getInfoJob(), ijPrevayler.getInfoJob().find(aJobLocator));
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    @Override
    public void abortJob(JobLocator aJobLocator) throws Exception {
        // Delegates with a null message, so no ABORT_JOB_MESSAGE variable is written.
        this.abortJob(aJobLocator, null);
    }
    
    @Override
    public void abortJob(JobLocator aJobLocator, String aMessage) throws Exception {
        // A spool job missing from the tree is only logged; getInfoJobPrevayler still throws when
        // the info job itself is unknown.
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
            if (job != null) {
                this.abortJob(job, aMessage);
            } else {
                log.warn("can't execute abort-job call, job not found. " + aJobLocator);
            }
        } finally {
            this.releaseReference(ijPrevayler);
        }
    }
    
    /**
     * Walks the tree: info jobs get no state of their own, and every spool job below gets
     * ABORT_JOB_MESSAGE (when given) and then ABORTED. Each nested call fetches the prevayler
     * again through the cache and adds its own reference.
     */
    private void abortJob(SpoolJob aJob, String aMessage) throws Exception {
        if (!(aJob instanceof InfoJob)) {
            if (aMessage != null) {
                this.setJobVariable(aJob.getJobLocator(), "ABORT_JOB_MESSAGE", aMessage);
            }
            setJobState(aJob.getJobLocator(), SpoolJob.ABORTED);
        }
        Iterator it = aJob.getChilds().iterator();
        while (it.hasNext()) {
            this.abortJob((SpoolJob)it.next(), aMessage);
        }
    }
    
    // info about jobs
    
    @Override
    public SpoolJob getJob(JobLocator aJobLocator) {
        // Returns null for an unknown job or any load failure; the exception only shows at debug
        // level.
        SpoolJob job = null;
        InfoJobPrevayler ijPrevayler = null;
        try {
            ijPrevayler = this.getInfoJobPrevayler(aJobLocator);
            job = ijPrevayler.getInfoJob().find(aJobLocator);
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.debug("cant' process get-job call", e);
        } finally {
            // free resources
            this.releaseReference(ijPrevayler);
        }
        return job;
    }
    
    @Override
    public FilterableInt getJobViewFilterable(JobLocator aJobLocator) {
        // Returns null on any failure, including an IllegalArgumentException for a non-info-job
        // locator; EOFException comes from reading a truncated filterable cache file.
        try {
            return this.loadJobViewFilterable(aJobLocator);
        } catch (EOFException e) {
            log.warn("can't process get-filterable-job-view call (most likely job " + aJobLocator + " is being deleted)");
            return null;
        } catch (Exception e) {
            log.warn("can't process get-filterable-job-view call", e);
            return null;
        }
    }
    
    @Override
    public List getJobLocators() throws Exception {
        // Reads the Core object directly rather than through a transaction; core is null until
        // start() has run.
        return this.core.getJobLocators();
    }
    
    @Override
    public List getJobLocators(int aOffset, int aNumberOfRecords) throws Exception {
        return this.core.getJobLocators(aOffset, aNumberOfRecords);
    }
    
    @Override
    public Collection getInfoJobLocatorsToResumeExecution() throws Exception {
        return this.core.getInfoJobLocatorsToResumeExecution();
    }
    
    @Override
    public Collection getUncommitedInfoJobLocators() throws Exception {
        return this.core.getUncommitedInfoJobLocators();
    }
    
    
    // processing queues definition operations
    
    @Override
    public JobLocator activateNextInfoJob() throws Exception {
        // Choosing the next info job is a core transaction, so the activation is journaled.
        return (JobLocator)this.corePrevayler.execute(new ActivateNextInfoJob_TX());
    }
    
    @Override
    public void setInfoJobComplete(JobLocator aJobLocator, String aQueueName) throws Exception {
        // Null, blank or exactly "BLANK" all become SYSTEM, e.g. "  " and "BLANK" give SYSTEM,
        // while "blank" and " BLANK" are kept because equals is exact and the value is not
        // trimmed.
        String queueName = aQueueName;
        if (queueName == null || queueName.trim().length() <= 0) {
            queueName = "SYSTEM";
        }
        else{
            queueName = queueName.equals("BLANK") ? "SYSTEM" :  queueName;
        }
        
        corePrevayler.execute(new SetInfoJobComplete_TX(aJobLocator, queueName));
    }

    @Override
    public void passivateInfoJob(JobLocator aJobLocator, String aQueueName) throws Exception {
        // The queue name is passed unchanged, without the SYSTEM mapping done by
        // setInfoJobComplete.
        corePrevayler.execute(new PassivateInfoJob_TX(aJobLocator, aQueueName));
    }
    
    @Override
    public void passivateRepeatedInfoJob(JobLocator aJobLocator) throws Exception {
        corePrevayler.execute(new PassivateRepeatedInfoJob_TX(aJobLocator));
    }
    
    @Override
    public void scheduleJobToProcess(JobLocator aJobLocator) throws Exception {
        // Only spool-job locators are accepted; the job is handed straight to executeJob.
        if (aJobLocator.isInfoJobLocator()) throw new IllegalArgumentException("info-job locator can't be scheduled for processing");
        this.executeJob(aJobLocator);
    }

    @Override
    public int getJobsNumber() throws Exception {
        return this.core.size();
    }
    
    @Override
    public JobLocator getJobLocator(InputInterfaceJobID aInterfaceJobID) throws Exception {
        return this.core.getJobLocator(aInterfaceJobID);
    }
    
    @Override
    public boolean contains(JobLocator aJobLocator) throws Exception {
        return this.core.contains(aJobLocator);
    }
    
    @Override
    public synchronized void stop() {
        // Stops the superclass first, then the clean-log thread, then closes the core prevayler; a
        // close failure is logged, not thrown.
        super.stop();
        if (this.cleanLogService != null) {
            this.cleanLogService.stop();
        }
        try {
            if (this.corePrevayler != null) {
                this.corePrevayler.close();
            }
        } catch (Exception e) {
            log.error("can't shutdown code-system", e);
        }
    }
    
    // util methods
    
    private SystemService getSystemService() {
        // Fetched from the spooler on first use and kept for later calls.
        if (this.systemService == null) {
            this.systemService = this.spooler.getSystemService();
        }
        return this.systemService;
    }
    
    @Override
    public Long getNextID(String nameSpace) throws Exception {
        // nameSpace does not select a separate sequence: every call draws from the same getNext()
        // as getNextJobID.
        return getSystemService().getNext();
    }
    
    public Long getNextJobID() throws Exception {
        return getSystemService().getNext();
    }
    
    // prevayler factory methods
    
    private PrevaylerFactory getInfoJobPrevaylerFactory(JobLocator aLocator) {
        // The fresh InfoJob is only the starting state; Prevayler recovers the stored one when the
        // directory already holds snapshots or journals.
        PrevaylerFactory factory = new PrevaylerFactory();
        factory.configurePrevalentSystem(new InfoJob());
        factory.configurePrevalenceDirectory(getInfoJobPrevaylerDir(aLocator));
        // Without deep copy, transactions run directly against the live InfoJob instead of a
        // serialized copy of it.
        factory.configureTransactionDeepCopy(false);
        // 1024 * 100 = 102,400 bytes per journal file before a new one is started.
        factory.configureJournalFileSizeThreshold(1024 * 100); // 100 KB
        return factory;
    }
    
    /**
     * Creates and initialize(JobID) InfoJob prevayler object.
     */
    protected InfoJobPrevayler createInfoJobPrevayler(JobLocator aLocator) throws Exception {

        // A valid job ID in the recovered system means this directory is already in use, so the
        // prevayler is closed and the call fails instead of reusing it.
        Prevayler prevayler = getInfoJobPrevaylerFactory(aLocator).create();
        
        InfoJob infoJob = (InfoJob)prevayler.prevalentSystem();
        if (infoJob.hasValidJobID()) {
            prevayler.close();
            throw new Exception("info-job prevayler for this job-locator is already inited. " + aLocator);
        }
        // Spooler and ID are set directly, outside any transaction, so they reach disk only
        // through the snapshot taken next.
        infoJob.setSpooler(Spooler.getSpoolerInstance());
        infoJob.setJobID(aLocator.getJobID());
        
        InfoJobPrevayler p = new InfoJobPrevayler(infoJob, prevayler);
        p.getPrevayler().takeSnapshot();
    
        // Cached with one reference held for the caller, who must call releaseReference.
        synchronized (this) {
            this.addPrevaylerToCache(p);
            this.addReference(p);
        }
        
        return p;
    }
    
    /**
     * Warning!!! 
     *   For performance reasons this operation can in some cases return OBJECT which can be accessed ONLY for READ - only!!!
     */
    protected FilterableInt loadJobViewFilterable(JobLocator aLocator) throws Exception {
        // Only info-job locators are accepted; the whole lookup runs under the handler lock, so
        // the cache cannot change between the checks.
        FilterableInt result = null;
        
        if (!aLocator.isInfoJobLocator()) throw new IllegalArgumentException("job-locator points not to the info-job: " + aLocator);
        
        // use the cached prevayler if present, otherwise the serialized filterable cache, otherwise load the prevayler
        synchronized (this) {
            // Core is checked first, so a job no longer listed there fails whatever files remain
            // on disk.
            if (!this.contains(aLocator)) throw new Exception("spooler-core has no info about this job-locator. " + aLocator);
            
            InfoJobPrevayler p = null;
            try {
                p = this.getCachedPrevayler(aLocator);
                // addReference ignores null, so a cache miss adds nothing here; the release in
                // finally balances either case, including the reference getInfoJobPrevayler adds
                // below.
                this.addReference(p);
                
                if (p != null) {
                    result = p.getInfoJob();
                } else {
                    // The cache file holds the view written when the prevayler was last closed;
                    // reading it avoids reopening the prevayler.
                    if (this.hasInfoJobFilterableCache(aLocator)){
                        // RETURN FILTERABLECACHE
                        result = this.getInfoJobFilterableCache(aLocator);
                    } else {
                        p = this.getInfoJobPrevayler(aLocator);
                        result = p.getInfoJob();
                    }
                }
            } finally {
                this.releaseReference(p);
           }
        }
        
        return result;
    }
    
    /**
     * The old file is deleted first, so a failed write leaves no file or only a partial one, which
     * reads back as EOFException in getJobViewFilterable.
     */
    private synchronized void createInfoJobFilterableCache(InfoJobPrevayler aPrevayler) throws Exception {
        File cacheFile = this.getInfoJobFilterableCacheFile(aPrevayler.getInfoJob().getJobLocator());
        cacheFile.delete();
        
        InfoJob infoJob = aPrevayler.getInfoJob();
        InfoJob.InfoJobChildsContainer container = null;
        ObjectOutputStream out = null;
        try {
            // The InfoJob is reshaped for serialization and always restored from the returned
            // container in finally, so the live object is unchanged even if writing throws.
            container = infoJob.prepareBeforeFilterableSerizalization();
            out = new ObjectOutputStream(new FileOutputStream(cacheFile));
            out.writeObject(infoJob);
        } finally {
            if (container != null) {
                infoJob.restoreAfterFilterableSerialization(container);
            }
            if (out != null) {
                try {out.close();} catch (Exception e) {log.error("can't close info-job view cache output stream", e);}
            }
        }
    }
    
    /**
     * Remove the filterable cache.
     */
    private synchronized void clearInfoJobFilterableCache(JobLocator aLocator) {
        // Called when a prevayler is loaded, so a view that would go stale is not served while the
        // live object changes.
        this.getInfoJobFilterableCacheFile(aLocator).delete();
    }
    
    /**
     * Is filterable cache available.
     */
    private synchronized boolean hasInfoJobFilterableCache(JobLocator aLocator) {
        return this.getInfoJobFilterableCacheFile(aLocator).exists();
    }
    
    /**
     * Deserialized on every call, so each caller gets a separate copy that later changes to the
     * job do not reach.
     */
    private synchronized FilterableInt getInfoJobFilterableCache(JobLocator aLocator) throws Exception {
        ObjectInputStream in = null;
        try {
            in= new ObjectInputStream(new FileInputStream(this.getInfoJobFilterableCacheFile(aLocator)));
            return (FilterableInt)in.readObject();
        } finally {
            if (in != null) {
                try {in.close();} catch (Exception e) {log.error("can't close info-job view cache input stream", e);}
            }
        }
    }
    
    private File getInfoJobFilterableCacheFile(JobLocator aLocator) {
        // Stored inside the info job's prevayler directory, so deleting that directory removes the
        // view as well.
        return new File(this.getInfoJobPrevaylerDir(aLocator), "ij-filterable2.cache");
    }
    
    /**
     * Accepts any locator in an info job's tree and maps it to the info-job locator. Each
     * successful call adds a reference, which the caller must release in finally or the prevayler
     * can never be evicted.
     */
    protected InfoJobPrevayler getInfoJobPrevayler(JobLocator aLocator) throws Exception {
        if (aLocator == null) throw new IllegalArgumentException("job-locator can not be NULL");
        
        InfoJobPrevayler p = null;
        
        synchronized (this) {
            JobLocator infoJobLocator = aLocator.getInfoJobLocator();
            p = this.getCachedPrevayler(infoJobLocator);
            
            if (p == null) {    
                // Without a core entry no directory is opened.
                if (!this.contains(infoJobLocator)) throw new UnknownJobException("spooler-core has no info about this job-locator. " + infoJobLocator);
                
                Prevayler prevayler = null;
                try {
                    prevayler = getInfoJobPrevaylerFactory(infoJobLocator).create();
                    
                    InfoJob infoJob = (InfoJob)prevayler.prevalentSystem();
                    // No valid ID means the directory holds no initialised info job; it is deleted
                    // and the call fails.
                    if (!infoJob.hasValidJobID()) {
                        prevayler.close();
                        Files.delete(getInfoJobPrevaylerDir(infoJobLocator));
                        throw new Exception("info-job prevayler for this job-locator is not inited yet. " + infoJobLocator);
                    }
                    // Snapshot first, then trim the journal, so the next recovery starts from this
                    // state instead of replaying transactions.
                    prevayler.takeSnapshot();
                 // delete journal
                    this.cleanPrevaylerDir(getInfoJobPrevaylerDir(infoJobLocator));
                    
                    // The spooler is attached on every load, as in createInfoJobPrevayler.
                    infoJob.setSpooler(Spooler.getSpoolerInstance());
                    p = new InfoJobPrevayler(infoJob, prevayler);
                  
                    // Once a live prevayler exists the serialized view would go stale, so it is
                    // removed.
                    this.clearInfoJobFilterableCache(infoJobLocator);
                    this.addPrevaylerToCache(p);
                }catch (Exception e) {
                    // Any failure closes the partly opened prevayler before rethrowing.
                    if (prevayler != null) prevayler.close();
                    throw e;
                }
            }
            // Counted for cache hits and fresh loads alike.
            this.addReference(p);  
        }
        return p;
    }
    
    /**
     * Linear scan in insertion order; only valid info-job locators are accepted as keys.
     */
    private synchronized InfoJobPrevayler getCachedPrevayler(JobLocator aLocator) {
        if (!aLocator.isInfoJobLocator()) throw new RuntimeException("only info-job locator can be used as cache-key. " + aLocator);
        if (!aLocator.isValide()) throw new RuntimeException("only valid info-job locator can be used as cache-key. " + aLocator);
        
        Iterator it = this.prevaylerCache.iterator();
        while (it.hasNext()) {
            InfoJobPrevayler p = (InfoJobPrevayler)it.next();
            if (p.getInfoJob().getJobLocator().equals(aLocator)) return p;
        }
        return null;
    }
    
    /**
     * Closes entries that no caller holds and whose wrapper is at least aMaxDelta old, writing
     * each one's filterable view. Age counts from when the wrapper was built, not from last use:
     * with a 180 s life-time, an unheld entry loaded 200 s ago is closed, one loaded 100 s ago
     * stays.
     */
    private synchronized void evictPrevaylerCache(long aMaxDelta) {
        // evict unused prevayler objects cached for at least the given time
        long currentTime = System.currentTimeMillis();
        Iterator it = this.prevaylerCache.iterator();
        while (it.hasNext()) {
            InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler)it.next();
            try {
                if (this.isInfoJobPrevaylerFree(infoJobPrevayler.getInfoJob().getJobLocator()) && (currentTime - infoJobPrevayler.getTime()) >= aMaxDelta) {
                    // Closed before serializing, so the view is written from the final in-memory
                    // state.
                    infoJobPrevayler.getPrevayler().close();
                    this.createInfoJobFilterableCache(infoJobPrevayler); 
                    it.remove();
                }
            } catch (UnsupportedOperationException e) {
                // These two failures leave the entry in the cache for the next run.
                log.error("can not evict cached prevayler object: " + infoJobPrevayler.getInfoJob().getJobLocator(), e);
            } catch (IllegalStateException e) {
                log.error("can not evict cached prevayler object: " + infoJobPrevayler.getInfoJob().getJobLocator(), e);
            } catch (Throwable t) {
                // Any other failure still drops the entry from the cache, even if it could not be
                // closed.
                log.warn("can not evict cached prevayler object in a gentle way -> force to remove it from cache: " + infoJobPrevayler.getInfoJob().getJobLocator(), t);
                try {
                    it.remove();
                } catch (Throwable e) { 
                    log.error("can not remove cached prevayler object from cache: " + infoJobPrevayler.getInfoJob().getJobLocator(), e);
                }
            }
        }
    }
    
    /**
     * When the cache is full, free entries are closed oldest first until at most half the maximum
     * remain, e.g. 400 trims to 200; held entries are skipped, so more may remain, and the new
     * entry is added regardless.
     */
    private synchronized void addPrevaylerToCache(InfoJobPrevayler aPrevayler) throws Exception {
        if (!aPrevayler.getInfoJob().getJobLocator().isValide()) {
            throw new RuntimeException("only valid info-job locator can be used as cache-key. " + aPrevayler.getInfoJob().getJobLocator());
        }
        // check max size
        if (this.prevaylerCache.size() >= this.prevaylerCacheMaxSize) {
            int trimToSize = this.prevaylerCacheMaxSize / 2;
            Iterator it = this.prevaylerCache.iterator();
            while (it.hasNext()) {
                InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler)it.next();
                if (this.isInfoJobPrevaylerFree(infoJobPrevayler.getInfoJob().getJobLocator())) {
                    infoJobPrevayler.getPrevayler().close();
                    it.remove();
                    this.createInfoJobFilterableCache(infoJobPrevayler);
                    if (this.prevaylerCache.size() <= trimToSize) break;
                }
            }
            if (this.prevaylerCache.size() > trimToSize) {
                log.warn("can't trim cache to " + trimToSize + " too many unused info-job prevayler object still in use");
            }
        }
        this.prevaylerCache.add(aPrevayler);
    }
    
    /**
     * Closes the matching prevayler, writes its view and drops the locator's reference count
     * whatever its value.
     */
    private synchronized void removePrevaylerFromCache(JobLocator aLocator) throws Exception {
        Iterator it = this.prevaylerCache.iterator();
        while (it.hasNext()) {
            InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler)it.next();
            if (infoJobPrevayler.getInfoJob().getJobLocator().equals(aLocator)) {
                infoJobPrevayler.getPrevayler().close();
                it.remove();
                this.createInfoJobFilterableCache(infoJobPrevayler);
                break;
            }
        }
        // Removed even while callers still hold references; their later releaseReference finds no
        // entry and leaves it absent.
        this.prevaylerCacheUseMap.remove(aLocator);
    }
    
    /**
     * Counts held references per info job and ignores null. Example: two overlapping calls for the
     * same job take the count to 1, then 2.
     */
    private synchronized void addReference(InfoJobPrevayler aInfoJobPrevayler) {
        if (aInfoJobPrevayler != null) {
            JobLocator infoJobLocator = aInfoJobPrevayler.getInfoJob().getJobLocator();
            if (!infoJobLocator.isInfoJobLocator()) throw new RuntimeException("only info-job locator can be used as refference. " + infoJobLocator);
            if (!infoJobLocator.isValide()) throw new RuntimeException("only valid info-job locator can be used as refference. " + infoJobLocator);
            Integer cnt = (Integer)this.prevaylerCacheUseMap.get(infoJobLocator);
            cnt = (cnt == null) ? new Integer(1) : new Integer(cnt.intValue() + 1);
            this.prevaylerCacheUseMap.put(infoJobLocator, cnt);   
        }
    }
    
    /**
     * Decrements the count; at 1, or when there is no entry, the key is removed, which makes the
     * prevayler free for eviction. Example: 2 becomes 1, then 1 removes the key.
     */
    private synchronized void releaseReference(InfoJobPrevayler aInfoJobPrevayler) {
        if (aInfoJobPrevayler != null) { 
            JobLocator infoJobLocator = aInfoJobPrevayler.getInfoJob().getJobLocator();
            if (!infoJobLocator.isInfoJobLocator()) throw new RuntimeException("only info-job locator can be used as refference. " + infoJobLocator);
            if (!infoJobLocator.isValide()) throw new RuntimeException("only valid info-job locator can be used as refference. " + infoJobLocator);
            Integer cnt = (Integer)this.prevaylerCacheUseMap.get(infoJobLocator);
            if (cnt != null && cnt.intValue() > 1) {
                this.prevaylerCacheUseMap.put(infoJobLocator, new Integer(cnt.intValue() - 1));
            } else {
                this.prevaylerCacheUseMap.remove(infoJobLocator);
            }
        }
    }
    
    /**
     * Free means no key in the use map, regardless of whether the prevayler is cached.
     */
    synchronized boolean isInfoJobPrevaylerFree(JobLocator aJobLocator) {
        return !this.prevaylerCacheUseMap.containsKey(aJobLocator);
    }
    
    private String getInfoJobPrevaylerDir(JobLocator aLocator) {
        if (!aLocator.isInfoJobLocator()) throw new RuntimeException("only info-job locator can be used as data path descriptor. " + aLocator);
        if (!aLocator.isValide()) throw new RuntimeException("only valid info-job locator can be used as data path descriptor. " + aLocator);
        // The path is jobPrevaylerPath, then the parent directory given by
        // getInfoJobParentDirPrexif for the ID, then the ID itself; those parent directories are
        // what the empty-folder task removes.
        return this.jobPrevaylerPath + File.separator + InfoJob.getInfoJobParentDirPrexif(aLocator.getJobID()) + File.separator + aLocator.getJobID().longValue();
    }
    
    // prevayler factory methods
    
    public static Prevayler getGUIDPrevayler(PrevaylerFactory aFactory, String aPrevaylerBase) throws Exception {
        // Configures the caller's factory in place, so afterwards it points at this system and
        // directory.
        aFactory.configurePrevalentSystem(new GUIDGenerator());
        aFactory.configurePrevalenceDirectory(aPrevaylerBase);
        
        Prevayler p = aFactory.create();
        p.prevalentSystem();
        return p;
    }
    
    /**
     * Same as getGUIDPrevayler but with a Core system; start passes a factory already set to no
     * deep copy and 100 KB journals.
     */
    public static Prevayler getCorePrevayler(PrevaylerFactory aFactory, String aPrevaylerBase) throws Exception {
        aFactory.configurePrevalentSystem(new Core());
        aFactory.configurePrevalenceDirectory(aPrevaylerBase);
        
        Prevayler p = aFactory.create();
        p.prevalentSystem();
        return p;
    }
    
    // Lifecycle implementation
    
    @Override
    public void start() throws Exception {
        // Timers and services are set up under the handler lock, so cache and core calls cannot
        // interleave with startup; the elapsed time is logged after the lock is released.
        long start = System.currentTimeMillis();
        synchronized (this) {
        	super.start();
        
        	// start timer
        
        	long period;
        
        	// Invalid numbers fall back to the defaults; seconds are multiplied by 1000 for the
        	// timer, e.g. 3600 gives 3,600,000 ms.
        	try { period = Integer.parseInt(this.properties.getProperty("spooler.job-handler.clean-empty-idx-folders.period", "3600")); } catch (Exception e) { period = 3600L; }
        	log.info("clean-empty-idx-folders.period: " + period + "s.");
        	// Scans both the info-job data root and the spool input directory for empty index
        	// folders.
        	this.scheduleCleanEmptyJobIDXFoldersTask(this.spooler.getSystemTimer(), new File[] {new File(this.jobPrevaylerPath), new File(this.spooler.getConfig().getSpoolInputDirectory())}, period * 1000);
        
        	try { period = Integer.parseInt(this.properties.getProperty("spooler.job-handler.info-job-cache.time", "180")); } catch (Exception e) { period = 180L; }
        	log.info("info-job-cache item life-time: " + period + "s.");
        	// Keeps the life-time, because period is reused for the wake-up value next.
        	long time = period;
        	try { period = Integer.parseInt(this.properties.getProperty("spooler.job-handler.info-job-cache.wake-up-period", "300")); } catch (Exception e) { period = 300L; }
        	log.info("info-job-cache eviction wake-up period:" + period + "s.");
        	// With the defaults, entries older than 180,000 ms are checked every 300,000 ms, with
        	// the first run at once.
        	this.scheduleEvictPrevaylerCacheTask(this.spooler.getSystemTimer(), time * 1000, period * 1000);
        
        	// start cleanlogs service
        	this.cleanLogService = new CleanLogsService();
        	this.cleanLogService.start();
        
        	// start CORE 
        	log.info("info-job cache size: " + this.prevaylerCacheMaxSize);
        
        	// configurate factory
        	PrevaylerFactory factory = new PrevaylerFactory();
        	factory.configureTransactionDeepCopy(false);
        	factory.configureJournalFileSizeThreshold(1024 * 100); // 100 KB
      
        	// start prevayler
        	log.info("CORE system starting...");
        
        	// The core prevayler must exist before the snapshot task below, which is built around
        	// it.
        	this.corePrevayler = getCorePrevayler(factory, this.corePrevaylerPath);
        	this.core = (Core)this.corePrevayler.prevalentSystem();
        
        	// CORE snap-shot task, default every hour (3600 s)
        	try { period = Integer.parseInt(this.properties.getProperty("spooler.job-handler.core.snap-shot-period", "3600")); } catch (Exception e) { period = 3600L; }
        	log.info("CORE prevayler snap-shot period: " + period + "s.");
        	this.scheduleCoreSnapshotTask(this.spooler.getSystemTimer(), period * 1000);
        
        	log.info("CORE system started");
        }
      
        // log message
        long stop = System.currentTimeMillis();
        // Integer division truncates to whole seconds, e.g. 2,900 ms is logged as 2 s.
        log.info("started in: " + (int)((stop-start)/1000) + " s.");
        
    }
    
    @Override
    public void resumeExecution() throws Exception {
        // Stale queue entries are completed before the superclass resumes processing.
        this.checkInfoJobProcessingQueue();
        super.resumeExecution();
    }
    
    /**
     * Snapshots the core at a fixed rate, starting at once; the Runnable handed to PrevaylerUtil's
     * listener trims the core directory's transaction logs through cleanPrevaylerDir.
     */
    private void scheduleCoreSnapshotTask(Timer aTimer, long aPeriod) {
        // create snap-shot listener
        SnapshotScheduler.Listener listener = PrevaylerUtil.createPrevaylerSnapshotListener(new Runnable() {@Override public void run() {JobHandlerPrevayler.this.cleanPrevaylerDir(corePrevaylerPath);}});
        // schedule
        aTimer.scheduleAtFixedRate(new SnapshotScheduler(this.corePrevayler, listener), 0, aPeriod);
    }
    
    /**
     * aTime is the minimum entry age passed to every eviction run; aPeriod only sets how often the
     * run happens.
     */
    private void scheduleEvictPrevaylerCacheTask(Timer aTimer, final long aTime, long aPeriod) {
        aTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                 JobHandlerPrevayler.this.evictPrevaylerCache(aTime);
            }
        }, 0, aPeriod);
    }
    
    /**
     * A child folder of a scanned directory is deleted only after two consecutive runs find it
     * empty. Example: run 1 finds it empty and marks it; run 2 deletes it if it is still empty, or
     * drops the mark if a job folder has appeared.
     */
    private void scheduleCleanEmptyJobIDXFoldersTask(Timer aTimer, final File[] aDirs, long aPeriod) {
        if (aDirs == null) throw new IllegalArgumentException("dir-array to scan can't be NULL");
        if (aDirs.length > 0) {
            aTimer.scheduleAtFixedRate(new TimerTask() {
                // Marks survive between runs because they live in this TimerTask instance.
                private final Map deleteMap = new TreeMap();
                @Override
                public void run() {
                    for (int j=0; j<aDirs.length; j++) {
                        // Null when the directory is missing or unreadable; that root is then
                        // skipped for this run.
                        File[] childs = aDirs[j].listFiles();
                        if (childs != null) {
                            for (int i=0; i<childs.length; i++) {
                                File idxDir = childs[i];

                                // listFiles also returns null for a plain file, which is then
                                // handled like an empty folder.
                                File[] jobDirs = idxDir.listFiles();
                                String idxDirPath = idxDir.getAbsolutePath();
                                if (this.deleteMap.containsKey(idxDirPath)) {
                                    if (jobDirs == null || jobDirs.length == 0) {
                                        // File.delete removes only an empty directory, so a folder
                                        // filled since the last listing stays.
                                        idxDir.delete();
                                    }
                                    // The mark is dropped after the second look whether or not the
                                    // delete succeeded.
                                    this.deleteMap.remove(idxDirPath);
                                } else {
                                    if (jobDirs == null || jobDirs.length == 0) {
                                        this.deleteMap.put(idxDirPath, idxDirPath);
                                    }
                                }
                            }
                        }
                    }
                }
            }, 0, aPeriod);
        } else {
            log.warn("dir-array to scan for empty idx-folders is empty - no timer-task will be assigned.");
        }
    }
    
    /**
     * Errors are logged and never thrown, so timer tasks and the clean-log thread keep running.
     */
    private void cleanPrevaylerDir(String aDirName) {
        try {
            PrevaylerUtil.trimTransactionLogs(aDirName);
        } catch (Exception e) {
            log.error("can't clean prevayler-dir: [" + aDirName + "]", e);
        }
    }
    
    @Override
    public List<InfoJobQueueItem> checkInfoJobProcessingQueue() throws Exception {
        // Completes every activated queue entry whose job is gone or already red or green, and
        // returns those entries; the others stay in place.
        List<InfoJobQueueItem> list = new ArrayList<InfoJobQueueItem>();
        List<InfoJobQueueItem> items = this.core.getActivatedInfoJobQueueItems();
        for (InfoJobQueueItem next: items) {  
            if(next.job != null) {
                boolean removeFromQueue = false;
                // getJob returns null on any load failure, which counts as gone here.
                SpoolJob job = this.getJob(next.job);
                if(job != null) {
                    Integer state = job.getState();
                    removeFromQueue = SpoolJob.isRed(state) || SpoolJob.isGreen(state);
                }
                else{
                    removeFromQueue = true;
                }
                if(removeFromQueue) {
                    log.warn("removing info-job[" + next.job.getInfoJobID() + "] from the queue[" + next.queue + "]");
                    // Completed under the item's own queue name, which setInfoJobComplete maps to
                    // SYSTEM when blank.
                    this.setInfoJobComplete(next.job, next.queue);
                    list.add(next);
                }
            } 
        }
        log.info("info-job's processing-queue check complete -> removed[" + list.size() + "] checked[" + items.size() + "]");
        return list;
    }
    
    
    /**
     * Background thread that trims the transaction logs of queued directories one at a time, then
     * waits on syncObj until add or stop wakes it.
     */
    private class CleanLogsService implements Runnable {
        private Object syncObj;
        private Thread t;
        private boolean stopMe;
        private LinkedList folders;

        public synchronized void start() {
            // Starting again while a thread exists does nothing; the queue and lock object are
            // created fresh for each new thread.
            if (this.t == null) {
                this.t = new Thread(this);
                this.t.setName("CleanLogsService@" + this);
                this.t.setPriority(Thread.MIN_PRIORITY);
                this.stopMe = false;
                this.folders = new LinkedList();
                this.syncObj = new Object();
                this.t.start();
            }
        }
        
        /**
         * Sets the stop flag and wakes the thread; the loop exits after the directory it is
         * working on.
         */
        public synchronized void stop() {
            if (this.t != null) {
                this.stopMe = true;
                this.t = null;
                this.notifyMe();
            }
        }
        
        private void waitMe() {
            synchronized (this.syncObj) {
                // Waits without a timeout, so the thread sleeps until notifyMe; an interrupt just
                // leads back to the loop condition.
                try {this.syncObj.wait();} catch(InterruptedException e) {}
            }
        } 
        
        private void notifyMe() {
            synchronized (this.syncObj) {
                this.syncObj.notifyAll();
            }
        }
        
        private void setUp() {
            log.info("clean-logs service started");
        }
        
        private void tearDown() {
            log.info("clean-logs service stopped");
        }
        
        private void serviceLoop() {
            while (!stopMe) {
                // get folder
                String nextFolder = null;
                // Drains the whole queue before waiting, checking the stop flag between
                // directories.
                while (!stopMe && ((nextFolder = this.next()) != null)){
                    try {
                        JobHandlerPrevayler.this.cleanPrevaylerDir(nextFolder);
                    } catch (Exception e) {
                        log.error("can't execute clean-prevayler-dir requet", e);
                    }
                }
                this.waitMe();
            }
        }
        
        /**
         * Queued folders are processed first in, first out.
         */
        public void add(String aFolder) {
            synchronized (this.folders) {
                this.folders.add(aFolder);
            }
            this.notifyMe();
        }
        
        public String next() {
            String folder = null;
            synchronized (this.folders) {
                folder = (this.folders.size() > 0) ? (String)this.folders.removeFirst() : null;
            }
            return folder;
        }
        
        @Override
        public void run() {
            try {
                this.setUp();
                this.serviceLoop();
            } finally {
                // The stop message is logged even if the loop throws.
                this.tearDown();
            }
        }
        
    }
    
    /**
     * Pairs a loaded InfoJob with its open Prevayler; the creation time is the age used by
     * evictPrevaylerCache.
     */
    protected class InfoJobPrevayler {
        private InfoJob infoJob;
        private Prevayler prevayler;
        private final long time;
        
        public InfoJobPrevayler(InfoJob aInfoJob, Prevayler aPrevayler) {
            this.infoJob = aInfoJob;
            this.prevayler = aPrevayler;
            this.time = System.currentTimeMillis();
        }
        
        public InfoJob getInfoJob() {
            return infoJob;
        }
        public Prevayler getPrevayler() {
            return prevayler;
        }
        public long getTime() {
            return time;
        }
    }
}
