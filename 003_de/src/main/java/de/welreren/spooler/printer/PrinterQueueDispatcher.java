package de.welreren.spooler.printer;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;

import de.welreren.util.invocation.JoinableInvocationQueue;
import de.welreren.util.invocation.JoinableInvocationQueueInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * print-job queue dispatching.
 * 
 * PrinterQueueDispatcher
 *
 */
public class PrinterQueueDispatcher 
    implements PrinterManagerListenerInt, PrintJobProcessCallbackInt {
    
    /**
     * Logging
     */
    private final static Logger log 
        = Logger.getLogger("spooler.printer.queue-dispatcher");
    
    
    /**
     * constructor dependencies
     */
    private final PrinterManager printerManager;
    /**
     * One shared pool runs every printer's print processes. Its upper limit comes from
     * configuration in createExecutor.
     */
    private final PooledExecutor executor;
    /**
     * Created here but started only in start(). Each PrintJobProcess gets this queue for its
     * printer event notifications.
     */
    private final JoinableInvocationQueueInt invocationQueue;
    
    
    /**
     * internal data
     */
    private int         activePrintProcessesThreadsCounter;
    /**
     * Each printer has at most one entry across activeProcesses and scheduledProcesses, because
     * canScheduleNextProcess refuses to schedule while either list holds that printer.
     */
    private List        activeProcesses;
    /**
     * Scheduled processes are started oldest first, because moveNextScheduledToActive always takes
     * index 0.
     */
    private List        scheduledProcesses;
    
    
    /**
     * constructor.
     * 
     * @param aPrinterManager
     */
    public PrinterQueueDispatcher(PrinterManager aPrinterManager) {
        super();
        printerManager = aPrinterManager;
        activePrintProcessesThreadsCounter = 0;
        scheduledProcesses = new ArrayList();
        activeProcesses = new ArrayList();
        // The executor and invocation queue are built last, after the lists and counter are set.
        executor = createExecutor();
        invocationQueue = createInvocationQueue();
    }

    
    /**
     * start underlying queue
     * @throws Exception
     */
    public void start() throws Exception {
        invocationQueue.start();
        log.info("started");
    }
    
    /**
     * stop underlying queue
     * 
     */
    public void stop() {
        // Running processes are stopped before the pool is shut down, and the event queue is
        // stopped last so events from stopping processes can still be queued.
        stopAll();
        executor.shutdownNow();
        invocationQueue.stop();
        log.info("stopped");
    }

    /** 
     * gets a joinable invocation queue for printer event notification.
     * 
     * @return invocation queue
     */
    private JoinableInvocationQueue createInvocationQueue() {
        // Defaults are 60 for the batch size and 5000 for the delay.
        int batchSize = Config.getIntProperty(
                "spooler.printer-manager.printer-feedback.batch",
                60);
        
        long batchDelay = (long)Config.getIntProperty(
                "spooler.printer-manager.printer-feedback.delay",
                5000);
        
        return new JoinableInvocationQueue("printer-events-queue", batchSize, batchDelay);
    }
    
    /**
     * gets a pooled executor to run print-job processes.
     * 
     * @return pooled executor
     */
    private PooledExecutor createExecutor() {
        // create pooled executor
        int maxPoolSize = Config.getIntProperty(
            "spooler.printer-manager.max-pool-size",
            100);
    
        // Up to 100 threads by default, at least 1 kept alive, and idle threads beyond that end
        // after 60000 ms, which is one minute.
        PooledExecutor executor = new PooledExecutor(maxPoolSize);
        executor.setMinimumPoolSize(1);
        executor.setKeepAliveTime(1000 * 60);

        // use my threads
        ThreadFactory tf = new ThreadFactory() {
            private long cnt = 0;
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable);
                // The counter is not synchronized. Two threads created at the same moment could
                // get the same name, which affects only the thread name.
                t.setName("PrinterQueueDispatcher{pool}[" + cnt++ + "]");
                return t;
            }
        };
        executor.setThreadFactory(tf);
        return executor;
    }
    
    
    /**
     * signal reaquested/detected connection unlock.
     * 
     * will validate all active printing process if are bound to given printer.
     * will trigger reset to all matches.
     * 
     * @param aLocator printer for cancel delivery problem timeout
     */
    public void resetDeliveryProblemTimeout(PrinterLocator aLocator) {
        if (log.isDebugEnabled()) {
            log.debug("reset-delivery-problem-timeout: " + aLocator);
        }
        // Only active processes for the printer are reset. Scheduled ones that have not started
        // are not touched.
        synchronized (this) {
            for (Iterator it = activeProcesses.iterator(); it.hasNext();) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                // notify process -- cancel delivery problem timeout.
                if (process.getPrinterLocator().equals(aLocator)) {
                    process.resetDeliveryProblemTimeout();
                }
            }
        }
    }
    
    
    /* PRINTER MANAGER LISTENERS */


    /**
     * do nothing.
     * 
     */
    @Override
    public void printerCreated(PrinterDescriptor aDescriptor) {
        // do nothing
    }


    /**
     * will start the next job process.
     * 
     * @param aDescriptor
     */
    @Override
    public void printerUpdated(PrinterDescriptor aDescriptor) {
        if (log.isDebugEnabled()) {
            log.debug("printer-updated: " + aDescriptor.getPrinterLocator());
        }
        // Scheduling must come before processNext, because processNext only starts work already in
        // scheduledProcesses.
        scheduleNext(aDescriptor.getPrinterLocator());
        processNext();
    }


    /**
     * will stop the active job process for deleted printer.
     * 
     * @param aDescriptor
     */
    @Override
    public void printerDeleted(PrinterDescriptor aDescriptor) {
        if (log.isDebugEnabled()) {
            log.debug("printer-deleted: " + aDescriptor.getPrinterLocator());
        }
        // The printer's processes are stopped and dropped, and nothing new is scheduled for it.
        stop(aDescriptor.getPrinterLocator());
    }


    /**
     * will start next min index possible job processes for the printer.
     * 
     * @param aDescriptor
     * @param aJobLocator
     */
    @Override
    public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        if (log.isDebugEnabled()) {
            log.debug("job-added printer: " + aDescriptor.getPrinterLocator()
                + "  job: " + aJobLocator
                + "  queueSize: " + aDescriptor.getQueueSize());
        }
        scheduleNext(aDescriptor.getPrinterLocator());
        processNext();
    }


    /**
     * will stop all active printer job processes for removed job.
     * 
     * @param aDescriptor
     * @param aJobLocator
     */
    @Override
    public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        if (log.isDebugEnabled()) {
            log.debug("job-removed printer: " + aDescriptor.getPrinterLocator()
                + "  job: " + aJobLocator
                + "  queueSize: " + aDescriptor.getQueueSize());
        }
        // Stopping first removes the printer's entry for this job, so scheduleNext may pick a new
        // job for the same printer.
        stop(aDescriptor.getPrinterLocator(), aJobLocator);
        scheduleNext(aDescriptor.getPrinterLocator());
        processNext();
    }


    /**
     * do nothing.
     * 
     * @param aDescriptor
     * @param aJobLocator
     * @param aOldIndex
     * @param aNewIndex
     */
    @Override
    public void jobIndexUpdated(PrinterDescriptor aDescriptor,
                                JobLocator aJobLocator,
                                int aOldIndex,
                                int aNewIndex) {
        // do nothing
    }

    
    /* PRINTJOBPROCESS LISTENERS */


    /**
     * tries to get NEXT job process (scheduling) item for printer.
     * 
     * @param aProcess
     * 
     * @see de.welreren.spooler.printer.PrintJobProcessCallbackInt#processTerminated(de.welreren.spooler.printer.PrintJobProcess)
     */
    @Override
    public void processTerminated(PrintJobProcess aProcess) {
        synchronized (this) {
            // The counter is decremented even when processStarted never ran. A start failure in
            // processNext calls this method, so the counter can go below zero.
            activePrintProcessesThreadsCounter--;
            activeProcesses.remove(aProcess);
        }
        if (log.isDebugEnabled()) {
            log.debug("process-terminated (will be removed from active processes) -> " + aProcess);
        }
        try {
            // go and signal print-manager that physical item has been processed
            printerManager.setItemProcessed(aProcess.getPrinterLocator(),
                                            aProcess.getJobLocator(),
                                            aProcess.isJobProcesed());
        } catch (Exception e) {
            log.error("can not notify printer-manager on print-job-process termination.", e);
        }
        // The finished process was removed from activeProcesses above, so the printer is free to
        // schedule its next job here.
        scheduleNext(aProcess.getPrinterLocator());
        processNext();
    }

    
    /**
     * starts registration of successful started printer job process.
     * 
     * @param aProcess process
     * 
     * @see de.welreren.spooler.printer.PrintJobProcessCallbackInt#processStarted(de.welreren.spooler.printer.PrintJobProcess)
     */
    @Override
    public void processStarted(PrintJobProcess aProcess) {
        if (log.isDebugEnabled()) {
            log.debug("process-started (already registered as active processes) -> " + aProcess);
        }
        synchronized (this) {
            // Only the counter changes. The process was already added to activeProcesses when it
            // moved out of the schedule.
            activePrintProcessesThreadsCounter++;
        }
    }
    
    
    /**
     * gets permission from scheduling to proceed on scheduling-queue.
     * 
     * @param aLocator printer to use scheduler for
     * @return decision: true - proceed,
     *                   false - wait/sleep
     */
    private boolean canScheduleNextProcess(PrinterLocator aLocator) {
        boolean result = true; // default
        synchronized (this) {
            
            // check that printer has unfinished work (working & scheduled-queue did not empty)
            if (hasActiveProcesses(aLocator) || hasScheduledProcesses(aLocator)) {
                result = false;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("can-schedule-next-process  printer: " + aLocator + " -> " + result);
        }
        return result;
    }
    
    
    /**
     * inquiry for active(processed) job process items for printer.
     * 
     * @param aLocator printer to use scheduler for
     * @return true if printer has active job process
     *         false if not matches found.
     */
    private boolean hasActiveProcesses(PrinterLocator aLocator) {
        boolean result = false; // default
        synchronized (this) {
            
            // look for active processes for any status item.
            Iterator it = activeProcesses.iterator();
            // The loop stops at the first match.
            while (it.hasNext() && !result) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                if (process.getPrinterLocator().equals(aLocator)) {
                    result = true;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("has-active-process  printer: " + aLocator + " -> " + result);
        }
        return result;
    }
    
    
    /**
     * inquiry for item in scheduling queue (awareness of processing).
     * 
     * @param aLocator printer to use scheduler for
     * @return true if printers has item in scheduling queue
     */
    private boolean hasScheduledProcesses(PrinterLocator aLocator) {
        boolean result = false; // default
        synchronized (this) {
            // look for scheduled process in schedule-work-queue
            Iterator it = scheduledProcesses.iterator();
            while (it.hasNext() && !result) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                if (process.getPrinterLocator().equals(aLocator)) {
                    result = true;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("has-scheduled-process   printer: " + aLocator + " -> " + result);
        }
        return result;
    }
    
    
    /**
     * rederectly moves next job process from scheduling queue to active queue
     * 
     * @return moved print job process
     * @throws Exception will be propagated to caller
     */
    private PrintJobProcess moveNextScheduledToActive() throws Exception {
        PrintJobProcess result = null;
        synchronized (this) {
            if (scheduledProcesses.isEmpty()) {
                // no process to schedule now.
            } else {
                // The process becomes active before it starts, so a second scheduleNext for the
                // same printer is refused during start-up.
                result = (PrintJobProcess) scheduledProcesses.remove(0);
                // register process as active
                activeProcesses.add(result);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("move-next-scheduled-to-active: " + result);
        }
        return result;
    }
    
    
    /**
     * will stop all active or scheduled jobs for the printer.
     * 
     * @param aLocator printer to remove all jobs for
     */
    private void stop(PrinterLocator aLocator) {
        // stop processes
        synchronized (this) {
            // stop active
            Iterator it = activeProcesses.iterator();
            while (it.hasNext()) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                if (process.getPrinterLocator().equals(aLocator)) {
                    // The process is stopped and removed here, so when its processTerminated
                    // callback arrives, the remove call finds nothing.
                    process.stop();
                    // Entries are removed through the iterator to avoid
                    // ConcurrentModificationException while looping.
                    it.remove();
                }
            }
            // remove scheduled
            for (Iterator it2 = scheduledProcesses.iterator(); it2.hasNext();) {
                PrintJobProcess process = (PrintJobProcess) it2.next();
                if (process.getPrinterLocator().equals(aLocator)) {
                    it2.remove();
                }
            }
        }
    }
    
    
    /**
     * will stop active or scheduled job process for give printer and job locator.
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     */
    private void stop(PrinterLocator aPrinterLocator, JobLocator aJobLocator) {
        // stop processes
        synchronized (this) {
            // stop active
            Iterator it = activeProcesses.iterator();
            while (it.hasNext()) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                if (process.getPrinterLocator().equals(aPrinterLocator)
                        && process.getJobLocator().equals(aJobLocator)) {
                    process.stop();
                    it.remove();
                }
            }
            // remove scheduled
            for (Iterator it2 = scheduledProcesses.iterator(); it2.hasNext();) {
                PrintJobProcess process = (PrintJobProcess) it2.next();
                if (process.getPrinterLocator().equals(aPrinterLocator)
                        && process.getJobLocator().equals(aJobLocator)) {
                    it2.remove();
                }
            }
        }
    }
    
    
    /**
     * will stop all print jobs for all printers.
     * 
     */
    private void stopAll() {
        synchronized (this) {
            // Scheduled entries are cleared first, so no queued process can move to active while
            // active ones are being stopped, since all of this holds the lock.
            scheduledProcesses.clear();
            for (Iterator it = activeProcesses.iterator(); it.hasNext();) {
                PrintJobProcess process = (PrintJobProcess) it.next();
                process.stop();
            }
            activeProcesses.clear();
        }
    }
    
    
    /**
     * will do scheduling for given printers job queue.
     * 
     * will find next possible index item.
     * will create a new job process for item and insert to scheduling queue.
     * 
     * does NOT set item to in-work for printer manager.
     * does NOT start process.
     * 
     * @param aPrinterLocator printer to use scheduler for
     */
    private void scheduleNext(PrinterLocator aPrinterLocator) {
        try {
            PrintJobProcess process = null;
            // The lock is held while the printer manager is asked for the next item. That blocks
            // other dispatcher methods for the length of that call, and the lock is re-entrant for
            // canScheduleNextProcess.
            synchronized (this) {
                // get permission from dispatcher to proceed
                if (canScheduleNextProcess(aPrinterLocator)) {
                    JobLocator jobLocator 
                        = printerManager.getNextItemToProcess(aPrinterLocator);
                    // A null from the printer manager means the printer has no job ready, and
                    // nothing is scheduled.
                    if (jobLocator != null) {
                        process = new PrintJobProcess(aPrinterLocator,
                                                      jobLocator,
                                                      this,
                                                      invocationQueue);
                        scheduledProcesses.add(process);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("schedule-next  printer: " + aPrinterLocator + " -> " + process);
            }
        } catch (Throwable t) {
            log.error("can not schedule next job to print for printer: " + aPrinterLocator, t); 
        }
    }

    
    /**
     * will start process of next print-job waiting for processing.
     * will handle execution fault.
     * 
     */
    private void processNext() {

        // create processor
        try {
            // Takes the oldest scheduled process from any printer, not only the one just
            // scheduled. Each call starts at most one process.
            PrintJobProcess process = moveNextScheduledToActive();
            
            if (process == null) {
                // no process created in scheduler.
                // this can not be a processor fault.
            } else {
                // start active process
                try {
                    process.start(executor);
                } catch (Throwable t) {
                    log.error("can not start print-job-process", t);
                    // on execution fault imitate processTerminated call-back
                    processTerminated(process);
                }
            }
        } catch (Throwable t) {
            log.error("can not start next print job process", t);
        }
    }
    
    
    /**
     * counter for external fact.
     * mostly intended for testing.
     * 
     * @return how much print process threads are active running.
     */
    protected synchronized int countActivePrintProcessThreads() {
        return activePrintProcessesThreadsCounter; 
    }
    
    
    /**
     * gets maximum of possible running worker threads
     * @return max
     */
    protected synchronized int getMaxActivePrintProcessThreads() {
        // This reports the pool's configured upper limit, not how many threads are running now.
        return executor.getMaximumPoolSize(); 
    }
    
}
