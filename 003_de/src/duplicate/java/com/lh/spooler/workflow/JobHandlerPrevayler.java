/*
 * Keeps spool jobs in Prevayler-backed storage: one Core prevalent system holds the list and
 * processing queues of info jobs, and each info job has its own prevayler holding its tree of
 * spool jobs. Public operations resolve any job locator to its info job's prevayler through
 * getInfoJobPrevayler, which also counts a reference; they then execute transaction objects, fire
 * listener events and call releaseReference in a finally block. Open info-job prevaylers sit in a
 * bounded cache that is trimmed when full and by a timer. Evicted entries are closed and a
 * serialized filterable snapshot is written to disk so views can still be read. start() must run
 * before any core-backed call, since it creates corePrevayler and core and schedules the snapshot,
 * eviction and empty-folder timer tasks.
 */
package com.lh.spooler.workflow;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.ChangeJobStateOperationResult;
import com.lh.spooler.Config;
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
import com.lh.spooler.util.JobUtil;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.service.PrevaylerFactoryProvider;
import de.welreren.spooler.ws.system.SystemService;
import de.welreren.util.PrevaylerUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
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

public
class JobHandlerPrevayler extends AbstractJobHandler {

  /**
   * Created in start() and closed in stop(); every change to the info-job list or queues is
   * journaled through it, so it is null before start().
   */
  private Prevayler<Core>     corePrevayler;
  /**
   * Background worker that trims transaction logs for folder names queued with add(); created and
   * started in start(), stopped in stop().
   */
  private       CleanLogsService
      cleanLogService;
  /**
   * When the cache reaches this size, addPrevaylerToCache closes free entries until at most half
   * of it remain.
   */
  private       int           prevaylerCacheMaxSize; // max number of recent used job prevayler objects to keep
  /**
   * Open info-job prevaylers, searched linearly by info-job locator; every access goes through
   * methods synchronized on this handler.
   */
  private final List<InfoJobPrevayler>           prevaylerCache;
  /**
   * Reference counts per info-job locator; a missing key means no caller holds the prevayler,
   * which is the only case in which eviction may close it.
   */
  private final Map<JobLocator,Integer>          prevaylerCacheUseMap;
  private       Properties    properties;
  private       SystemService systemService;
  /**
   * Prevalent system of corePrevayler; query methods read it directly, while all changes go
   * through corePrevayler.execute.
   */
  private       Core core;
  /**
   * Absolute path of the "core" folder under the job-handler data directory.
   */
  private final String corePrevaylerPath;
  /**
   * Absolute root under which each info job gets its own prevayler directory (see
   * getInfoJobPrevaylerDir).
   */
  private final String jobPrevaylerPath;

/**
 * Only resolves paths and parses the cache size; no prevayler is opened here, that happens in
 * start() and on first lookup.
 */
JobHandlerPrevayler(SpoolerInt aSpooler, Properties aProperties) {
  super(aSpooler);
  this.properties = aProperties;
  Path dataFolder = aSpooler.getConfig().getJobHandlerDataDirectory();
  this.corePrevaylerPath = dataFolder.resolve("core").toAbsolutePath().toString();
  this.jobPrevaylerPath = dataFolder.resolve("job").toAbsolutePath().toString();
  String cacheSize = aProperties.getProperty("spooler.job-handler.info-job-cache.size","400");
  try {
    // A value such as "abc" or "" fails parsing and falls back to 400 with a warning.
    prevaylerCacheMaxSize  = Integer.parseInt(cacheSize);
  }
  catch(Exception e) {
    prevaylerCacheMaxSize = 400;
    log.warn("can't parse max number of system queues, default(" + prevaylerCacheMaxSize + ") value will be used");
  }
  // Initial capacity only; the list can still grow past the maximum when too many entries are in
  // use to be trimmed.
  prevaylerCache       = new ArrayList<>(prevaylerCacheMaxSize*2);
  prevaylerCacheUseMap = new TreeMap<>();
}

/**
 * Finds the job inside its info job's tree and removes either the whole info job or one spool job;
 * the reference taken by getInfoJobPrevayler is released even when the job is missing or removal
 * throws.
 */
@Override
protected
void doRemoveJob(JobLocator aJobLocator) throws Exception {
  if( aJobLocator == null ) {
    throw new IllegalArgumentException("JobLocator can't be NULL");
  }
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob         job         = ijPrevayler.getInfoJob().find(aJobLocator);
    if (job == null) {
      throw new Exception("can't find job with job-locator: " + aJobLocator);
    }
    if( job instanceof InfoJob ) {
      doRemoveInfoJob((InfoJob) job);
    }
    else {
      doRemoveSpoolJob(ijPrevayler, job);
    }
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Optionally exports the job through an external service first; any failure in that step leaves
 * the job untouched and returns, so the delete can be retried. After a successful export it
 * releases processes and printer entries of the whole tree, removes the info job from the core
 * list, deletes job data, closes and drops the cached prevayler, deletes its directory and finally
 * fires the deleted event.
 */
private
void doRemoveInfoJob(InfoJob aJob) throws Exception  {
  XStreamExportJobService exportService = null;
  // Starts true so that any Throwable, including one from start() or export(), leaves the job in
  // place.
  boolean exportFailed = true;
  try {
    String exportMode = Config.getProperty("spooler.job-handler.export-variables-before-delete", "off");
    String programName = Config.getProperty("spooler.job-handler.execute-process-before-delete", "none");
    // The service runs when either property differs from its default; with mode "off" and program
    // "none" no service is created and exportFailed still becomes false.
    if( !"none".equalsIgnoreCase(programName) || !"off".equalsIgnoreCase(exportMode) ) {
      exportService = new XStreamExportJobService(programName,exportMode);
      exportService.start();
      exportService.export(aJob);
    }
    exportFailed = false;
  }
  catch (Throwable t) {
    log.error("can not call job-export service", t);
    addJobHistoryMessage(aJob.getJobLocator(), "EXPORT-JOB-ERROR: " + t.getMessage());
  }
  finally {
    if( exportService != null ) {
      exportService.stop();
    }
  }
  if( exportFailed ) {
    return; // job is kept, the delete call can be repeated
  }
  // Resources are released before files are deleted, so running processes and printer entries are
  // stopped while their job data still exists.
  releaseJobResources(aJob);
  corePrevayler.execute(new RemoveInfoJobFromList_TX(aJob.getJobLocator()));
  deleteJobData(aJob);
  // Cache removal and directory deletion run under the same lock that getInfoJobPrevayler takes,
  // so no other thread can look up or reopen this prevayler between the two steps.
  synchronized( this ) {
    removePrevaylerFromCache(aJob.getJobLocator());
    if (!deleteDirectory(Paths.get(getInfoJobPrevaylerDir(aJob.getJobLocator())))) {
      log.warn("could not remove prevayler data[" + getInfoJobPrevaylerDir(aJob.getJobLocator()) + "] from harddrive for job[" + aJob.getJobLocator().toString() + "]");
    }
  }
  fireInfoJobDeleted(aJob);
}

/**
 * Fires the spool-job deleted event, then removes the job from its parent inside the info job's
 * prevayler and deletes its data. If the info job has no children left, the whole info job is
 * removed; otherwise an info-job state event is fired only when the transaction reports a state
 * change, followed by an update event.
 */
private
void doRemoveSpoolJob(InfoJobPrevayler aPrevayler, SpoolJob aJob) throws Exception {
  JobLocator sjID = aJob.getJobLocator();
  releaseJobResources(aJob);
  fireSpoolJobDeleted(aJob);
  ChangeInfoJobStateOperationResult result =
    (ChangeInfoJobStateOperationResult) aPrevayler.getPrevayler().execute(new RemoveJobFromParent_TX(sjID));
  deleteJobData(aJob);
  // Checked after the removal transaction, so removing the last child cascades into
  // doRemoveInfoJob, including its export step.
  if( aPrevayler.getInfoJob().getChilds().size() == 0 ) {
    doRemoveInfoJob(aPrevayler.getInfoJob());
  }
  else {
    if( result.isJobStateUpdated() ) {
      fireInfoJobStateUpdated(result.getJob(),result.getChildJob(),result.getOldState(),result.getNewState());
    }
    fireInfoJobUpdated(aPrevayler.getInfoJob(), aPrevayler.getInfoJob());
  }
}

/**
 * Depth-first: children are handled before their parent, so a parent's process is killed only
 * after all descendants'.
 */
private
void releaseJobResources(SpoolJob aJob) {
  for(SpoolJob spoolJob : aJob.getChilds()) {
    releaseJobResources(spoolJob);
  }
  killActiveProcess(aJob);
  notifyPrinterJobDeleted(aJob);
  notifyIndexEventQueueJobDeleted(aJob);
}

/**
 * Deletes job data either through an external program named by a property or by recursively
 * deleting each job's home directory; every error is logged (and, for the external service,
 * recorded as a history message) and never rethrown to the caller.
 */
private
void deleteJobData(SpoolJob aJob) {
  String programName = Config.getProperty("spooler.job-handler.external-delete-process","none");
  if( !"none".equalsIgnoreCase(programName) ) {
    FSService deletionService = null;
    // use external delete service
    try {
      deletionService = new FSService(programName);
      deletionService.start();
      deletionService.deleteJobData(aJob);
    }
    catch (Throwable t) {
      log.error("can not call job-delete service", t);
      try {
        // Errors while writing the history message are swallowed, since the job may already be
        // gone.
        addJobHistoryMessage(aJob.getJobLocator(), "DELETE-JOB-ERROR: " + t.getMessage());
      }
      catch (Exception e) {
        // do nothing
      }
    }
    finally {
      if( deletionService != null ) {
        deletionService.stop();
      }
    }
  }
  else {
    try {
      // Children first, so nested home directories are removed before the parent directory.
      for(SpoolJob spoolJob : aJob.getChilds()) {
        deleteJobData(spoolJob);
      }
      File jobDir = null;
      try {
        jobDir = aJob.getJobHomeDir();
      }
      catch(UnknownParentJobException e) {
        // ignore
      }
      if( jobDir != null ) {
        if (!deleteDirectory(Paths.get(jobDir.toURI()))) {
          log.warn("could not remove spool-job resource[" + jobDir.getAbsolutePath() + "] from harddrive for spool-job[" + aJob.getJobLocator().toString() + "]");
        }
      }
      else {
        // A null home directory comes from UnknownParentJobException, which occurs when the parent
        // was already removed by another delete.
        log.warn("can't find home dir for spool-job with id = " + aJob.getJobID() + " -> possible concurent-delete call");
      }
    }
    catch (Exception e) {
      log.error("can't delete job's data", e);
    }
  }
}

/**
 * Removes the job from the printer named by PRINTER_LOCATOR and aborts an EOMS print that has a
 * PID but no TERMINATED marker. A non-numeric locator throws from new Long, which is caught and
 * logged together with the locator text.
 */
private
void notifyPrinterJobDeleted(SpoolJob aJob) {
  String locatorString = null;
  try {
    locatorString = aJob.getVar("PRINTER_LOCATOR");
    if( locatorString != null ) {
      spooler.getPrinterManager().removeJob(new PrinterLocator(new Long(locatorString)), aJob.getJobLocator());
    }
    if( aJob.getVar("EOMS:PRINTER-PID") != null ) {
      if( aJob.getVar("EOMS:TERMINATED") == null ) {
        spooler.getEOMSPrinterService().abort(aJob);
      }
    }
  }
  catch (Exception e) {
    log.error("can't remove job from printer. job-locator: " + aJob.getJobLocator() + " printer-locator: " + locatorString, e);
  }
}

/**
 * Removes the job from its printer only for red or green states and aborts an unterminated EOMS
 * print only for red states; other states leave the printer untouched.
 */
private
void notifyPrinterJobStateUpdated(SpoolJob aJob, Integer aNewState) {
  String locatorString = null;
  try {
    locatorString = aJob.getVar("PRINTER_LOCATOR");
    if( locatorString != null ) {
      PrinterLocator locator = new PrinterLocator(new Long(locatorString));
      if( SpoolJob.isRed(aNewState) || SpoolJob.isGreen(aNewState) ) {
        spooler.getPrinterManager().removeJob(locator,aJob.getJobLocator());
      }
    }
    if( SpoolJob.isRed(aNewState) && aJob.getVar("EOMS:PRINTER-PID") != null && aJob.getVar("EOMS:TERMINATED") == null  ) {
      spooler.getEOMSPrinterService().abort(aJob);
    }
  }
  catch (Exception e) {
    log.error("can't process 'spool job state updated' event. job-locator: " + aJob.getJobLocator() + " printer-locator: " + locatorString, e);
  }
}

/**
 * Only red states kill the job's process; other transitions leave it running.
 */
private
void notifyProcessJobStateUpdated(SpoolJob aJob, Integer aNewState) {
  if( SpoolJob.isRed(aNewState)) {
    killActiveProcess(aJob);
  }
}

/**
 * Kills an unterminated EOMS program through its service; otherwise tries both recorded PIDs. The
 * set collapses duplicates: SPOOLPID=42 and SPOOLPID_LAST=42 give one kill of 42, and when both
 * are missing the set is {-1}, which is skipped. All throwables are logged, not rethrown.
 */
private
void killActiveProcess(SpoolJob aJob) {
  try {
    if( aJob.getVar("EOMS:PROGRAM-PID") != null && aJob.getVar("EOMS:TERMINATED") == null ) {
      spooler.getEOMSProgramService().kill(aJob);
    }
    else { // we don't know what kind of job we're dealing: plugin or program: so just try to destroy all
      Set<Integer> processes = new HashSet<>();
      processes.add(getProcessID(aJob,"SPOOLPID"));      // process or plugin PID
      processes.add(getProcessID(aJob,"SPOOLPID_LAST")); // process or plugin PID
      for(int next : processes) {
        killActiveProgramDaemonProcess(aJob, next);
      }
    }
  }
  catch (Throwable t) {
    log.error("can't kill-active-process", t);
  }
}

/**
 * Returns -1 when the variable is missing or not an integer, e.g. "12a" gives -1.
 */
private
int getProcessID(SpoolJob aJob, String aKey) {
  int pid = -1;
  try {
    String pidString = aJob.getVar(aKey);
    if( pidString != null )
      pid = Integer.parseInt(pidString);
  }
  catch(NumberFormatException e) {
    // ignore
  }
  return pid;
}

/**
 * A PID of -1 is ignored; for example 42 goes to the program executor and 150000 to
 * Plugin.killPlugin.
 */
private
void killActiveProgramDaemonProcess(SpoolJob aJob, int aPID) {
  if( aPID > -1 ) {
    if( aPID < 100000) { // when less than 100k - then it is a spooler-program-daemon
      Spooler.getSpoolerInstance().getProgramExecutor().kill((short)aPID);
    }
    else { //otherwise -> is a spooler-plugin
      Plugin.killPlugin(aPID);
    }
    if (log.isDebugEnabled()) {
      log.debug("process killed PID:" + aPID + " job: " + aJob.getJobLocator().toString());
    }
  }
}

/**
 * Draws two IDs, one for the info job and one for its first spool job; the info-job locator
 * repeats the same ID in both positions. A new prevayler is created, the job tree built by
 * CreateNewJob_TX, home directories created, the info job added to the core list, then events
 * fired. Returns the spool-job locator, not the info-job one.
 */
@Override
public
JobLocator createJob(InputInterfaceJobID aInterfaceJobID) throws Exception {
  if( aInterfaceJobID == null ) {
    throw new IllegalArgumentException("interface-job-id can't be NULL");
  }
  Long ijID = getNextJobID();
  Long sjID = getNextJobID();
  JobLocator     infoJobLocator = new JobLocator(ijID, ijID);
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = createInfoJobPrevayler(infoJobLocator);
    // CreateNewJob_TX returns the locator of the spool job it created inside the info job.
    JobLocator sjLocator = (JobLocator)ijPrevayler.getPrevayler().execute(new CreateNewJob_TX(ijID, sjID, aInterfaceJobID));
    InfoJob    ij        = ijPrevayler.getInfoJob();
    SpoolJob   sj        = ij.find(sjLocator);
    ij.initJobHome();
    sj.initJobHome(); // we'll put job's data to home-dir
    corePrevayler.execute(new AddInfoJobToList_TX(ij.getJobLocator(), ij.getInterfaceJobID()));
    fireSpoolJobCreated(sj);
    fireInfoJobCreated(ij);
    return sjLocator;
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Commits the input file of a spool job: rejects red jobs and a missing or non-directory home,
 * moves the file into the home, parses it by transaction, then requires a non-blank sort variable,
 * writes it as SORTVAR on both info job and spool job and queues the info job in core under that
 * name. A null locator fails in getInfoJobPrevayler with IllegalArgumentException.
 */
@Override
public
void commitJob(JobLocator aJobLocator, File aFile, Map aVariables) throws Exception {
  if( aFile == null ) {
    throw new IllegalArgumentException("job-file can't be NULL");
  }
  if( aVariables == null ) {
    throw new IllegalArgumentException("job-variables map can't be NULL");
  }
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler       = getInfoJobPrevayler(aJobLocator);
    InfoJob  ij       = ijPrevayler.getInfoJob();
    SpoolJob job      = ij.find(aJobLocator);
    if( SpoolJob.isRed(job.getState()) ) {
      throw new RuntimeException("can't commit-job, job in RED state: " + aJobLocator + " -> " + SpoolJob.getStateName(job.getState()));
    }
    File     sjHome   = job.getJobHomeDir();  //this is home of a spool job
    if( !sjHome.exists() ) {
      throw new IllegalStateException("job-home doesn't exist: " + sjHome.getAbsolutePath() );
    }
    if( sjHome.isFile() ) {
      throw new IllegalStateException("job-home can't be a file: " + sjHome.getAbsolutePath() );
    }
    File fileToParse    = null;
    Map<String,String> variables     = JobUtil.cleanVariables(aVariables, job);
    try {
      // A failed move is recorded as an error message, which also sets the job to FAILED, before
      // the exception is rethrown.
      fileToParse = moveInputDataFile(sjHome,aFile,variables,true);
    }
    catch(Exception e) {
      addJobErrorMessage(aJobLocator, e.getMessage());
      throw e;
    }
    ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(aJobLocator, fileToParse.getAbsolutePath(),fileToParse.length(),variables));
    // Evaluated after parsing so variables set by the parse are visible; a value such as "  "
    // trims to length 0 and throws, with the parse transaction already applied.
    String queueName = getValidSortVariable(ij); // check sort-var
    if( queueName == null || queueName.trim().length() == 0 ) {
      throw new RuntimeException("sort-variable can't be NULL");
    }
    // OK setting SORTVAR to the found value
    ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(ij.getJobLocator(),"SORTVAR",queueName)); // after parsing and validation
    ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(job.getJobLocator(),"SORTVAR",queueName));
    // Queuing in core is the last step, so an info job whose sort variable fails validation is
    // never placed in a queue.
    corePrevayler.execute(new AddInfoJobToQueue_TX(ij.getJobLocator(), queueName)); // add Info-Job
    fireInfoJobCommited(ij);
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Clones the job (for an info job, its first child), sets the page range and printer on the clone,
 * clears TASKNAME and TASKITEMNAME when cloning from an info job, and schedules the clone for
 * execution. createJobClone and scheduleJobToProcess each take their own reference on the same
 * prevayler, which the counts in prevaylerCacheUseMap allow.
 */
@Override
public
JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, long aPageFrom, long aPageTo, boolean isPrinterFixed) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
    JobLocator locatorToClone = ((sj instanceof InfoJob) ? ((InfoJob) sj).getFirstChild().getJobLocator() : sj.getJobLocator());
    // A fresh HashMap is passed because createJobClone writes BASENAME into it.
    JobLocator cloneLocator = createJobClone(locatorToClone,new HashMap<>());
    ijPrevayler
        .getPrevayler()
        .execute(new  SetRepeatJobData_TX(cloneLocator, aPageFrom, aPageTo, aPrinterID, isPrinterFixed));
    if( sj instanceof InfoJob ) { // cleanup of a taskname & taskitem as job-chain is collapsed into a simple job
      ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKNAME", null));
      ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKITEMNAME", null));
    }
    scheduleJobToProcess(cloneLocator);
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(cloneLocator));
    return cloneLocator;
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Same flow as the page-range variant, but without a page range and with optional extra variables
 * applied to the clone.
 */
@Override
public
JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, boolean isPrinterFixed, Map<String, String> aVariables) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob sj = ijPrevayler.getInfoJob().find(aJobLocator);
    JobLocator locatorToClone = ((sj instanceof InfoJob) ? ((InfoJob) sj).getFirstChild().getJobLocator() : sj.getJobLocator());
    JobLocator cloneLocator = createJobClone(locatorToClone,new HashMap<>());
    ijPrevayler
        .getPrevayler()
        .execute(new SetRepeatJobData_TX(cloneLocator,-1L,-1L, aPrinterID,isPrinterFixed)); // -1 -1 -> no page range
    if( sj instanceof InfoJob ) { // cleanup of a taskname & taskitem as job-chain is collapsed into a simple job
      ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKNAME", null));
      ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(cloneLocator, "TASKITEMNAME", null));
    }
    // Applied after the task variables are cleared, so a caller-supplied TASKNAME or TASKITEMNAME
    // overrides the null written just before.
    if( aVariables != null && aVariables.size() > 0 ) {
      ijPrevayler.getPrevayler().execute(new SetJobVariables_TX(cloneLocator,aVariables));
    }
    scheduleJobToProcess(cloneLocator);
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(cloneLocator));
    return cloneLocator;
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Reads one variable from the live job; an unknown locator inside a known info job raises
 * UnknownJobException.
 */
@Override
public
String getJobVariable(JobLocator aJobLocator, String aVarName) throws Exception {
  if( aVarName == null )
    throw new IllegalArgumentException("variable name can't be NULL");
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob      sj = ijPrevayler.getInfoJob().find(aJobLocator);
    if( sj == null )
      throw new UnknownJobException("unknown job: " + aJobLocator);
    return sj.getVar(aVarName);
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Returns one entry per requested name, with null for variables the job does not have; repeated
 * names collapse into one key.
 */
@Override
public
Map getJobVariables(JobLocator aJobLocator, String[] aVarNames) throws Exception {
  if( aVarNames == null )
    throw new IllegalArgumentException("job's variable names can't be NULL");
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob      sj = ijPrevayler.getInfoJob().find(aJobLocator);
    if( sj == null )
      throw new UnknownJobException("unknown job: " + aJobLocator);
    Map<String,String> res = new HashMap<>();
    for(String name : aVarNames) {
      res.put(name, sj.getVar(name));
    }
    return res;
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Runs SetJobState_TX and, only when the state actually changed, notifies the printer and process
 * handling, fires the spool-job event, fires the info-job state event when the transaction also
 * changed the info job, and fires an update event. Setting the same state again produces no side
 * effects.
 */
@Override
public
void setJobState(JobLocator aJobLocator, Integer aJobState) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    ChangeJobStateOperationResult res =
        (ChangeJobStateOperationResult) ijPrevayler.getPrevayler().execute(new SetJobState_TX(aJobLocator,aJobState));
    if( res.isJobStateUpdated() ) {
      notifyPrinterJobStateUpdated(res.getJob(), res.getNewState());
      notifyProcessJobStateUpdated(res.getJob(), res.getNewState());
      fireSpoolJobStateUpdated  (res.getJob(), res.getOldState(), res.getNewState());
      ChangeInfoJobStateOperationResult ijRes = res.getChangeInfoJobStateOperationResult();
      if( ijRes != null && ijRes.isJobStateUpdated() ) {
        fireInfoJobStateUpdated  (ijRes.getJob(),ijRes.getChildJob(),ijRes.getOldState(),ijRes.getNewState());
      }
      fireInfoJobUpdated(ijPrevayler.getInfoJob(),res.getJob());
    }
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Logs the message to the job log, stores it by transaction and then sets the job to FAILED
 * through setJobState, which takes a second reference on the same prevayler and releases it before
 * this method's finally block runs.
 */
@Override
public
void addJobErrorMessage(JobLocator aJobLocator, String aMessage) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler  = getInfoJobPrevayler(aJobLocator);
    // preparing
    SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
    spooler.getJobLogService().log(job, aMessage);

    ijPrevayler.getPrevayler().execute(new AddJobErrorMessage_TX(aJobLocator, aMessage));
    setJobState(aJobLocator, SpoolJob.FAILED);
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(aJobLocator));
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Only writes to the job log service; no transaction runs, so the message is not stored in the
 * prevayler, but listeners still get an update event.
 */
@Override
public
void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler  = getInfoJobPrevayler(aJobLocator);
    // preparing
    SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
    spooler.getJobLogService().log(job, aMessage);

    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(aJobLocator));
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Creates a clone by transaction, gives it a home directory, copies the source job's input file
 * there under the same file name and parses the copy. A missing source or copy is recorded as an
 * error on the clone, which sets it FAILED, and then thrown. BASENAME is written into aVars, so
 * the caller's map must be mutable.
 */
@Override
public
JobLocator createJobClone(JobLocator aJobLocator, Map aVars) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    // create duplicate job
    SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
    CreateJobClone_TX_Result txResult = (CreateJobClone_TX_Result)ijPrevayler.getPrevayler().execute(new CreateJobClone_TX(aJobLocator, getNextJobID(),aVars));
    JobLocator cloneLocator = txResult.getCloneLocator();
    File cloneHome = ijPrevayler.getInfoJob().find(cloneLocator).initJobHome();

    // copy data input-data-file
    File jobFile = new File(job.getSourceName());
    if( !jobFile.exists() ) {
      String message = "can not find source-job-data -> job: " + job.getJobID();
      addJobErrorMessage(cloneLocator,message);
      throw new RuntimeException(message);
    }
    File copyToFile = new File(cloneHome,jobFile.getName());
    // Called without copy options, so Files.copy fails if a file of that name already exists in
    // the clone home.
    Files.copy(Paths.get(jobFile.toURI()),Paths.get(copyToFile.toURI()));
    if( !copyToFile.exists() ) {
      String message = "can not find destination-job-data -> job: " + cloneLocator;
      addJobErrorMessage(cloneLocator, message);
      throw new RuntimeException(message);
    }
    aVars.put("BASENAME", job.getBaseName());
    ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(cloneLocator,copyToFile.getAbsolutePath(),copyToFile.length(),aVars));
    ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
    fireSpoolJobCreated(ijPrevayler.getInfoJob().find(txResult.getCloneLocator()));
    if( ijResult != null && ijResult.isJobStateUpdated() ) {
      fireInfoJobStateUpdated(ijResult.getJob(),ijResult.getChildJob(),ijResult.getOldState(),ijResult.getNewState());
    }
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(cloneLocator));
    return cloneLocator;
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Adds a child job by transaction and moves aFile into its home before parsing it. A failure in
 * moving or parsing is recorded as an error on the child, which sets it FAILED, and is not
 * rethrown, so the child locator is returned either way.
 */
@Override
public
JobLocator createJobChild(JobLocator aJobLocator, File aFile, List aAllowedTaskNames, String aStandartTaskName) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    // create child job
    AddJobChild_TX_Result txResult = (AddJobChild_TX_Result)ijPrevayler.getPrevayler().execute(new AddJobChild_TX(aJobLocator,getNextJobID(),aAllowedTaskNames,aStandartTaskName));
    JobLocator childLocator = txResult.getChildLocator();
    File childHome = ijPrevayler.getInfoJob().find(childLocator).initJobHome();
    Map varMap = new HashMap<>();
    try {
      File fileToParse = moveInputDataFile(childHome,aFile,varMap,false);
      ijPrevayler.getPrevayler().execute(new ParseInputDataFile_TX(childLocator,fileToParse.getAbsolutePath(),fileToParse.length(),varMap));
      ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
      if( ijResult != null && ijResult.isJobStateUpdated() ) {
        fireInfoJobStateUpdated(ijResult.getJob(),ijResult.getChildJob(),ijResult.getOldState(),ijResult.getNewState());
      }
    }
    catch(Exception e) {
      addJobErrorMessage(childLocator, e.getMessage());
    }
    ChangeInfoJobStateOperationResult ijResult = txResult.getChangeInfoJobStateOperationResult();
    fireSpoolJobCreated(ijPrevayler.getInfoJob().find(txResult.getChildLocator()));
    if( ijResult != null && ijResult.isJobStateUpdated() ) {
      fireInfoJobStateUpdated(ijResult.getJob(),ijResult.getChildJob(),ijResult.getOldState(),ijResult.getNewState());
    }
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(childLocator));
    return txResult.getChildLocator();
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Resolves the locator and hands the spool job held inside the prevayler to the inherited
 * executeJob.
 */
private
void executeJob(JobLocator aJobLocator) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    executeJob(ijPrevayler.getInfoJob().find(aJobLocator)); // do not use cloned SpoolJob
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Single-variable change by transaction followed by an update event for the changed job.
 */
@Override
public
void setJobVariable(JobLocator aJobLocator, String aName, String aValue) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    ijPrevayler.getPrevayler().execute(new SetJobVariable_TX(aJobLocator,aName,aValue));
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(aJobLocator));
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Bulk variable change in one transaction, followed by one update event.
 */
@Override
public
void setJobVariables(JobLocator aJobLocator, Map aVars) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    ijPrevayler.getPrevayler().execute(new SetJobVariables_TX(aJobLocator,aVars));
    fireInfoJobUpdated(ijPrevayler.getInfoJob(),ijPrevayler.getInfoJob().find(aJobLocator));
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

@Override
public
void abortJob(JobLocator aJobLocator) throws Exception {
  abortJob(aJobLocator,null);
}

/**
 * A locator whose info job is known but whose job is missing is only logged; an unknown info job
 * throws from getInfoJobPrevayler.
 */
@Override
public
void abortJob(JobLocator aJobLocator, String aMessage) throws Exception {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    SpoolJob job = ijPrevayler.getInfoJob().find(aJobLocator);
    if( job != null ) {
      abortJob(job,aMessage);
    }
    else {
      log.warn("can't execute abort-job call, job not found. " + aJobLocator);
    }
  }
  finally {
    releaseReference(ijPrevayler);
  }
}

/**
 * Recurses through the subtree; info jobs are never set to ABORTED themselves, only their
 * spool-job descendants. The message is stored before the state change, so it is present when
 * state listeners run.
 */
private
void abortJob(SpoolJob aJob, String aMessage) throws Exception {
  // stop or abort only Spool-Jobs !!!
  if( !(aJob instanceof InfoJob) ) {
    // set message
    if( aMessage != null ) {
      setJobVariable(aJob.getJobLocator(),"ABORT_JOB_MESSAGE",aMessage);
    }
    setJobState(aJob.getJobLocator(),SpoolJob.ABORTED);
  }
  for(SpoolJob spoolJob : aJob.getChilds()) {
    abortJob(spoolJob,aMessage);
  }
}

// job select service
@Override
public
SpoolJob getJob(JobLocator aJobLocator) {
  InfoJobPrevayler ijPrevayler = null;
  try {
    ijPrevayler = getInfoJobPrevayler(aJobLocator);
    return ijPrevayler.getInfoJob().find(aJobLocator);
  }
  catch(Exception e) {
    if (log.isDebugEnabled()) {
      log.debug("cant' process get-job call", e);
    }
  }
  finally {
    releaseReference(ijPrevayler);
  }
  return null;
}

/**
 * Returns the info job's view or null; errors are logged as warnings instead of thrown.
 */
@Override
public
FilterableInt getJobViewFilterable(JobLocator aJobLocator) {
  try {
    FilterableInt result = loadJobViewFilterable(aJobLocator);
    return result;
  }
  catch(EOFException e) { // concurently removed
    // if Info Job was concurently deleted while we're preparing such object
    //   then this exception will be thrown
    log.warn("can't process get-filterable-job-view call (most likely job "+aJobLocator+" is being deleted)");
  }
  catch(Exception e) {
    log.warn("can't process get-filterable-job-view call", e);
  }
  return null;
}

// job-locator registry interface
@Override
public
List getJobLocators() throws Exception {
  // Reads Core directly without a transaction.
  return core.getJobLocators();
}

@Override
public
List getJobLocators(int aOffset, int aNumberOfRecords) throws Exception {
  return core.getJobLocators(aOffset,aNumberOfRecords);
}

@Override
public
Collection getInfoJobLocatorsToResumeExecution() throws Exception {
  return core.getInfoJobLocatorsToResumeExecution();
}

@Override
public
Collection getUncommitedInfoJobLocators() throws Exception {
  return core.getUncommitedInfoJobLocators();
}

@Override
public
JobLocator activateNextInfoJob() throws Exception {
  // The transaction returns the locator of the activated info job.
  return (JobLocator) corePrevayler.execute(new ActivateNextInfoJob_TX());
}

@Override
public
void setInfoJobComplete(JobLocator aJobLocator, String aQueueName) throws Exception {
  // Blank or missing queue names map to "SYSTEM": null, "" and "BLANK" all give "SYSTEM", while
  // "X" stays "X".
  String queueName = (aQueueName != null && aQueueName.trim().length() > 0) ? aQueueName : "SYSTEM";
         queueName = queueName.equals("BLANK") ? "SYSTEM" : queueName; // by default all mandants job will go into a SYSTEM mandant
  corePrevayler.execute(new SetInfoJobComplete_TX(aJobLocator,queueName));
}

@Override
public
void passivateInfoJob(JobLocator aJobLocator, String aQueueName) throws Exception {
  corePrevayler.execute(new PassivateInfoJob_TX(aJobLocator,aQueueName));
}

@Override
public
void passivateRepeatedInfoJob(JobLocator aJobLocator) throws Exception {
  corePrevayler.execute(new PassivateRepeatedInfoJob_TX(aJobLocator));
}

@Override
public
void scheduleJobToProcess(JobLocator aJobLocator) throws Exception {
  // Only spool-job locators are accepted; info jobs are containers and are not executed
  // themselves.
  if( aJobLocator.isInfoJobLocator() )
    throw new IllegalArgumentException("info-job locator can't be scheduled for processing");
  executeJob(aJobLocator);
}

@Override
public
int getJobsNumber() throws Exception {
  return core.size();
}

@Override
public
JobLocator getJobLocator(InputInterfaceJobID aInterfaceJobID) throws Exception {
  return core.getJobLocator(aInterfaceJobID);
}

@Override
public
boolean contains(JobLocator aJobLocator) throws Exception {
  return core.contains(aJobLocator);
}

/**
 * Stops the inherited service, the log-cleaning thread and the core prevayler; corePrevayler is
 * null if start() never ran, so the null check avoids a failure in that case.
 */
@Override
public 
synchronized
void stop() {
  super.stop();
  if( cleanLogService != null ) {
    cleanLogService.stop();
  }
  try {
    if( corePrevayler != null )
      corePrevayler.close();
  }
  catch(Exception e) {
    log.error("can't shutdown code-system",e);
  }
}

/**
 * Looked up lazily on first use and kept afterwards.
 */
private
SystemService getSystemService() {
  if( systemService == null ) {
    systemService = spooler.getSystemService();
  }
  return systemService;
}

/**
 * Draws from the same system-wide sequence as job IDs; the name-space argument is not consulted.
 */
@Override
public
Long getNextID(String nameSpace) throws Exception {
  return getSystemService().getNext();
}

private
Long getNextJobID() throws Exception {
  return getSystemService().getNext();
}

private
PrevaylerFactory getInfoJobPrevaylerFactory(JobLocator aLocator) {
  // Each info job gets a factory rooted at its own directory, seeded with an empty InfoJob as
  // initial prevalent system.
  return PrevaylerFactoryProvider.getFactory(new InfoJob(), getInfoJobPrevaylerDir(aLocator),100L);
}

/**
 * Opens a new prevayler for a fresh info job; if the directory already holds an info job with a
 * valid ID, it is closed and an exception thrown, so existing data is not overwritten. The ID is
 * set directly on the prevalent object and a snapshot taken at once so it is persisted. The result
 * is cached with one reference held, which the caller must release.
 */
private
InfoJobPrevayler createInfoJobPrevayler(JobLocator aLocator) throws Exception {
  Prevayler prevayler = getInfoJobPrevaylerFactory(aLocator).create();
  InfoJob   infoJob   = (InfoJob) prevayler.prevalentSystem();
  if( infoJob.hasValidJobID() ) {
    prevayler.close();
    throw new Exception("info-job prevayler for this job-locator is already inited. " + aLocator);
  }
  infoJob.setSpooler(Spooler.getSpoolerInstance());
  infoJob.setJobID(aLocator.getJobID());
  InfoJobPrevayler p = new InfoJobPrevayler(infoJob,prevayler);
  p.getPrevayler().takeSnapshot();
  synchronized (this) {
    addPrevaylerToCache(p);
    addReference(p);
  }
  return p;
}

// load info-job filterable view, from the filesystem cache when its prevayler is not cached
private
FilterableInt loadJobViewFilterable(JobLocator aLocator) throws Exception {
  // Everything below runs under the handler lock so the cache, the reference counts and the
  // snapshot file are checked together.
  FilterableInt result;
  if( !aLocator.isInfoJobLocator() ) {
    throw new IllegalArgumentException("job-locator points not to the info-job: " + aLocator);
  }
  synchronized (this) {
    if (!contains(aLocator)) {
      throw new Exception("spooler-core has no info about this job-locator. " + aLocator);
    }
    InfoJobPrevayler p = null;
    try {
      // A cached prevayler gives the live InfoJob; the reference taken here is released again in
      // the finally block.
      p = getCachedPrevayler(aLocator);
      if (p != null) {
        addReference(p);
        result = p.getInfoJob();
      }
      else {
        if (hasInfoJobFilterableCache(aLocator)) {
          result = getInfoJobFilterableCache(aLocator);
        }
        else {
          // Without a cached prevayler or a snapshot file, the prevayler is opened and cached,
          // which also deletes any snapshot file.
          p      = getInfoJobPrevayler(aLocator);
          result = p.getInfoJob();
        }
      }
    }
    finally {
      releaseReference(p);
    }
  }
  return result;
}

private
synchronized void createInfoJobFilterableCache(InfoJobPrevayler aPrevayler) throws Exception {
  File cacheFile = getInfoJobFilterableCacheFile(aPrevayler.getInfoJob().getJobLocator());
  deleteFile(Paths.get(cacheFile.toURI())); // delete existring
  ObjectOutputStream out  = null;
  InfoJob infoJob = aPrevayler.getInfoJob();
  InfoJob.InfoJobChildsContainer container = null;
  try {
    container = infoJob.prepareBeforeFilterableSerizalization();
    out = new ObjectOutputStream( new FileOutputStream(cacheFile));
    out.writeObject(infoJob);
  }
  finally {
    if( container != null ) {
      infoJob.restoreAfterFilterableSerialization(container);
    }
    if( out != null ) {
      try {
        out.close();
      }
      catch(Exception e) {
        log.error("can't close info-job view cache output stream",e);
      }
    }
  }
}

private
synchronized void clearInfoJobFilterableCache(JobLocator aLocator) {
  // Called when a prevayler is reopened, so readers do not see a stale snapshot while live data is
  // available.
  deleteFile(getInfoJobFilterableCachePath(aLocator));
}

private
synchronized boolean hasInfoJobFilterableCache(JobLocator aLocator) {
  return getInfoJobFilterableCacheFile(aLocator).exists();
}

private
synchronized FilterableInt getInfoJobFilterableCache(JobLocator aLocator) throws Exception {
  ObjectInputStream in = null;
  try {
    in = new ObjectInputStream( new FileInputStream(getInfoJobFilterableCacheFile(aLocator)));
    return (FilterableInt) in.readObject();
  }
  finally {
    if( in != null ) {
      try {
        in.close();
      }
      catch(Exception e) {
        log.error("can't close info-job view cache input stream",e);
      }
    }
  }
}

private
Path getInfoJobFilterableCachePath(JobLocator aLocator) {
  // Same file as getInfoJobFilterableCacheFile, built as a Path for deleteFile.
  return Paths.get(getInfoJobPrevaylerDir(aLocator), "ij-filterable2.cache");
}

private
File getInfoJobFilterableCacheFile(JobLocator aLocator) {
  return new File(getInfoJobPrevaylerDir(aLocator), "ij-filterable2.cache");
}

/**
 * Maps any locator to its info job's prevayler, opening and caching it on a miss, and always adds
 * one reference that the caller must pass to releaseReference. An info job unknown to core raises
 * UnknownJobException; a directory whose info job has no valid ID is deleted and an exception
 * thrown. On any failure while opening, the new prevayler is closed before rethrowing.
 */
private
InfoJobPrevayler getInfoJobPrevayler(JobLocator aLocator) throws Exception {
  if( aLocator == null ) {
    throw new IllegalArgumentException("job-locator can not be NULL");
  }
  InfoJobPrevayler p;
  synchronized (this) {
    // Spool-job locators are normalized to their info job's locator, which is the cache and
    // reference key.
    JobLocator infoJobLocator = aLocator.getInfoJobLocator();
    p = getCachedPrevayler(infoJobLocator);
    if (p == null) {
      if (!contains(infoJobLocator)) {
        throw new UnknownJobException("spooler-core has no info about this job-locator. " + infoJobLocator);
      }
      Prevayler prevayler = null;
      try {
        prevayler = getInfoJobPrevaylerFactory(infoJobLocator).create();
        InfoJob infoJob = (InfoJob) prevayler.prevalentSystem();
        if (!infoJob.hasValidJobID()) {
          prevayler.close();
          deleteDirectory(Paths.get(getInfoJobPrevaylerDir(infoJobLocator)));
          throw new Exception("info-job prevayler for this job-locator is not inited yet. " + infoJobLocator);
        }
        // Snapshotting right after recovery and trimming the old logs lets the next open start
        // from the snapshot instead of replaying every transaction again.
        prevayler.takeSnapshot(); // avoid replaying processing  that will occur when new Prevayler is created
        cleanPrevaylerDir(getInfoJobPrevaylerDir(infoJobLocator)); // clean all others files
        infoJob.setSpooler(Spooler.getSpoolerInstance());
        p = new InfoJobPrevayler(infoJob, prevayler);
        clearInfoJobFilterableCache(infoJobLocator);
        addPrevaylerToCache(p);
      }
      catch (Exception e) {
        if (prevayler != null) {
          prevayler.close();
        }
        throw e;
      }
    }
    addReference(p);
  }
  return p;
}

/**
 * Linear scan of the cache; rejects spool-job and invalid locators so keys always match the ones
 * used for references.
 */
private
synchronized InfoJobPrevayler getCachedPrevayler(JobLocator aLocator) {
  if( !aLocator.isInfoJobLocator() )
    throw new RuntimeException("only info-job locator can be used as cache-key. " + aLocator);
  if( !aLocator.isValide() )
    throw new RuntimeException("only valid info-job locator can be used as cache-key. " + aLocator);
  for(Object o : prevaylerCache) {
    InfoJobPrevayler p = (InfoJobPrevayler)o;
    if( p.getInfoJob().getJobLocator().equals(aLocator) ) {
      return p;
    }
  }
  return null;
}

private
synchronized void evictPrevaylerCache(long aMaxDelta) {
  // check all cached prevayler objects for its usage
  long currentTime = System.currentTimeMillis();
  for(Iterator it = prevaylerCache.iterator(); it.hasNext();) {
    InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler) it.next();
    try {
      if (isInfoJobPrevaylerFree(infoJobPrevayler.getInfoJob().getJobLocator()) && (currentTime - infoJobPrevayler.getTime()) >= aMaxDelta) {
        closeJobPrevayler(infoJobPrevayler);
        // create simple ser.file for client that can still read info from view
        createInfoJobFilterableCache(infoJobPrevayler);
        it.remove();
      }
    }
    catch (UnsupportedOperationException|IllegalStateException e) {
      // These exceptions leave the entry in the cache, so eviction is tried again on the next run.
      log.error("can not evict cached prevayler object: " + infoJobPrevayler.getInfoJob().getJobLocator(), e);
    }
    catch (Throwable t) {
      // Any other failure drops the entry without writing a snapshot, so later views must reopen
      // the prevayler.
      log.warn("can not evict cached prevayler object in a gentle way -> force to remove it from cache: " + infoJobPrevayler.getInfoJob().getJobLocator(),t);
      try {
        it.remove(); // we will not generate view cache for the object
      }
      catch(Throwable e) { // very-very strange exceptions
        log.error("can not remove cached prevayler object from cache: " + infoJobPrevayler.getInfoJob().getJobLocator(),e);
      }
    }

  }
}

private
synchronized void addPrevaylerToCache(InfoJobPrevayler aPrevayler) throws Exception {
  if( !aPrevayler.getInfoJob().getJobLocator().isValide() )
    throw new RuntimeException("only valid info-job locator can be used as cache-key. " + aPrevayler.getInfoJob().getJobLocator());
  if( prevaylerCache.size() >= prevaylerCacheMaxSize ) {
    // Integer division: a maximum of 5 trims to 2.
    int trimToSize = prevaylerCacheMaxSize / 2;
    for(Iterator it = prevaylerCache.iterator(); it.hasNext();) {
      InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler) it.next();
      if( !isInfoJobPrevaylerFree(infoJobPrevayler.getInfoJob().getJobLocator()) ) {
        continue;
      }
      closeJobPrevayler(infoJobPrevayler);
          it.remove();
          // create simple ser.file for client that can still read info from view
          createInfoJobFilterableCache(infoJobPrevayler);
      if( prevaylerCache.size() <= trimToSize ) {
        break;
      }
    }
    if( prevaylerCache.size() > trimToSize ) {
      log.warn("can't trim cache to " + trimToSize+" too many unused info-job prevayler object still in use");
    }
  }
  prevaylerCache.add(aPrevayler);
}

private
void closeJobPrevayler(InfoJobPrevayler aJobPrevayler) throws IOException {
  aJobPrevayler.getPrevayler().close();
}

private
synchronized void removePrevaylerFromCache(JobLocator aLocator) throws Exception {
  for(Iterator it = prevaylerCache.iterator(); it.hasNext();) {
    InfoJobPrevayler infoJobPrevayler = (InfoJobPrevayler) it.next();
    if( infoJobPrevayler.getInfoJob().getJobLocator().equals(aLocator) ) {
      closeJobPrevayler(infoJobPrevayler);
      it.remove();
      // create simple ser.file for client that can still read info from view
      createInfoJobFilterableCache(infoJobPrevayler);
      break;
    }
  }
  prevaylerCacheUseMap.remove(aLocator);
}

// InfoJob object become used only under locks
private
synchronized void addReference(InfoJobPrevayler aInfoJobPrevayler) {
  if( aInfoJobPrevayler != null ) {
    JobLocator infoJobLocator = aInfoJobPrevayler.getInfoJob().getJobLocator();
    if (!infoJobLocator.isInfoJobLocator()) {
      throw new RuntimeException("only info-job locator can be used as refference. " + infoJobLocator);
    }
    if (!infoJobLocator.isValide()) {
      throw new RuntimeException("only valid info-job locator can be used as refference. " + infoJobLocator);
    }
    Integer cnt = prevaylerCacheUseMap.get(infoJobLocator);
    cnt = ((cnt == null) ? new Integer(1) : new Integer(cnt.intValue() + 1));
    prevaylerCacheUseMap.put(infoJobLocator, cnt);
  }
}

// InfoJob object become free only under locks
private
synchronized void releaseReference(InfoJobPrevayler aInfoJobPrevayler) {
  if( aInfoJobPrevayler != null ) {
    JobLocator infoJobLocator = aInfoJobPrevayler.getInfoJob().getJobLocator();
    if (!infoJobLocator.isInfoJobLocator()) {
      throw new RuntimeException("only info-job locator can be used as refference. " + infoJobLocator);
    }
    if (!infoJobLocator.isValide()) {
      throw new RuntimeException("only valid info-job locator can be used as refference. " + infoJobLocator);
    }
    Integer cnt = prevaylerCacheUseMap.get(infoJobLocator);
    if (cnt == null || cnt.intValue() <= 1) {
      prevaylerCacheUseMap.remove(infoJobLocator);
    }
    else {
      prevaylerCacheUseMap.put(infoJobLocator, cnt.intValue() - 1);
    }
  }
}

// InfoJob object become free only under locks
private
synchronized boolean isInfoJobPrevaylerFree(JobLocator aJobLocator) {
  return !prevaylerCacheUseMap.containsKey(aJobLocator);
}

private
String getInfoJobPrevaylerDir(JobLocator aLocator) {
  if( !aLocator.isInfoJobLocator() )
    throw new RuntimeException("only info-job locator can be used as data path descriptor. " + aLocator);
  if( !aLocator.isValide() )
    throw new RuntimeException("only valid info-job locator can be used as data path descriptor. " + aLocator);
  return jobPrevaylerPath + File.separator + InfoJob.getInfoJobParentDirPrexif(aLocator.getJobID()) + File.separator + aLocator.getJobID();
}

// service timers settings
@Override
public
void start() throws Exception {
  long start = System.currentTimeMillis();
  synchronized (this) {
    super.start();
    // create idx-folders clean task
    long period = 3600;
    try {
      period = Integer.parseInt(properties.getProperty("spooler.job-handler.clean-empty-idx-folders.period", "3600"));
    }
    catch (Exception e) {
      period = 3600; //default
    }
    log.info("clean-empty-idx-folders.period: " + period + "s.");
    scheduleCleanEmptyJobIDXFoldersTask(spooler.getSystemTimer(), new File[]{new File(jobPrevaylerPath), new File(spooler.getConfig().getSpoolInputDirectory()) // also our input-data-directory will be scanned for empty id-folders
    }, 1000L * period);
    long time = 180;
    try {
      time = Integer.parseInt(properties.getProperty("spooler.job-handler.info-job-cache.time", "180"));
    }
    catch (Exception e) {
      time = 180; //dafaul
    }
    log.info("info-job-cache item life-time: " + time + "s.");
    try {
      period = Integer.parseInt(properties.getProperty("spooler.job-handler.info-job-cache.wake-up-period", "300"));
    }
    catch (Exception e) {
      period = 300; // by default
    }
    log.info("info-job-cache eviction wake-up period:" + period + "s.");
    // create prevayler cache eviction task
    scheduleEvictPrevaylerCacheTask(spooler.getSystemTimer(), (time * 1000L), (period * 1000L));
    // create log clean-up service
    cleanLogService = new CleanLogsService();
    cleanLogService.start();
    // start CORE system
    log.info("info-job cache size: " + prevaylerCacheMaxSize);
    log.info("CORE system starting...");
    // Core and corePrevayler are assigned only here, so every core-backed method depends on
    // start() having run.
    corePrevayler = PrevaylerFactoryProvider.getFactory(new Core(),corePrevaylerPath,100L).create();
    core          = (Core)corePrevayler.prevalentSystem();
    try {
      period = Integer.parseInt(properties.getProperty("spooler.job-handler.core.snap-shot-period","3600"));
    }
    catch (Exception e) {
      period = 3600; //default
    }
    log.info("CORE prevayler snap-shot period: " + period + "s.");
    scheduleCoreSnapshotTask(spooler.getSystemTimer(), (period*1000L));
    log.info("CORE system started");
  }
  long    stop = System.currentTimeMillis();
  log.info("started in: " + (int)((stop-start)/1000L) + " s.");
}

@Override
public
void resumeExecution() throws Exception {
  // finished or deleted info-jobs are removed from the processing queue
  checkInfoJobProcessingQueue();
  super.resumeExecution();
}

// TimerTasks
private
SnapshotScheduler<Core> scheduleCoreSnapshotTask(Timer aTimer, long aPeriod) {
  // Snapshots the core system at once and then every period; after each snapshot the listener
  // trims the core transaction logs.
  return new SnapshotScheduler<Core>(corePrevayler,aTimer,0L,aPeriod,
      PrevaylerUtil.createPrevaylerSnapshotListener(() -> cleanPrevaylerDir(corePrevaylerPath))
  );
}

private
void scheduleEvictPrevaylerCacheTask(Timer aTimer,final long aTime,final long aPeriod) {
  aTimer.scheduleAtFixedRate(new TimerTask(){
    @Override
    public void run() {
      evictPrevaylerCache(aTime);
    }
  },0L,aPeriod);
}

private
void scheduleCleanEmptyJobIDXFoldersTask(Timer aTimer,final File[]aDirs,final long aPeriod) {
  if( aDirs == null )
    throw new IllegalArgumentException("dir-array to scan can't be NULL");
  if( aDirs.length > 0 ) {
    aTimer.scheduleAtFixedRate(new TimerTask(){
      // empty idx-folders are deleted only when still empty on the next run
      final private Map<String,String> deleteMap = new TreeMap<>();
      @Override
      public void run() {
        for(File aDir : aDirs) {
          // listFiles returns null for a missing directory, which is skipped.
          File[] childs = aDir.listFiles();
          if (childs != null) {
            for (File idxDir : childs) {
              File[]   jobDirs   = idxDir.listFiles();
              String idxDirPath = idxDir.getAbsolutePath();
              if (deleteMap.containsKey(idxDirPath)) {
                if (jobDirs == null || jobDirs.length == 0) {
                  deleteDirectory(Paths.get(idxDir.toURI()));
                }
                deleteMap.remove(idxDirPath);
              }
              else {
                if( jobDirs == null || jobDirs.length == 0 ) {
                  deleteMap.put(idxDirPath, idxDirPath);
                }
              }
            }
          }
        }
      }
    },0L,aPeriod);
  }
  else {
    log.warn("dir-array to scan for empty idx-folders is empty - no timer-task will be assigned.");
  }
}

private
void cleanPrevaylerDir(String aDirName) {
  try {
    PrevaylerUtil.trimTransactionLogs(aDirName);
  }
  catch (Exception e) {
    log.error("can't clean prevayler-dir: [" + aDirName + "]", e);
  }
}

@Override
public
List<InfoJobQueueItem> checkInfoJobProcessingQueue() throws Exception {
  List<InfoJobQueueItem> list = new ArrayList<>();
  List<InfoJobQueueItem> items = core.getActivatedInfoJobQueueItems();
  boolean removeFromQueue;
  Integer state;
  SpoolJob job;
  for(InfoJobQueueItem next : items) {
    if( next.job != null ) {
      job = getJob(next.job);
      removeFromQueue = false;
      if( job != null ) {
        state = job.getState();
        removeFromQueue = SpoolJob.isRed(state) || SpoolJob.isGreen(state);
      }
      else {
        removeFromQueue = true; // info job is not found
      }
      if( removeFromQueue ) {
        log.warn("removing info-job[" + next.job.getInfoJobID() + "] from the queue[" + next.queue + "]");
        setInfoJobComplete(next.job,next.queue);
        list.add(next);
      }
    }
  }
  log.info("info-job's processing-queue check complete -> removed["+list.size()+"] checked["+items.size()+"]");
  return list;
}

protected static
class InfoJobPrevayler {
  private InfoJob    infoJob;
  private Prevayler  prevayler;
  private final long time;

  InfoJobPrevayler(InfoJob aInfoJob,Prevayler aPrevayler) {
    this.infoJob   = aInfoJob;
    this.prevayler = aPrevayler;
    this.time      = System.currentTimeMillis();
  }

  InfoJob getInfoJob() { return this.infoJob; }
  public Prevayler getPrevayler() { return prevayler; }
  public long getTime() { return time; }
}

private
class CleanLogsService implements Runnable {
  /**
   * Monitor used only for waiting and waking the worker; the folder queue is locked separately.
   */
  final private Object         syncObj = new Object();
  final private LinkedList<String> folders = new LinkedList<String>();

  private boolean     stopMe;
  private Thread        t;

  public
  synchronized void start() {
    if( t == null ) {
      t = new Thread(this);
      t.setName("CleanLogsService@"+this);
      t.setPriority(Thread.MIN_PRIORITY);
      this.stopMe = false;
      t.start();
    }
  }

  public
  synchronized void stop() {
    if( t != null ) {
      stopMe = true;
      t = null;
      notifyMe();
    }
  }

  private
  void waitMe() {
    synchronized(syncObj) {
      try {
        syncObj.wait();
      }
      catch(InterruptedException e) {; }
    }
  }

  private
  void notifyMe() {
    synchronized(syncObj) {
      syncObj.notifyAll();
    }
  }

  // work methods
  private void setUp() {
    log.info("clean-logs service started");
  }

  private void tearDown() {
    log.info("clean-logs service stopped");
  }

  private void serviceLoop() {
    // Drains all queued folders, then waits until add() or stop() notifies.
    String nextFolder;
    while( !stopMe ) {
      while(!stopMe && (nextFolder = next()) != null ) {
        try {
          cleanPrevaylerDir(nextFolder);
        }
        catch(Exception e) {
          log.error("can't execute clean-prevayler-dir requet",e);
        }
      }
      waitMe();
    }
  }

  public void add(String aFolder) {
    // Enqueues under the queue's own lock, then wakes the worker.
    synchronized(folders) {
      folders.add(aFolder);
    }
    notifyMe();
  }

  public String next() {
    // Returns null when the queue is empty, which ends the inner drain loop.
    String s;
    synchronized(folders) {
      s = folders.size() > 0 ? folders.removeFirst() : null;
    }
    return s;
  }

  @Override
  public
  void run() {
    try {
      setUp();
      serviceLoop();
    }
    finally {
      tearDown();
    }
  }
}

/**
 * Errors such as a missing file are ignored; callers check for existence afterwards where it
 * matters.
 */
private static void deleteFile(Path aPath) {
    try {
        Files.delete(aPath);
    }
    catch (IOException e) {
        // do nothing
    }
}

/**
 * Deletes files first and each directory after its contents, ignoring individual failures, and
 * reports success by whether the path is gone. A path that does not exist makes the walk fail,
 * which is ignored, and returns true.
 */
private static boolean deleteDirectory(Path aPath) {
    try {
        Files.walkFileTree(aPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path aDir, IOException aExc) {
                deleteFile(aDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) {
                deleteFile(aFile);
                return FileVisitResult.CONTINUE;
            }
        });
    } catch (IOException e) {
        // do nothing
    }
    return !Files.exists(aPath);
}

}
