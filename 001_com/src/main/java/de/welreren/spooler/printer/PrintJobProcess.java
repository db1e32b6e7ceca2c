/*
 * Prints one spool job on one printer as a Runnable handed to a PooledExecutor. run calls setUp,
 * which tells the callback the process started, then doProcessing, and finally tearDown, which
 * sets the stop flag and reports termination; any throwable in between is only logged.
 * doProcessing looks up the printer descriptor and chooses one outcome: skip a red or green job,
 * put the job on hold, redirect it locally, or build a Printer whose feedback handler turns driver
 * callbacks into job states, job variables and post-processing. A delivery problem reported
 * through that handler sets errorHoldOn, which makes the loop wait with a growing back-off and
 * then try the same job again until stop is requested. The fields stopMe, errorHoldOn,
 * jobProcessed and deliveryProblemTimeout are shared by the loop, stop(), the print command and
 * the feedback handler.
 */
package de.welreren.spooler.printer;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.PrinterDriverFactory;
import com.lh.spooler.Program;
import com.lh.spooler.ProgramExecutionCommand;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.Printer;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.welreren.oms.util.Files;

import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.util.invocation.JoinableInvocationQueueInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One Print-Job-process - drucken gemoess der auftragsreihenfolge auf genau einem drucker
 * 
 */
public class PrintJobProcess implements Runnable {
    
    /**
     * fach log
     */
    private static final Logger log = Logger.getLogger("spooler.printer.print-job-processor");
    
    /**
     * Appended to the job locator's string to form invocation-queue keys. History, page-count and
     * sheet-count updates each get their own key, apart from the plain locator key that the
     * final-state callbacks pass to join.
     */
    private static final String HISTORY_KEY_POSTFIX = "history";

    /**
     * Key suffix for the PRINTEDPAGES variable updates queued by setPrintedPages.
     */
    private static final String PAGES_KEY_POSTFIX = "pages";
    
    /**
     * Key suffix for the PRINTEDSHEETS variable updates queued by setPrintedSheets.
     */
    private static final String SHEETS_KEY_POSTFIX = "sheets";
    
    /**
     * Minimale Wartezeit bevor ein erneuter druckauftrag nach einem druck-fehler ausgefuehrt wird
     */
    public final static int MIN_WAIT_PERIOD = 10;

    /**
     * Maximale Wartezeit bevor ein erneuter druckauftrag nach einem druck-fehler ausgefuehrt wird
     */
    public final static int MAX_WAIT_PERIOD = 600;
    
    /**
     * der drucker auf dem gedruckt wird
     */
    private final PrinterLocator printerLocator;
    
    /**
     * der auftrag der ausgedruckt werden soll
     */
    private final JobLocator jobLocator;
    
    /**
     * callback interface um den process zu stoppen
     */
    private final PrintJobProcessCallbackInt callback;
    
    /**
     * invocation queue
     */
    private final JoinableInvocationQueueInt invocationQueue;
    
    /*/////////////////////////////////////////////////////////////////////////////////
     * process state section
     */

    /**
     * <code>true</code> wenn es einen auftrag zu stoppen gibt, ansosnsten 
     * <code>false</code>. Diese bedinung wird im flow des processes geprueft.
     */
    private boolean stopMe;
    
    /**
     * <code>true</code> wenn ein auftrag abgearbeitet wurde, 
     * ansonsten <code>false</code>. 
     */
    private boolean jobProcessed;

    /**
     * <code>true</code> wenn beim druck ein fehler aufgetreten ist, ansonsten <code>false</code>
     */
    private boolean errorHoldOn;

    /**
     * Wartezeit bevor ein nachfolgender druck-auftrag gestartet werden soll, 
     */
    private int deliveryProblemTimeout;
	    
    /**
     * @param aPrinterLocator ein drucker
     * @param aJobLocator ein auftrag
     * @param aCallBack callback interface
     * @param aInvocationQueue
     */
    public PrintJobProcess(
            PrinterLocator aPrinterLocator, 
            JobLocator aJobLocator,
            PrintJobProcessCallbackInt aCallBack,
            JoinableInvocationQueueInt aInvocationQueue) {
        // Only Object's constructor runs here; everything else is argument checking and field
        // assignment.
        super();

        // Each of the four arguments is rejected when null, so the rest of the class dereferences
        // the locators, callback and queue without checking them again.
        if (aPrinterLocator == null) {
            throw new IllegalArgumentException("printer-locator can not be NULL");
        }
        if (aJobLocator == null) {
            throw new IllegalArgumentException("job-locator can not be NULL");
        }
        if (aCallBack == null) {
            throw new IllegalArgumentException("callback interface can not be NULL");
        }
        if (aInvocationQueue == null) {
            throw new IllegalArgumentException("invocation-queue can not be NULL");
        }
        
        // The locators never change after construction, so one instance always serves the same
        // printer and job pair, including across repeated starts.
        printerLocator = aPrinterLocator;
        jobLocator = aJobLocator;
        callback = aCallBack;
        
        invocationQueue = aInvocationQueue;
    }
    
    /**
     * {@inheritDoc PrintJobProcess}
     */
    @Override
    public String toString() {
        // This text is what the debug messages in start, stop, setUp and tearDown print.
        return "print-job-process " + printerLocator + " -> " + jobLocator;
    }
    
    /**
     * @return printer-locator
     */
    public PrinterLocator getPrinterLocator() {
        return printerLocator;
    }
    
    /**
     * @return job-locator
     */
    public JobLocator getJobLocator() {
        return jobLocator;
    }

    /**
     * Diese process starten und in die bestehende process-pool queue einstellen
     *
     * @param aExecutor
     * @throws Exception
     */
    public synchronized void start(PooledExecutor aExecutor) throws Exception {
        // The message is only built when debug logging is on, which saves the string concatenation
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("try to start -> " + this);
        }
        // The flag must be cleared before the task is queued. tearDown leaves it true after every
        // run, so without this reset a restarted process would leave the doProcessing loop at once
        // without doing anything.
        stopMe = false;
        // The executor decides when run happens on a pool thread; this call only hands the task
        // over and returns.
        aExecutor.execute(this);
    }
    
    /**
     * Diese process stoppen 
     * 
     *          <b>Achtung</b> es dauert bis der reale process gestoppt wird, 
     *          da ein stop ein druckauftrag nicht abbrechen, 
     *          sondern erst dann stoppen kann, wenn der 
     *          auftrag vollst&auml;ndig gedruckt wurde
     */
    public synchronized void stop() {
        if (log.isDebugEnabled()) {
            log.debug("try to stop -> " + this);
        }
        // Only the flag is set. The doProcessing loop checks it before each attempt, the back-off
        // sleep checks it once a second, and the print command's isStopped reports it to the
        // printer, so a print already running is not interrupted here.
        stopMe = true;
    }
    
    /**
     * 1. Initialisierung der resourcen<br>
     * 
     * @throws Exception
     */
    private void setUp() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("stared -> " + this);
        }
        
        // If the callback throws, nothing is printed: run logs the error and tearDown still
        // reports termination.
        callback.processStarted(this);
    }
    
    /**
     * 3. fehlerbehamdlung<br>
     * 
     * @param aThrowable
     */
    private void onError(Throwable aThrowable) {
        // The throwable is logged and not rethrown, so the pool thread survives. jobProcessed
        // keeps whatever value the last step set, which is false when printing threw after the
        // validity check.
        log.error("error during job printing. printer-locator: " + getPrinterLocator() + " job-locator: " + getJobLocator(), aThrowable);
    }

    /**
     * 2. Beendigung aller aktionen<br>
     * 
     * Signalisieren, dass die processverarbeitung beendet wurde<br>
     * 1. es kann nichts mehr in queue eingestellt werden
     * 2. kill im scheduling thread, gesperrte sematiken freigeben
     */ 
    private void tearDown() {
        if (log.isDebugEnabled()) {
            log.debug("stoped -> " + this);
        }
        // Leaves the flag true after every run, so a print command created during this run reports
        // itself stopped from now on.
        stopMe = true;
        // Runs from run's finally block, so the callback hears about termination after success,
        // after an error and after a stop.
        callback.processTerminated(this);
    }
    
    /**
     * Der process kann in einem Thread ausgefuehrt werden 
     * und deshalb muss beachtet werden, dass 
     * alle aufrufe <b>try/catch/finaly</b> geklammert werden. 
     * Innerhalb des runs wird <b>doProcessing</b> ausgefuehrt, 
     * welche alle funktionalitaeten wie Verbindungsaufbau, Druckauftrag-generieren 
     * direktdrucker.printReuest(...), und drucker-abmelden beinhaltet.
     * 
     */
    public void run() {
        // Order matters: setUp must announce the process before any printing, and tearDown must
        // come last so that processStarted and processTerminated are always paired.
        try {
            setUp();
            doProcessing();
        }
        catch (Throwable t) {
            onError(t);
        }
        finally {
            tearDown();
        }
    }
    
    /**
     * @param aJobProcessed <code>true</code> wenn ein job verarbeitet wurde, soweit keine fehler aufgetreten sind
     */
    public void setJobProcessed(boolean aJobProcessed) {
        // Written by each decision step in doProcessing; the last write wins.
        jobProcessed = aJobProcessed;
    }
    
    /**
     * Wenn <code>false</code> zurueckgeliefert wird, ist ein pause-eintrag in 
     * queue fuer den printer noetig
     * 
     * @return <code>true</code> wenn der druckauftrag ohne fehler ausgefuehrt wurde, 
     *      sonst <code>false</code>
     */
    public boolean isJobProcesed() {
        // Read by whoever started the process once it has ended; false means the printer needs a
        // pause entry in its queue.
        return jobProcessed;
    }
    
    /**
     * @return spooler
     */
    private SpoolerInt getSpooler() {
        // Each call asks the global spooler instance again instead of holding a reference.
        return Spooler.getSpoolerInstance();
    }
    
    /**
     * Es wird geprueft ob es jobs gibt - wenn ja bearbeitet
     * 1. kein job da exit
     * 2. rot oder gruen exit
     * 3. hold-on hat einrichtung genau so wenig bearbeitet als auch beim redirect
     * 
     * @throws Exception
     */
    protected void doProcessing() throws Exception {
        // Starts each run as not processed. Traced outcomes: a missing, red or green job ends as
        // true; hold-on, redirection, a management driver or an exception while printing end as
        // false; a print call that returns normally ends as true.
        setJobProcessed(false);
        
        // A stop requested during the back-off sleep ends the loop here before another attempt is
        // made.
        while (!stopMe) {
            // The descriptor is looked up again on every pass, so a pause or redirection set while
            // waiting after a delivery problem takes effect on the retry.
            PrinterDescriptor descriptor = getSpooler().getPrinterManager().findPrinterDescriptorByLocator(getPrinterLocator());
            if (descriptor == null) {
                // The exception reaches run, which logs it; the job is left as it is.
                throw new RuntimeException("can't find printer descriptor: " + getPrinterLocator());
            }

            // Cleared before each attempt, because only a delivery-problem callback during this
            // attempt may make the loop run again.
            setErrorHoldOn(false);
            // The && short-circuits in a fixed order: a job must be valid, hold-on is tried before
            // redirection, and printing happens only when neither applied. The two do not overlap,
            // since hold-on takes a redirection without a target and redirection needs a target.
            if (isJobValidToProcess(getJobLocator()) && 
                !processHoldOn(descriptor, getJobLocator()) && 
                !processRedirection(descriptor, getJobLocator())) { 
                processPrinting(descriptor, getJobLocator());
            }
            
            // errorHoldOn is true here only when the driver reported a delivery problem during
            // printing; the process then waits and prints the same job again. In every other case
            // it leaves after a single pass.
            if (isErrorHoldOn()) {
                sleepForDeliveryProblemTimeout();
            }
            else {
                break;
            }
        }
    }
    
    /**
     * Ist ein job in gruen gewechselt worden, oder rot
     * 
     * @param aJobLocator job-locator fuer den ein wechsel geprueft wird
     * @return <code>true</code> wenn der job abgearbeitet werden darf
     * @throws Exception
     */
    private boolean isJobValidToProcess(JobLocator aJobLocator) throws Exception {
        // Stays false when the job no longer exists, so a deleted job is not printed.
        boolean result = false;
        
        SpoolJob job = getSpooler().getJobHandler().getJob(aJobLocator);
        if (job != null) {
            Integer state = job.getState();
            // A job in a red or in a green state is not printed again.
            result = !(SpoolJob.isRed(state) || SpoolJob.isGreen(state));
        }
        
        // The inverse is stored, so a missing, red or green job counts as processed and the loop
        // ends without any pause entry.
        setJobProcessed(!result);
        
        return result;
    }
    
    /**
     * @param aErrorHoldOn
     */
    private void setErrorHoldOn(boolean aErrorHoldOn) {
        // Written by doProcessing before each attempt and by the feedback handler's final-state
        // callbacks.
        errorHoldOn = aErrorHoldOn;
    }
    
    /**
     * destination problem flag abfragen
     * 
     * @return <code>true</code> destination problem aktiv
     */
    private boolean isErrorHoldOn() {
        // Read by doProcessing after each attempt to choose between waiting and leaving.
        return errorHoldOn;
    }
    
    /**
     * Den Timeout vergroessern
     */
    private void increaseDeliveryProblemTimeout() {
        //exponentially per 2 wird die wartezeit erhoeht
        deliveryProblemTimeout = deliveryProblemTimeout * 2;
        
        //wir wollen keine drastische aenderungen
        deliveryProblemTimeout = deliveryProblemTimeout < MIN_WAIT_PERIOD? MIN_WAIT_PERIOD :
                deliveryProblemTimeout > MAX_WAIT_PERIOD? MAX_WAIT_PERIOD :
                deliveryProblemTimeout;
    }
    
    /**
     * Timeout auf 0 setzen
     */
    public void resetDeliveryProblemTimeout() {
        // Zero is not a wait in itself: the next increase doubles 0 to 0 and raises it to
        // MIN_WAIT_PERIOD, so the back-off starts again at 10. Nothing in this class calls it, so
        // the back-off otherwise grows across retries and across restarts of the same instance.
        deliveryProblemTimeout = 0;
    }
    
    /**
     * @return aktiver timeout
     */
    private int getDeliveryProblemTimeout() {
        // Seconds to wait, between MIN_WAIT_PERIOD and MAX_WAIT_PERIOD once it has been increased.
        return deliveryProblemTimeout;
    }
    
    /**
     * @throws Exception
     */
    private void sleepForDeliveryProblemTimeout() throws Exception {
        // Counts the one-second sleeps already done.
        int i = 0;
        
        // The wait grows before each sleep: from 0 it goes to 10, then 20, 40, 80, 160, 320, and
        // 640 is capped at 600, which then repeats.
        increaseDeliveryProblemTimeout();
        
        /**
         * wenn der process einen stop resolt, dann kommt es sofort raus 
         */
        while (!stopMe && i++ <= getDeliveryProblemTimeout()) {
            // The condition i++ <= timeout lets a timeout of 10 give eleven sleeps, roughly 11
            // seconds. Sleeping in one-second steps means a stop ends the wait within about a
            // second instead of after up to ten minutes.
            Thread.sleep(1000);
        }
    }
    
    /**
     * Redirect-request
     * 
     * @param aDescriptor printer-descriptor
     * @param aJobLocator job-locator
     * @return <code>true</code> wenn der auftrag redirected, ansonsten <code>false</code>
     * @throws Exception
     */
    private boolean processRedirection(
            PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {
        // Stays false unless the printer is redirected to a known target.
        boolean result = false;
        
        PrinterLocator redirectionLocator = aDescriptor.getRedirectionLocator();
        // A redirection without a target never reaches this point, because processHoldOn runs
        // first and holds the job in that case.
        if (aDescriptor.isRedirected() && redirectionLocator != null) {

            int pageFrom;
            try {
                // STARTPAGE is read from the job variables; any exception while reading or
                // parsing, for example a missing or non-numeric value, gives -1.
                pageFrom = Integer.parseInt(
                        getSpooler().getJobHandler().getJobVariable(aJobLocator, "STARTPAGE"));
            }
            catch (Exception e) {
                // -1 is passed on unchanged as the value meaning no start page was read.
                pageFrom = -1;
            }
            
            int pageTo;
            try {
                // ENDPAGE follows the same rule as STARTPAGE: any failure gives -1.
                pageTo = Integer.parseInt(
                        getSpooler().getJobHandler().getJobVariable(aJobLocator, "ENDPAGE"));
            }
            catch (Exception e) {
                // -1 is passed on unchanged as the value meaning no end page was read.
                pageTo = -1;
            }

            //local redirect
            getSpooler().getPrinterManager().redirectJobLocal(
                    aDescriptor.getPrinterLocator(), 
                    redirectionLocator, aJobLocator, pageFrom, pageTo);
            
            // Returning true stops doProcessing from printing the job here.
            result = true;
            // Marked not processed because the job was handed to another printer instead of being
            // printed on this one.
            setJobProcessed(false);
        }
        
        // doProcessing uses true to skip printing.
        return result;
    }
    
    /**
     * Hold-on request
     * 
     * @param aDescriptor printer-descriptor
     * @param aJobLocator job-locator
     * @return <code>true</code> wenn hold-on gesetzt wurde, ansonsten <code>false</code> 
     * @throws Exception
     */
    private boolean processHoldOn(
            PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {
        // Stays false when the printer is neither paused nor redirected without a target.
        boolean result = false;
        
        // A paused printer and a redirection with no target are handled the same way: the job
        // waits.
        if (aDescriptor.isPaused() || 
           (aDescriptor.isRedirected() && aDescriptor.getRedirectionLocator() == null)) {
            
            // The job state becomes PRINTERHOLDON, so the job stays on record for this printer and
            // is not printed.
            JobHandlerUtil.setJobState(aJobLocator, SpoolJob.PRINTERHOLDON);
            // false tells the starter that a pause entry is needed for this printer.
            setJobProcessed(false);
            
            // true keeps doProcessing from trying redirection or printing.
            result = true;
        }
        
        // doProcessing uses true to skip redirection and printing.
        return result;
    }
    
    /** 
     * Auftrag draucken
     * 
     * @param aDescriptor printer-descriptor
     * @param aJobLocator job-locator
     * @throws Exception
     */
    protected void processPrinting(
            PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {
        // The finally block clears the printer's display message on every exit, including the
        // early return and any exception.
        try {
            
            // Printers with a management driver descriptor are not printed to by this process; the
            // job is left unprocessed.
            if (aDescriptor.getDriverDescriptor() instanceof ManagementPrinterDriverDescriptor) {
                setJobProcessed(false);
                return;
            }

            // The job is fetched again because it may have been removed since the validity check.
            SpoolJob job = getSpooler().getJobHandler().getJob(aJobLocator);
            if (job == null) {
                // Caught and logged by run; jobProcessed stays false from the validity check.
                throw new RuntimeException("can't process print request - can't find job: " + aJobLocator);    
            }
            
            /**
             * printer ermittlen
             */
            Printer p = getPrinter(aDescriptor, job);
            
            /**
             * pagenumbers holen
             */

            int startPage;
            // Same fallback as for redirection: any failure to read or parse STARTPAGE gives -1.
            try {
                startPage = Integer.parseInt(
                        getSpooler().getJobHandler().getJobVariable(aJobLocator, "STARTPAGE"));
            }
            catch (Exception e) {
                // -1 is put on the print command as the start page when none was read.
                startPage = -1;
            }
            
            int lastPage;
            // Any failure to read or parse ENDPAGE gives -1.
            try {
                lastPage = Integer.parseInt(
                        getSpooler().getJobHandler().getJobVariable(aJobLocator, "ENDPAGE"));
            }
            catch (Exception e) {
                // -1 is put on the print command as the end page when none was read.
                lastPage = -1;
            }
            
            /**
             * Drucken
             */
            getSpooler().getPrinterManager().setDisplayMessage(aDescriptor.getPrinterLocator(), "PRINTING");
            
            // The feedback handler built with this printer receives the driver's state reports
            // during this call, including a delivery problem that makes doProcessing retry.
            p.print(createPrintJobCommand(job.getJobLocator(), startPage, lastPage));
            
            /**
             * Wenn alles gut lief
             */
            setJobProcessed(true);
        }
        finally {
            // Cleans up the PRINTING message set before the print call, and also runs on the early
            // return for management printers.
            getSpooler().getPrinterManager().setDisplayMessage(aDescriptor.getPrinterLocator(), null);
        }
    }

    /**
     * @param aJobLocator auftragslocator
     * @param aPageFrom seite von
     * @param aPageTo seite bis
     * @return druckauftrag
     */
    private PrintJobCommand createPrintJobCommand(JobLocator aJobLocator, int aPageFrom, int aPageTo) {
        // An anonymous command that reads its data lazily by job locator, so the stream and the
        // file use the job's source name at the moment the printer asks for them.
        PrintJobCommand res = 
            new PrintJobCommand(aJobLocator) {
                // Opens a new stream on every call; whoever calls it must close it.
                public InputStream getDataStream() throws Exception {
                    SpoolJob job = JobHandlerUtil.getJob(getJobLocator());
                    return new FileInputStream(new File(job.getSourceName()));                    
                }
                // Returns the same file the stream reads, for drivers that want a path instead of
                // a stream.
                public File getDataFile() throws Exception {
                    SpoolJob job = JobHandlerUtil.getJob(getJobLocator());
                    return new File(job.getSourceName());                    
                }
                // Reads the enclosing process's stopMe, so the printer can see a stop request made
                // through stop() or left by tearDown.
                public synchronized boolean isStopped() {
                    return stopMe;
                }
        };
        // Either bound may be -1 when the job variable was missing or unreadable.
        res.setPageFrom(aPageFrom);
        res.setPageTo(aPageTo);
        
        // The origin is the address of the local host as seen by the spooler.
        res.setOriginDescription(getSpooler().getLocalAddress().getHostAddress());
        
        return res;
    }

    /**
     * Liefert aktuell ein drucker in abhaengigkeit vom printer-descriptor und dem
     * auftrag.
     * <br><br>
     * Diese versorgt auch unter entsprechenden vorraussetzungen den drucker mit 
     * dem entsprechenden konverter<br>
     * 
     * @param aDescriptor printer-descriptor
     * @param aJob auftrag
     * @return drucker 
     */
    private Printer getPrinter(PrinterDescriptor aDescriptor, SpoolJob aJob) {
        // The driver is chosen per descriptor and job, so different jobs on the same printer may
        // get different drivers.
        PrinterDriverInt driver = PrinterDriverFactory.getDriver(aDescriptor, aJob);
        // A new handler is made for every printer built, so its once-only bookkeeping covers a
        // single print attempt; a retry after a delivery problem starts with a fresh handler.
        PrinterDriverFeedbackHandlerInt feedbackHandler = getDriverFeedbackHandler(aDescriptor.getPrinterLocator());
        Printer printer = new Printer(driver, feedbackHandler);
        // The descriptor's converter is passed on to the printer for its print data.
        printer.setPrintDataConvertor(aDescriptor.getPrintDataConvertor());
        return printer;
    }

    /**
     * feedback-message-handler fuer den printer
     * 
     * 
     * @param aLocator
     * @return handler
     */
    private PrinterDriverFeedbackHandlerInt getDriverFeedbackHandler(final PrinterLocator aLocator) {
        /*////////////////////////////////////////////////////////////////////
         * inner class
         * 
         * Achtung ! alle nachrichten sind schon im queuing-thread des druckers
         *           gesichert
         */
        return 
            new PrinterDriverFeedbackHandlerInt() {
                // Names of transitions already accepted. The four final-state callbacks share the
                // name "final-state", so only one of delivered, printed, aborted, failed or
                // delivery problem is accepted per handler.
                private Set<String> calledMethods = new HashSet<String>(); 
                // Keeps post-processing to at most one run per handler, even if both the OK and
                // the failed path are reached.
                private boolean postProcessingScheduled = false; 
                /**
                 * erlaube nur einen methodenaufruf
                 * 
                 * @param aTransition
                 * @throws Exception
                 */
                private synchronized void ensureExecutedOnlyOnce(String aTransition) throws Exception {
                    // Set.add returns false for a name already present; the second call of the
                    // same transition throws to the driver instead of changing the job state
                    // again.
                    if (!calledMethods.add(aTransition)) {
                        throw new Exception("illegal double transition[" + aTransition + "]");
                    }
                }
                
                // The program is run with a command built on the enclosing process's job locator
                // and the next tasks of the given workflow point.
                private synchronized void schedulePostProcessing(
                        JobLocator aLocator, 
                        PrintJobProcessUtil.WorkflowPoint aPoint,
                        Program aProgramm) {
                    
                    // A second call does nothing, whichever outcome asked for it.
                    if (postProcessingScheduled) {
                        return;
                    }

                    // With no program configured nothing runs, but the flag below is still set, so
                    // a later call cannot start one either.
                    if (aProgramm != null) {
                        aProgramm.process(
                                new ProgramExecutionCommand(
                                        PrintJobProcess.this.jobLocator, 
                                        aPoint.taskItem.getNextTasks(),
                                        aProgramm, 
                                        false));
                    }
                    
                    // Set only after the program call returns; if process throws, the flag stays
                    // false.
                    postProcessingScheduled = true;
                }
                
                /**
                 * @param aFileName
                 * @return file-extension
                 */
                private String getFileExtension(String aFileName) {
                    // Empty unless a dot is followed by at least one character: "report.pdf" gives
                    // "pdf", while "report." and "report" give "".
                    String result = "";
                    int pos = aFileName.lastIndexOf(".");
                    // pos + 1 < length excludes a trailing dot, whose substring would otherwise be
                    // empty.
                    if (pos != -1 && pos + 1 < aFileName.length()) {
                        result = aFileName.substring(pos+1, aFileName.length());
                    }
                    // Surrounding whitespace is trimmed from the extension.
                    return result.trim();
                }
                
                /**
                 * @param aFileName
                 * @return file-base
                 */
                private String getFileBase(String aFileName) {
                    // "report.pdf" gives "report", "report" gives "report", and ".profile" gives
                    // "" because the dot is at position 0.
                    String result = "";
                    int pos = aFileName.lastIndexOf(".");
                    // A dot at position 0 leaves the result empty instead of using the whole name.
                    if (pos > 0) {
                        result = aFileName.substring(0, pos);
                    }
                    else if (pos == -1){
                        result = aFileName;
                    }
                    // Surrounding whitespace is trimmed from the base name.
                    return result.trim();
                }
                
                /**
                 * @param aLocator
                 * @return kind jobs
                 */
                private List<JobLocator> createSubJobs(JobLocator aLocator) throws Exception {
                    // Holds at most one child, since the branch below adds a single job.
                    List<JobLocator> jobs = new ArrayList<JobLocator>();
                    
                    PrintJobProcessUtil.WorkflowPoint wp = 
                        PrintJobProcessUtil.getWorkflowPoint(PrintJobProcess.this.getSpooler(), aLocator);
                    List<String> allowedTasks = PrintJobProcessUtil.getAllowedPrinterTasks(wp);
                    String standartTask = PrintJobProcessUtil.getStandartPrinterTask(wp);
                    
                    // A child is only made when the workflow point has allowed tasks or a standard
                    // task; otherwise the list stays empty.
                    if (!allowedTasks.isEmpty() || standartTask != null) {
                        
                        //copy new location
                        File sourceFile = new File(JobHandlerUtil.getJob(aLocator).getSourceName());
                        // File.createTempFile needs a prefix of at least three characters, so the
                        // base name plus "-" must reach that length; "report.pdf" gives a temp
                        // file like "report-<random>.pdf", and a name without extension gets the
                        // suffix ".".
                        File targetFile = 
                            File.createTempFile(
                                    getFileBase(sourceFile.getName()) + "-", "." + getFileExtension(sourceFile.getName()));
                        // The child works on its own copy, so the parent's source file is left
                        // untouched.
                        Files.copy(sourceFile, targetFile);
                        
                        //kind job erzeugen 
                        jobs.add(
                            PrintJobProcess.this.getSpooler().getJobHandler().createJobChild(
                                    aLocator, targetFile, allowedTasks, standartTask));
                    }
                    
                    // The caller schedules each returned child after it has set the parent's final
                    // state.
                    return jobs;
                }

                /**
                 * @param aLocator
                 * @throws Exception
                 */
                private void doPostProcessingOK(JobLocator aLocator) throws Exception {
                    // The workflow point is looked up by the printed job's locator at the time
                    // post-processing runs.
                    PrintJobProcessUtil.WorkflowPoint workflowPoint = 
                        PrintJobProcessUtil.getWorkflowPoint(PrintJobProcess.this.getSpooler(), aLocator);

                    //nachbearbeitung wenn OK
                    Program p = workflowPoint.taskItem.getPostProcessingProgramOk();
                    // Uses the program configured for success; schedulePostProcessing runs it at
                    // most once per handler.
                    schedulePostProcessing(aLocator, workflowPoint, p);
                }

                /**
                 * @param aLocator
                 * @throws Exception
                 */
                private void doPostProcessingFailed(JobLocator aLocator) throws Exception {
                    // The workflow point is looked up by the job's locator at the time
                    // post-processing runs.
                    PrintJobProcessUtil.WorkflowPoint workflowPoint = 
                        PrintJobProcessUtil.getWorkflowPoint(PrintJobProcess.this.getSpooler(), aLocator);

                    //nachbearbeitung wenn BAD
                    Program p = workflowPoint.taskItem.getPostProcessingProgramFailed();
                    // Uses the program configured for failure; schedulePostProcessing runs it at
                    // most once per handler.
                    schedulePostProcessing(aLocator, workflowPoint, p);
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobDataConverting(JobLocator aLocator) throws Exception {
                    // Accepted once per handler; the job state is set directly on the calling
                    // thread, not through the invocation queue.
                    ensureExecutedOnlyOnce("setJobDataConverting");
                    JobHandlerUtil.setJobState(aLocator, SpoolJob.CONVERTING);
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobDataPrinting(JobLocator aLocator) throws Exception {
                    // Accepted once per handler, separately from converting, so a job may go
                    // through converting and then printing.
                    ensureExecutedOnlyOnce("setJobDataPrinting");
                    JobHandlerUtil.setJobState(aLocator, SpoolJob.PRINTING);
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setDisplayMessage(String aMessage) throws Exception {
                    // aLocator here is the printer locator captured by getDriverFeedbackHandler,
                    // since this method has no parameter of that name.
                    PrintJobProcess.this.getSpooler().getPrinterManager().setDisplayMessage(aLocator, aMessage);
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobDeliveryProblem(JobLocator aLocator) throws Exception {
                    // Sets errorHoldOn at once, not through the queue, so doProcessing sees it
                    // when the print call returns and waits before printing the job again.
                    ensureExecutedOnlyOnce("final-state");
                    PrintJobProcess.this.setErrorHoldOn(true);
                    JobHandlerUtil.setJobState(aLocator, SpoolJob.DELIVERYPROBLEM);
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobDelivered(final JobLocator aLocator) throws Exception {
                    // The work goes to the invocation queue under the job locator's string, the
                    // same key the other final-state callbacks use.
                    ensureExecutedOnlyOnce("final-state");
                    PrintJobProcess.this.invocationQueue.join(aLocator.toString(), new Runnable() {
                        public void run() {
                            try {
                                //create printer task childs
                                List<JobLocator> childs = createSubJobs(aLocator);
                                
                                // Child jobs are created before the state changes; if creating
                                // them fails, the catch logs it and the state is not set.
                                PrintJobProcess.this.setErrorHoldOn(false);
                                JobHandlerUtil.setJobState(aLocator, SpoolJob.POSSIBLEPRINTED);
                                
                                //create child-jobs for next processing steps
                                for (JobLocator child : childs) {
                                    // Children are scheduled only after the parent is marked, so
                                    // they start after the parent's final state is recorded.
                                    PrintJobProcess.this.getSpooler().getJobHandler().scheduleJobToProcess(child);
                                }
                                
                                // Success post-processing runs last, after the state and the
                                // children.
                                doPostProcessingOK(aLocator);
                            }
                            catch (Throwable t) {
                                // Errors are logged with their stack trace and not passed back to
                                // the driver, which has already returned.
                                log.error("can not set job-possible-printed " + aLocator, t);
                            }
                        }
                    }); 
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobAborted(final JobLocator aLocator) throws Exception {
                    // Accepted only if no other final state was reported to this handler.
                    ensureExecutedOnlyOnce("final-state");
                    PrintJobProcess.this.invocationQueue.join(aLocator.toString(), new Runnable() {
                        public void run() {
                            try {
                                // Clears errorHoldOn, queued under the job locator's key like the
                                // other final states.
                                PrintJobProcess.this.setErrorHoldOn(false);
                                JobHandlerUtil.setJobState(aLocator, SpoolJob.ABORTED);
                                
                                // Aborted jobs use the failure post-processing program.
                                doPostProcessingFailed(aLocator);
                            }
                            catch (Throwable t) {
                                // The stack trace is logged; the driver does not see the failure.
                                log.error("can not set job-aborted " + aLocator, t);
                            }
                        }
                    }); 
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobFailed(final JobLocator aLocator) throws Exception {
                    // Accepted only if no other final state was reported to this handler.
                    ensureExecutedOnlyOnce("final-state");
                    PrintJobProcess.this.invocationQueue.join(aLocator.toString(), new Runnable() {
                        public void run() {
                            try {
                                // Clears errorHoldOn, queued under the job locator's key like the
                                // other final states.
                                PrintJobProcess.this.setErrorHoldOn(false);
                                JobHandlerUtil.setJobState(aLocator, SpoolJob.FAILED);
                                
                                // Failed jobs use the failure post-processing program, as aborted
                                // ones do.
                                doPostProcessingFailed(aLocator);
                            }
                            catch (Throwable t) {
                                // The stack trace is logged; the driver does not see the failure.
                                log.error("can not set job-failed " + aLocator, t);
                            }
                        }
                    }); 
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setJobPrinted(final JobLocator aLocator) throws Exception {
                    // Same steps as delivered, but the final state is PRINTED instead of
                    // POSSIBLEPRINTED.
                    ensureExecutedOnlyOnce("final-state");
                    PrintJobProcess.this.invocationQueue.join(aLocator.toString(), new Runnable() {
                        public void run() {
                            try {
                                //create printer task childs
                                List<JobLocator> childs = createSubJobs(aLocator);
                                
                                // Child jobs are already created; if that failed, this point is
                                // not reached.
                                PrintJobProcess.this.setErrorHoldOn(false);
                                JobHandlerUtil.setJobState(aLocator, SpoolJob.PRINTED);
                                
                                //create child-jobs for next processing steps
                                for (JobLocator child : childs) {
                                    // Each child is scheduled after the parent is marked printed.
                                    PrintJobProcess.this.getSpooler().getJobHandler().scheduleJobToProcess(child);
                                }
                                
                                // Success post-processing runs after the state and the children.
                                doPostProcessingOK(aLocator);
                            }
                            catch (Throwable t) {
                                // Only the message is logged here, without the stack trace.
                                log.error(
                                    "can not set job-printed " + aLocator + " -> reason:" + t.getMessage());
                            }
                        }
                    }); 
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void addJobHistoryMessage(final JobLocator aLocator, final String aMessage) throws Exception {
                    // History messages use invoke rather than join and a key of their own, apart
                    // from the final-state work.
                    String key = aLocator.toString() + HISTORY_KEY_POSTFIX;
                    // The history entry is written through the queue, not on the driver's thread.
                    PrintJobProcess.this.invocationQueue.invoke(key, new Runnable() {
                        public void run() {
                            try {
                                // The message is added to the job's history as given.
                                JobHandlerUtil.addJobHistoryMessage(aLocator, aMessage);
                            }
                            catch (Throwable t) {
                                // A failed history entry is only a warning and does not change the
                                // job state.
                                log.warn(
                                    "can not add job-history-message " + aLocator + 
                                    " -> reason:" + t.getMessage()); 
                            }
                        }
                    }); 
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setPagePrinted(final JobLocator aLocator, final int aPage) throws Exception {
                }

                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setPrintedPages(final JobLocator aLocator, final int aPrintedPages) throws Exception {
                    // Page counts use a key of their own, apart from history and sheets.
                    String key = aLocator.toString() + PAGES_KEY_POSTFIX;
                    PrintJobProcess.this.invocationQueue.invoke(key, new Runnable() {
                        public void run() {
                            try {
                                // The count is stored as a decimal string in PRINTEDPAGES; 12
                                // pages gives "12".
                                JobHandlerUtil.setJobVariable(
                                    aLocator, "PRINTEDPAGES", String.valueOf(aPrintedPages));
                            }
                            catch (Throwable t) {
                                // A failure is only a warning; the variable keeps its previous
                                // value.
                                log.warn(
                                    "can not set printer-pages variable " + aLocator + 
                                    " -> reason:" + t.getMessage()); 
                            }
                        }
                    }); 
                }
                
                /**
                 * {@inheritDoc PrinterDriverFeedbackHandlerInt}
                 */
                public void setPrintedSheets(final JobLocator aLocator, final int aPrintedSheets) throws Exception {
                    // Sheet counts use a key of their own, apart from pages and history.
                    String key = aLocator.toString() + SHEETS_KEY_POSTFIX;
                    PrintJobProcess.this.invocationQueue.invoke(key, new Runnable() {
                        public void run() {
                            try {
                                // Stored as a decimal string in PRINTEDSHEETS, in the same way as
                                // pages.
                                JobHandlerUtil.setJobVariable(
                                    aLocator, "PRINTEDSHEETS", String.valueOf(aPrintedSheets));
                            }
                            catch (Throwable t) {
                                // A failure is only a warning; the variable keeps its previous
                                // value.
                                log.warn(
                                    "can not set printed-sheets variable " + aLocator + 
                                    " -> reason:" + t.getMessage()); 
                            }
                        }
                    }); 
                }
            };
        /*
         * ende des inner class
         */
        /////////////////////////////////////////////////////////////////////////
    }
}
