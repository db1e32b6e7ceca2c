/*
 * Supplies the shared job-handling plumbing that concrete handlers build on: removal of jobs,
 * listener notification, recovery after a restart, choice of a sort variable, moving of input
 * files and background scope loading. start() builds three services: a pooled invoker that runs
 * removals, a separate invoker that runs listener callbacks, and a conditional invoker for delayed
 * removals that feeds the pooled one and is polled by the system timer. Removal, event and
 * queue-size methods depend on these, so start() must run first. Each fire method posts index
 * events on the caller's thread, then hands the listener calls to the event invoker, which walks a
 * copy-on-write listener list. Storage work is left to doRemoveJob and to getJob, abortJob and the
 * other job methods this class calls but does not define.
 */
package com.lh.spooler.workflow;

import com.lh.scope.ScopeCallBackInt;
import com.lh.scope.ScopeInt;
import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;
import com.lh.util.Files;
import com.lh.util.XmlDocument;

import de.welreren.spooler.ws.search.IndexEvent;
import de.welreren.spooler.ws.search.IndexEventQueue;
import de.welreren.util.TimeUtil;
import de.welreren.util.invocation.InvocationService;
import de.welreren.util.invocation.InvocationServiceInt;
import de.welreren.util.invocation.PooledInvocationService;
import de.welreren.util.invocation.conditional.ConditionalInvoker;
import de.welreren.util.invocation.conditional.TimestampRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/** 
 * Содержит в себе большую часть методов интерфейса
 * Содержит в себе список слушателей для спауленых и информационных заданий
 */

public abstract class AbstractJobHandler implements JobHandlerInt {

    protected final static Logger log = Logger.getLogger("spooler.job-handler");

    // для прокрутки и отладки
    protected final static Logger infoJobLog = Logger.getLogger("spooler.job-handler.ij-log");
    
    /**
     * Sort variable returned whenever no usable, permitted sort value is found on an info-job.
     */
    public final static String DEFAULT_SORT_VAR ="SYSTEM";
 
    /**
     * A job value exactly equal to this (case-sensitive) is mapped to DEFAULT_SORT_VAR.
     */
    public final static String BLANK_SORT_VAR ="BLANK";

    /**
     * One ScopeLoader per scope, keyed by the scope object; compound get/put/remove steps
     * additionally synchronize on this map so replacing and cancelling a loader are atomic.
     */
    private final Map scopeLoaders = Collections.synchronizedMap( new HashMap() );

    /**
     * Supplies the configuration read in start() and getValidSortVariable, and the system timer
     * that drives delayed removals.
     */
    protected final SpoolerInt spooler;

    // Listeners
    // Listeners are notified about spooled and information job events;
    // the notification is executed in the separate event invoker thread.
    
    /** Listeners of spooled jobs */
    private List spoolJobListeners = new java.util.ArrayList();
    
    /** Listeners of information jobs */
    private List infoJobListeners = new java.util.ArrayList();
    
    /**
     * Guards the swap of both listener lists; the lists themselves are never modified after
     * publication, only replaced.
     */
    private final Object listenersMonitor = new Object();

    /** 
     * Service invoking the job event notifications of the listeners,
     * i.e. all notifications are executed in a separate thread
     */
    private InvocationServiceInt eventInvokeService;

    // service invokes the deletion task(s) RemoveJobTask
    private InvocationServiceInt removeJobService;

    // service invokes the delayed deletion task(s) RemoveJobTask
    private ConditionalInvoker readyDeleteInvoker;
    
    /**
     * May stay null; notifyIndexEventQueue then skips all index events.
     */
    protected IndexEventQueue indexEventQueue;

    public AbstractJobHandler( SpoolerInt aSpooler ) {
        spooler = aSpooler;
    }
    
    public void setIndexEventQueue( final IndexEventQueue aIndexEventQueue) {
        indexEventQueue = aIndexEventQueue;
    }
    
    /**
     * Spooled jobs are run by starting a JobChannel for them; info-jobs are rejected because they
     * only group other jobs.
     */
    protected void executeJob( SpoolJob aJob ) throws Exception {
        if ( aJob instanceof InfoJob ) {
            throw new IllegalArgumentException( "info-job can't be executed" );
        } else {
            new JobChannel( aJob ).start();
        }
    }

    /**
     * A timestamp of -1 marks the task as not delayed; it goes straight to the pooled remove
     * service, so this needs start() to have run.
     */
    public void removeJob( final JobLocator aJobLocator ) {
        removeJobService.invoke( new RemoveJobTask( aJobLocator, -1 ) );
    }
    
    /**
     * The timestamp is the absolute due time, e.g. a 30000 ms delay at time T gives T+30000; the
     * task waits in readyDeleteInvoker, whose target is removeJobService and which is polled by
     * the timer task set up in start().
     */
    public void removeJobWithDelay( JobLocator aJobLocator, long aDelay ) {
        readyDeleteInvoker.schedule( new RemoveJobTask( aJobLocator, System.currentTimeMillis() + aDelay ) );
    }

    protected abstract void doRemoveJob( JobLocator aJobLocator ) throws Exception;

    /**
     * The int passed on is the event code stored in the IndexEvent; created, updated and deleted
     * each use their own value.
     */
    protected void notifyIndexEventQueueJobCreated( final SpoolJob aJob ) {
        notifyIndexEventQueue( aJob,4);
    }
    
    protected void notifyIndexEventQueueJobUpdated(final SpoolJob aJob ) {
        notifyIndexEventQueue( aJob,8);
    }
    
    
    protected void notifyIndexEventQueueJobDeleted(final SpoolJob aJob ) {
        notifyIndexEventQueue( aJob,16);
    }
    
    /**
     * Index failures are logged, never rethrown, so a broken index queue cannot stop the job
     * operation or listener notification that follows. Null jobs are ignored, which lets callers
     * pass an optional child job.
     */
    private void notifyIndexEventQueue(final SpoolJob aJob, final int aEvent ) {
        if ( indexEventQueue != null && aJob != null ) {
            try {
                indexEventQueue.add( new IndexEvent( aJob.getJobLocator(),aEvent));
            } catch ( Throwable t ) {
                log.error( "can not add event to index-event-queue", t );
            }
        }
    }
    
    
    /**
     * With logical queues off this always returns SYSTEM. Example: sort variables dept then
     * printer, the job has DEPT=Q1 and the valid names are Q1;Q2, so Q1 is returned. With valid
     * names Q3;Q4 the value is dropped and SYSTEM is returned.
     */
    protected String getValidSortVariable( InfoJob aJob ) {
        String sortVariable = null;

        // 1. Load the list of the sort variables to look for
        // 2. Take the first sort variable of the job which is set
        // 3. If the value is NULL or an empty string, 'SYSTEM' is returned instead
        // 4. If only some queue names are valid, the value must be one of them,
        //    otherwise 'SYSTEM' is used

        if (spooler.getConfig().isLogicalQueueActive()) {

            // load the list of sort variables
            List keys = SpoolerUtil.getVariables(spooler.getConfig().getSortVarsString());

            // take the first variable with a value
            for (Iterator itr = keys.iterator(); itr.hasNext() && sortVariable == null; ) {
                // The search stops at the first key whose value is non-null, even if that value is
                // empty or blank; a later key is then never tried and the result becomes SYSTEM.
                final String key = (String) itr.next();
                // Job variables are looked up under the upper-cased key, so the configured names
                // may be in any case.
                final String value = aJob.getVar(key.toUpperCase());
                if ( value != null ) {
                    sortVariable = value;
                }
            }
            // check whether the value is in the list of valid queue names
            if (sortVariable != null && !spooler.getConfig().isAllQueueNamesValid()) {
                // The valid queue names are a semicolon-separated list compared without regard to
                // case; a value not in the list becomes null and falls through to SYSTEM.
                boolean valid = false;
                for (StringTokenizer st = new StringTokenizer(spooler.getConfig().getValidQueueNames(), ";");
                     st.hasMoreTokens() && !valid;)
                    valid = sortVariable.equalsIgnoreCase(st.nextToken());
                sortVariable = valid ? sortVariable : null;
            }
        }
        // Null, empty and whitespace-only values all map to SYSTEM; a permitted value is returned
        // as stored, without trimming.
        sortVariable = sortVariable != null && sortVariable.trim().length() > 0? sortVariable : DEFAULT_SORT_VAR;
        sortVariable = sortVariable.equals( BLANK_SORT_VAR ) ? DEFAULT_SORT_VAR : sortVariable;
    return sortVariable;
  }

    /**
     * Order matters: removeJobService must exist before it becomes readyDeleteInvoker's target,
     * and the timer is scheduled last so processTasks never runs against an unstarted invoker.
     */
    public synchronized void start() throws Exception {
        
        // remove-job-task invoke service
        int maxSequence = spooler.getConfig().getIntProperty( "spooler.job-handler.delete-job.max-sequence", -1 );
        // max-sequence defaults to -1 and next-sequence-delay to 0 when not configured; both are
        // passed unchanged to the pooled service.
        int delay = spooler.getConfig().getIntProperty( "spooler.job-handler.delete-job.next-sequence-delay", 0 );
        removeJobService =
                new PooledInvocationService( "remove-job-invoker", 5, 1, 60000, 1 )
                    .maxSequenceSize( maxSequence )
                    .nextSequenceDelay( delay );
        removeJobService.start();

        // event invoke service
        eventInvokeService = new InvocationService( "job-event-invoker" );
        eventInvokeService.start();
        
        // ready-delete task invoker
        readyDeleteInvoker = new ConditionalInvoker();
        readyDeleteInvoker.setTarget( removeJobService );
        readyDeleteInvoker.setName( "ready-delete" );
        readyDeleteInvoker.start();
        
        // schedule ready-to-delete-tasks processing
        scheduleReadyDeleteTasksProcessing();
    }

    /**
     * The period is configured in seconds and converted to milliseconds, e.g. the default 5 gives
     * 5000 ms; the first run has no initial delay.
     */
    private void scheduleReadyDeleteTasksProcessing() {
        long period = 1000*spooler.getConfig().getIntProperty("spooler.job-handler.ready-delete-timer.period", 5);
        spooler.getSystemTimer().schedule(new TimerTask() {
            public void run() { readyDeleteInvoker.processTasks(); }
        }, 0, period);
    }

    /**
     * Stops the three services created in start(); the timer task scheduled there is not cancelled
     * here.
     */
    public synchronized  void stop() {
        eventInvokeService.stop();
        removeJobService.stop();
        readyDeleteInvoker.stop();
    }

    /**
     * A null locator is logged as "[unknown]". Abort and history failures are logged and
     * swallowed, so this method does not throw for them. Afterwards only a warning is logged when
     * the job's info-job no longer exists.
     */
    public void reportSystemError( JobLocator aJobLocator, String aMessage, Throwable t ) {
        String locatorStr = "job: " + ( aJobLocator != null ? aJobLocator.toString() : "[unknown]" );
        log.error( locatorStr + " system-error: " + aMessage, t );
        try {
            abortJob( aJobLocator );
            addJobHistoryMessage( aJobLocator, "job aborted by system: " + aMessage );
        } catch ( Exception e ) {
            log.error( "can't abort job on system error report", e );
        }

        // The job is not removed from the system queue here; only the existence
        // of its info-job is checked.
        if ( aJobLocator != null ) {
            SpoolJob infoJob = getJob( aJobLocator.getInfoJobLocator() );
            if ( infoJob  == null ) {
                log.warn(
                        "can't remove job from the system-queue on system error report "
                        + "- no info-job with such ID: " + aJobLocator.getInfoJobLocator()
                        );
            } 
        }
    }

    /**
     * Active info-jobs are handled first, then uncommitted ones are aborted; the total time of
     * both steps is logged.
     */
    public void resumeExecution() throws Exception {
        log.info( "resume-execution thread started" );

        long start = System.currentTimeMillis();

        resumeActiveJobsExecution();

        // abort the jobs which were not committed before the restart
        resumeUncommitedJobsExecution();
        
        long stop = System.currentTimeMillis();

        log.info( "job-handler execution resumed in: " + TimeUtil.getDurationBreakdown( stop - start ) );
    }
    
    /**
     * Each locator is handled in its own try block, so one broken info-job does not stop the
     * recovery of the rest.
     */
    private void resumeActiveJobsExecution() throws Exception {
        Collection activeInfoJobs = getInfoJobLocatorsToResumeExecution();
        log.info( "active info-jobs found: " + activeInfoJobs.size() );
        for( Iterator it = activeInfoJobs.iterator(); it.hasNext(); ) {
            JobLocator locator = ( JobLocator ) it.next();
            log.info( "next info-job to resume: " + locator );
            try {
                InfoJob ij = ( InfoJob ) getJob( locator );
                if ( ij != null ) {
                    // An info-job is marked complete when it is green, or red with no child still
                    // running; otherwise each unfinished child that is neither red nor green is
                    // scheduled again, and children already in a final state are only logged.
                    if ( SpoolJob.isGreen( ij.getState() ) 
                      || ( SpoolJob.isRed( ij.getState() ) && !ij.hasRunningChilds() ) )
                    {
                        setInfoJobComplete( ij.getJobLocator(), ij.getSortVar() );
                    } else {
                        for ( Iterator iit = ij.getNotFinishedChilds().iterator(); iit.hasNext(); ) {
                            SpoolJob job = ( SpoolJob ) iit.next();
                            if ( !SpoolJob.isRed( job.getState() ) && !SpoolJob.isGreen( job.getState() ) ) {
                                scheduleJobToProcess( job.getJobLocator() );
                                log.info( "info-job's unfinished job resumed: " + job.getJobLocator() );        
                            } else {
                                log.info( 
                                    "skip info-job's unfinished job resume call, job in final state "
                                    + "or already in scheduled jobs list: " + job.getJobLocator()
                                );
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
                log.error( "can't resume info-job execution: " + locator, e );
            }
        }
    }

    
    /**
     * Jobs whose interface job ID is an OMS2OMSInterfaceJobID are left as they are; every other
     * uncommitted job gets a history entry first and is then aborted, each inside its own try
     * block.
     */
    private void resumeUncommitedJobsExecution() throws Exception {
        // uncommitted jobs are aborted, except oms2oms jobs

        //list of not confirmed info-locators.
        Collection uncommitedInfoJobLocators = getUncommitedInfoJobLocators();
        for( Iterator itr = uncommitedInfoJobLocators.iterator(); itr.hasNext(); ) {
            JobLocator locator = (JobLocator) itr.next();
            try {
                SpoolJob job = getJob( locator );
                if ( job.getInterfaceJobID() instanceof OMS2OMSInterfaceJobID ) {
                    log.info( "uncommited oms2oms job" + locator + " found -> skip" );
                } else {
                    log.info( "uncommited job" + locator + " found -> abort" );
                    addJobHistoryMessage( locator, "uncommited job found after restart -> job will be aborted." );
                    abortJob( locator );
                }
            } catch ( Exception e ) {
                log.error( "can't abort uncommited job after spooler restart", e );
            }
        }
    }
    
    /**
     * Returns the file the job should use. For a .vol file (extension matched in any case) that is
     * the linked data file, not the .vol itself. Other files are moved only when they are not
     * already in the destination folder; otherwise the source is returned unchanged.
     */
    protected File moveInputDataFile(
            File aDestinationFolder,
            File aSourceFile,
            Map aVars,
            boolean aSetJobPrinter
    ) throws Exception
    {
        if ( !aSourceFile.exists() ) {
            throw new IllegalArgumentException( "can not find file: " + aSourceFile.getAbsolutePath() );
        }
        File dataFile;
        if (aSourceFile.getName().toLowerCase().endsWith(".vol"))  {
            dataFile = moveInputVolVile( aDestinationFolder, aSourceFile, aVars, aSetJobPrinter );
        } else if ( !aSourceFile.getParentFile().equals( aDestinationFolder ) ) {
            dataFile = new File( aDestinationFolder, aSourceFile.getName() );
            Files.move( aSourceFile, dataFile );
        } else {
            dataFile = aSourceFile;
        }
        return dataFile;
    }
  
    /**
     * Returns null when parsing or reading fails, after logging the error. A root element not
     * named vol is only logged, and the document is still returned.
     */
    private Document loadVolFile(File aFile)
    {
        Document loaddoc = null;
        String filename = aFile.toString();
        try {
            loaddoc = new XmlDocument(aFile);
            // Load the file and build a DOM tree.
            loaddoc.getDocumentElement().normalize();
            // normalize text representation
            if (!loaddoc.getFirstChild().getNodeName().equals("vol")) {
                log.error(" Der erste <Tag>  ist nicht \"vol\"");
            }
    
        } catch (SAXParseException err) {
            log.error("Xml-Syntax-Fehler in der Datei \"" + filename + "\"");
            log.error("** Parsing error" + ", column " + err.getColumnNumber() + ", line "
                    + err.getLineNumber() + ", uri " + err.getSystemId());
            log.error("   " + err.getMessage());
        } catch (Exception e) {
            log.error("Fehler beim Lesen der Datei \"" + filename + "\". ", e);
        }
        return loaddoc;
    }
    
    /**
     * Reads the first FileLink path, copies the variables into aVars, moves the linked file and
     * then the .vol into the destination and returns the moved linked file. A null document or a
     * missing link target ends in a RuntimeException built from the resource text.
     */
    private File moveInputVolVile(
            File aDestinationFolder,
            File aSourceFile,
            Map aVars,
            boolean aSetJobPrinter
    ) throws Exception
    {
        Document volDoc = loadVolFile( aSourceFile );
        if ( volDoc != null ) {
            Node fileLinkNode = volDoc.getElementsByTagName( "FileLink" ).item( 0 );
            // The link text is trimmed, so surrounding whitespace or newlines in the element are
            // ignored.
            String filename = ( fileLinkNode.getFirstChild().getNodeValue() ).trim();
            File fileLink = new File( filename );
            // A bare file name that does not resolve as given is retried relative to the folder
            // holding the .vol file; a link with a directory part is never re-resolved.
            if ( !fileLink.exists() && (fileLink.getParent() == null) ) {
                fileLink = new File( aSourceFile.getParentFile(), filename );
                log.info(
                	"fileLink contains no path and could not be found - trying change to fileLink" +
                	fileLink.getAbsolutePath() 
                );
            }
            if ( fileLink.exists() ) {

                // Each variable child is stored under its upper-cased name attribute, with its
                // trimmed value text or "" when the value element is empty. Later entries with the
                // same name overwrite earlier ones. aVars is already filled when a later move
                // fails.
                Node variablesNode = volDoc.getElementsByTagName( "variables" ).item( 0 );
                if ( variablesNode != null && variablesNode.getFirstChild() != null ) {
                    for (
                            Node runNode = variablesNode.getFirstChild();
                            runNode != null;
                            runNode = runNode.getNextSibling()
                    )
                    {
                        if ( runNode.getNodeName().equals( "variable" ) ) {
                            Element variableElement = ( Element ) runNode;
                            String name = variableElement.getAttribute( "name" );
                            String value = "";
                            Node valueNode = variableElement.getElementsByTagName( "value" ).item( 0 );
                            if ( valueNode.getFirstChild() != null ) {
                                value = ( valueNode.getFirstChild().getNodeValue() ).toString().trim();
                            }
                            aVars.put( name.toUpperCase(), value );
                        }
                    }
                }
                
                File linkFileMoved = new File( aDestinationFolder, fileLink.getName() );
                Files.move( fileLink, linkFileMoved );
                
                if ( linkFileMoved.exists() ) {
                    String fName = linkFileMoved.getName();
                    String baseName = fName;
                    // The base name drops only the last extension, e.g. report.final.pdf gives
                    // report.final; a name whose only dot is the first character, such as
                    // .profile, is kept whole because the index must be above 0.
                    if (fName.lastIndexOf(".") > 0) baseName = fName.substring(0, fName.lastIndexOf("."));
                    if (aSetJobPrinter) aVars.put("JOBPRINTER", baseName);
                    aVars.put("SHOWNAME", baseName);  
                    aVars.put("BASENAME", baseName);  

                    // The .vol is moved after its linked file, and only when it is not already in
                    // the destination; a move that leaves no file behind is reported as an
                    // exception.
                    if ( !aSourceFile.getParentFile().equals( aDestinationFolder ) ) {
                        File moveToVolFile = new File( aDestinationFolder, aSourceFile.getName() );
                        Files.move( aSourceFile, moveToVolFile );
                        if ( !moveToVolFile.exists() ) {
                            throw new RuntimeException(
                                    "can't not move .vol file ["
                                    + aSourceFile.getAbsolutePath()
                                    + "] to the new location [" + moveToVolFile.getAbsolutePath() + "]"
                            );
                        }
                    }
                    return linkFileMoved;
                }
                throw new RuntimeException( 
                        "can't move .vol's file-link ["
                        + fileLink.getAbsolutePath()
                        + "] to the new location [" + linkFileMoved.getAbsolutePath() + "]"
                );
            }
            throw new RuntimeException(
                    Config.res.getString(
                            "DirScanDaemon_vol_file_filelink_error",
                            new String[] {
                                    aSourceFile.toString() ,
                                    fileLink.toString()
                            }
                    )
            );
        }
        throw new RuntimeException(
                Config.res.getString(
                        "DirScanDaemon_vol_file_error",
                        new String[] { aSourceFile.toString() }
                )
        );
    }

    /**
     * At most one loader runs per scope. An earlier loader is only flagged to stop and may still
     * finish its current item, but its tearDown no longer finds itself in the map and so leaves
     * the new loader registered.
     */
    public void initJobScope( ScopeInt aScope, ScopeCallBackInt aCallBackInterface ) {
        synchronized( scopeLoaders ) {
            ScopeLoader loader = ( ScopeLoader ) scopeLoaders.get( aScope );
            if ( loader != null ) {
                loader.stop();
            }
            loader = new ScopeLoader( aScope, aCallBackInterface );
            scopeLoaders.put( aScope, loader );
            loader.start();
        }
    }

    /**
     * Stopping only sets the loader's flag; the loader reports loadingCanceled from its own thread
     * once it notices it.
     */
    public void cancelJobScopeLoading( ScopeInt aScope ) {
        synchronized( scopeLoaders ) {
            ScopeLoader loader = ( ScopeLoader ) scopeLoaders.remove( aScope );
            if ( loader != null ) {
                loader.stop();
            }
        }
    }

    /**
     * Counts listener notifications still waiting in the event invoker.
     */
    public int getEventQueueSize() {
        return eventInvokeService.size();
    }

    /**
     * Copy-on-write: a new list is built and swapped in, so iterators already handed to event
     * threads keep walking the old snapshot. The same listener can be added twice, and remove then
     * drops only one occurrence.
     */
    public void addSpoolJobEventListener( SpoolJobEventListenerInt aListener ) {
        synchronized ( listenersMonitor ) {
            List clone = new ArrayList( spoolJobListeners );
            clone.add( aListener );
            spoolJobListeners = clone;
        }
    }

    public void removeSpoolJobEventListener( SpoolJobEventListenerInt aListener ) {
        synchronized ( listenersMonitor ) {
            List clone = new ArrayList( spoolJobListeners );
            clone.remove( aListener );
            spoolJobListeners = clone;
        }
    }

    public void addInfoJobEventListener( InfoJobEventListenerInt aListener ) {
        synchronized ( listenersMonitor ) {
            List clone = new ArrayList( infoJobListeners );
            clone.add( aListener );
            infoJobListeners = clone;
        }
    }
    
    public void removeInfoJobEventListener( InfoJobEventListenerInt aListener ) {
        synchronized ( listenersMonitor ) {
            List clone = new ArrayList( infoJobListeners );
            clone.remove( aListener );
            infoJobListeners = clone;
        }
    }
    
    /**
     * @return Returns Iterator with spoolJobListeners.
     */
    private Iterator getSpoolJobEventListenersIterator() {
        Iterator iterator;
        // the list is replaced by a copy on every change, so the iterator
        // stays valid after leaving the synchronized block
        synchronized ( listenersMonitor ) {
            iterator = spoolJobListeners.iterator();
        }
        return iterator;
    }

    /**
     * @return Returns Iterator with infoJobListeners.
     */
    private Iterator getInfoJobEventListenersIterator() {
        Iterator iterator;
        // the list is replaced by a copy on every change, so the iterator
        // stays valid after leaving the synchronized block
        synchronized ( listenersMonitor ) {
            iterator = infoJobListeners.iterator();
        }
        return iterator;
    }

    /**
     * The index event is posted at once on the caller's thread; the listener calls run later on
     * the event invoker's thread, in the order they were queued.
     */
    protected void fireInfoJobCreated( final InfoJob aInfoJob ) {
        notifyIndexEventQueueJobCreated(aInfoJob);
        eventInvokeService.invoke(
            new Runnable() {

                /* (non-Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                public void run() {
                    infoJobLog.debug( aInfoJob + " created" );
                    for (Iterator iterator = getInfoJobEventListenersIterator(); iterator.hasNext();)
                        ((InfoJobEventListenerInt) iterator.next()).infoJobCreated( aInfoJob );
                }
                
            }
        );
    }

    protected void fireInfoJobCommited( final InfoJob aInfoJob ) {
        notifyIndexEventQueueJobUpdated(aInfoJob);
        eventInvokeService.invoke(
                new Runnable() {
                
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    public void run() {
                        infoJobLog.debug( aInfoJob + " commited" );
                        for (Iterator iterator = getInfoJobEventListenersIterator(); iterator.hasNext();)
                            (( InfoJobEventListenerInt ) iterator.next()).infoJobCommited( aInfoJob );
                    }
                }
        );
    }
    
    /**
     * Both the child job and its info-job are marked updated in the index; a null child is skipped
     * there by notifyIndexEventQueue.
     */
    protected void fireInfoJobUpdated( final InfoJob aInfoJob, final SpoolJob aJob ) {
        notifyIndexEventQueueJobUpdated(aJob);
        notifyIndexEventQueueJobUpdated(aInfoJob);
        eventInvokeService.invoke(
            new Runnable() {
                public void run() {
                    infoJobLog.trace( aInfoJob + " updated" );
                    for (Iterator iterator = getInfoJobEventListenersIterator(); iterator.hasNext();)
                        ((InfoJobEventListenerInt) iterator.next()).infoJobUpdated( aInfoJob, aJob );
                }
            }
        );
    }
    
    /**
     * aChildJob may be null; the debug message then shows null as the reason, and listeners
     * receive null.
     */
    protected void fireInfoJobStateUpdated( 
            final InfoJob aInfoJob,
            final SpoolJob aChildJob,
            final Integer aOldState,
            final Integer aNewState )
    {
        notifyIndexEventQueueJobUpdated(aChildJob);
        notifyIndexEventQueueJobUpdated(aInfoJob);
        eventInvokeService.invoke(
            new Runnable() {
                public void run() {
                    if ( infoJobLog.isDebugEnabled() ) {
                        String msg = aInfoJob + " status updated: " + SpoolJob.getStateName( aOldState ) 
                                   + " -> " + SpoolJob.getStateName( aNewState )
                                   + "  reason: " + ( aChildJob != null ? aChildJob.getJobLocator().toString() : "null" );
                        infoJobLog.debug( msg );
                    }
                    for ( Iterator it = getInfoJobEventListenersIterator(); it.hasNext(); ) {
                        ( ( InfoJobEventListenerInt ) it.next() ).infoJobStateUpdated(
                                aInfoJob,
                                aChildJob,
                                aOldState,
                                aNewState
                        );
                    }
                }
            }
        );
    }
    
    /**
     * Only the listeners are notified here; no index event is posted.
     */
    protected void fireInfoJobDeleted( final InfoJob aInfoJob ) {
        eventInvokeService.invoke(
                new Runnable() {
                
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    public void run() {
                        infoJobLog.debug( aInfoJob + " deleted" );
                        for (Iterator iterator = getInfoJobEventListenersIterator(); iterator.hasNext();)
                            (( InfoJobEventListenerInt ) iterator.next()).infoJobDeleted( aInfoJob );
                    }
                }
        ); 
    }

    /**
     * Spool-job listeners get the old and new state exactly as passed in, possibly null Integers.
     */
    protected void fireSpoolJobStateUpdated( final SpoolJob aJob, final Integer aOldState, final Integer aNewState ) {
        notifyIndexEventQueueJobUpdated(aJob);
        eventInvokeService.invoke(
            new Runnable() {
                public void run() {
                    for (Iterator iterator = getSpoolJobEventListenersIterator(); iterator.hasNext();)
                        ((SpoolJobEventListenerInt) iterator.next()).spoolJobStateUpdated(aJob, aOldState, aNewState);
                }
            }
        );
    }

    protected void fireSpoolJobCreated (final SpoolJob aJob) {
        notifyIndexEventQueueJobCreated(aJob);
        eventInvokeService.invoke(
            new Runnable() {
                public void run() {
                    for (Iterator iterator = getSpoolJobEventListenersIterator(); iterator.hasNext();)
                        ((SpoolJobEventListenerInt) iterator.next()).spoolJobCreated(aJob);
                }
            }
        );
    }
    
    protected void fireSpoolJobDeleted (final SpoolJob aJob) {
        eventInvokeService.invoke(
            new Runnable() {
                public void run() {
                    for (Iterator iterator = getSpoolJobEventListenersIterator(); iterator.hasNext();)
                        ((SpoolJobEventListenerInt) iterator.next()).spoolJobDeleted(aJob);
                }
            }
        );
    }
    
    /**
     * Failures of doRemoveJob are logged as a warning with the message only, without the stack
     * trace, and are not retried.
     */
    private class RemoveJobTask extends TimestampRunnable {
        private final JobLocator locator;
        public RemoveJobTask( JobLocator aJobLocator, long aTimestamp ) {
            super( aTimestamp );
            locator = aJobLocator;
        }
        public void run() {
            try {
                doRemoveJob( locator );
            } catch ( Throwable t ) {
                log.warn( "can't remove job: " + locator + "  -> reason: " + t.getMessage() );
            }
        }
    }
    
    /**
     * Fills a scope with every job locator on its own thread, reporting progress, completion or
     * cancellation through the callback, and removes itself from scopeLoaders when done.
     */
    private class ScopeLoader implements Runnable {
        private boolean stopMe = false;
        private final ScopeInt scope;
        private final ScopeCallBackInt callBackInterface;
        public ScopeLoader( ScopeInt aScope, ScopeCallBackInt aCallBackInterface ) {
            scope = aScope;
            callBackInterface = aCallBackInterface;
        }
        /**
         * Each call clears the stop flag and starts a fresh thread; the thread name is built from
         * the thread's own toString.
         */
        public synchronized void start() {
            stopMe = false;
            Thread t = new Thread( this );
            t.setName( "ScopeLoader@" + t );
            t.start();
        }
        public synchronized void stop() {
            stopMe = true;
        }
        public void run() {
            try {
                setUp();
                loadScope();
            } catch ( Exception e ) {
                log.error( "scope-loader error", e );
            } finally {
                tearDown();
            }
        }
        public void loadScope() throws Exception {
            long start = System.currentTimeMillis();
            if ( log.isDebugEnabled() ) {
                log.debug( "scope-loader" + "[default]  started" );
            }
            callBackInterface.loadingStarted( scope );
            List locators = getJobLocators();
            int n = locators.size();
            int i = 0; 
            // Progress is reported at items 0, 200, 400 and so on as a percentage of the total,
            // e.g. i=400 of n=1000 gives 40. An empty list skips the loop, so no division by zero
            // occurs.
            for( Iterator it = locators.iterator(); it.hasNext() && !stopMe; ) {
                scope.addItem( ( JobLocator ) it.next(), null );
                if ( i%200 == 0 ) {
                    callBackInterface.loadingProgress( scope, (i*100)/n );
                }
                i++;
            }
            // Cancellation is decided by the flag alone, so a stop requested after the last item
            // still reports loadingCanceled.
            if ( stopMe ) {
                if ( log.isDebugEnabled() ) {
                    log.debug( "scope-loader loading canceled." );
                }
                callBackInterface.loadingCanceled( scope );
            } else {
                callBackInterface.loadingComplete( scope );
            }
            if ( log.isDebugEnabled() ) {
                log.debug(
                        "scope-loader stopped." +
                        "loading time: " + ( System.currentTimeMillis()-start ) + " ms.");
                    }
        }
        public void setUp() throws Exception {} 
        /**
         * Removes the map entry only when it still points to this loader, so a replacement loader
         * registered by initJobScope is left alone; the call re-enters the scopeLoaders lock held
         * here.
         */
        public void tearDown() {
            synchronized( scopeLoaders ) {
                if ( scopeLoaders.get( scope ) == this ) {
                    cancelJobScopeLoading( scope );
                }
            }
        }
    }
    
}
