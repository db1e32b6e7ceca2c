/*
 * Runs one print job through a fixed sequence: print first resets per-job state in setUp. Next,
 * doPrint checks the job's data file and hands it to the subclass's sendData. Last, tearDown
 * clears the current job. The outcome is signalled by exception type, and each type is routed to
 * an on* handler. Each handler calls an overridable status hook (empty here), appends a history
 * message and notifies the registered listeners through the matching fire* method. Success is not
 * reported by print itself; sendData implementations call onPrinted. Cancellation runs through the
 * RuntimeController flag, which cancel sets and setUp clears.
 */
package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.exception.DeliveryProblemException;
import com.lh.spooler.printer.exception.PrintCanceledException;
import com.lh.spooler.printer.exception.PrintFailedException;

import de.welreren.util.RuntimeController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * klasa odpowiedzialna za drukowanie i komunikację z drukarką
 */
public abstract class AbstractPrinter implements PrinterInt {
    /** logger dla klasy */
    private static Logger log = Logger.getLogger("spooler.printer.abstract-printer");
    
    /**
     * Sentinel for "no port given"; the no-arg constructor stores it, and RAWPrinter.getPort maps
     * it to 9100.
     */
    public static final int UNDEFINED_PORT = Integer.MIN_VALUE;
    
    /**
     * Page bounds of -1 mean no limit; print(JobLocator) passes both, and they travel unchanged
     * through setUp, doPrint and sendData into RequestedPart.
     */
    public static final int NO_FROM_PAGE = -1;
    public static final int NO_TO_PAGE = -1;
    
    /**
     * kolekcja słuchaczy statusu
     */
    private List listeners;
    
    /** parametry kontrola przebiegu drukowania */
    private RuntimeController runtimeController;
    
    /** host drukarki */
    private String hostName;
    
    /**
     * May hold UNDEFINED_PORT; subclasses decide what that means through their own getPort.
     */
    private int port;
    
    /** liczba wydrukowanych stron */
    private int printedPages;
    /** bieżący job */
    private JobLocator currentlyProcessingJob;

    /**
     * Leaves the host null and the port at UNDEFINED_PORT.
     */
    protected AbstractPrinter() {
        this(null, UNDEFINED_PORT);
    }
    
    public AbstractPrinter(String aHostName, int aPort) {
        this.hostName = aHostName;
        this.port = aPort;
        
        // Each printer instance owns its own listener list, page counter and RuntimeController, so
        // a cancel on one printer never affects another.
        listeners = new ArrayList();
        printedPages = 0;
        
        runtimeController = new RuntimeController();
    }

    /**
     * Prints the whole document by passing the NO_FROM_PAGE and NO_TO_PAGE sentinels.
     */
    public void print(JobLocator aJobLocator) {
        print(aJobLocator, NO_FROM_PAGE, NO_TO_PAGE);
    }

    /**
     * Returns nothing; the result reaches callers only through listener callbacks fired by the on*
     * handlers. The specific catch blocks must stay above catch (Exception), or every outcome
     * would be reported as a plain failure.
     */
    public void print(JobLocator aJobLocator, int aFromPage, int aToPage) {
        // przygotowujemy
        try {
            setUp(aJobLocator, aFromPage, aToPage);
            //wykonujemy właściwą operację wysłania zlecenia wysdrukowania
            doPrint(aJobLocator, aFromPage, aToPage);
        }
        catch (PrintCanceledException e) {
            onCanceled(aJobLocator);
        }
        catch (PrintFailedException e) {
            onFailed(aJobLocator, e);
        }
        catch (DeliveryProblemException e) {
            onDeliveryProblem(aJobLocator, e);
        }
        catch (Exception e) {
            //nieoczekiwany błąd jest logowany i obsługiwany jako niepowodzenie
            log.error("unexpected error", e);
            onFailed(aJobLocator, e);
        }
        finally {
            // Runs even when setUp or a handler throws, so the current job is cleared on every
            // path.
            tearDown(aJobLocator, aFromPage, aToPage);
        }
    }

    /**
     * The cancel flag is cleared first, so a cancel() issued before this job started, or left over
     * from the previous one, does not abort it. The job is recorded last so that
     * cancel(JobLocator) can match it.
     */
    protected void setUp(JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
        //na wszelki wypadek czyścimy procedurę znów do pozycji domyślnej
        runtimeController.setCanceled(false);
        
        //zerujemy liczbę wydrukowanych stroną
        resetPrintedPagesCounter();

        // aktualizacja pola bieżącego joba
        currentlyProcessingJob = aJobLocator;
    }

    /**
     * przeprowadza "wysłanie" zlecenia wydrukowania; sprawdza job i jego plik danych,
     * problemy są zgłaszane wyjątkami, które powodują
     * wywołanie odpowiedniej metody obsługującej dany problem
     */
    protected void doPrint(JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
        // A null job becomes a PrintFailedException, which print routes to onFailed.
        if (aJobLocator == null) {
            throw new PrintFailedException("job can't be NULL");
        }
        
        //ścieżka do pliku danych joba
        String jobDataPath = getJobDataPath(aJobLocator);
        // With the default getJobDataPath this branch is always taken, so a subclass must override
        // that method for any job to reach sendData.
        if (jobDataPath == null) {
            throw new PrintFailedException("job's data-file can't be NULL");
        }
        // For example, a path of "" passes the null check but stops here.
        if (jobDataPath.length() == 0) {
            throw new PrintFailedException("job's data-file can't be empty");
        }
        
        // Only existence is checked; whether the file is readable is left to sendData.
        File jobFile = new File(jobDataPath);
        if (!jobFile.exists()) {
            throw new PrintFailedException("job's data-file can't be empty");
        }
        
        //wysłanie danych do drukarki
        sendData(jobFile, aJobLocator, aFromPage, aToPage);
    }
    
    /** metoda odpowiedzialna za wysłanie danych do drukarki */
    protected abstract void sendData(File aFile, JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception;
    
    /**
     * After this, cancel(JobLocator) for the finished job is a no-op because there is no current
     * job to match.
     */
    protected void tearDown(JobLocator aJobLocator, int aFromPage, int aToPage) {
        // job nie będzie już bieżącym
        currentlyProcessingJob = null;
    }
    
    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice per event.
     */
    public void addPrinterListener(PrinterListenerInt aListener) {
        listeners.add(aListener);
    }

    /**
     * Removes only the first occurrence of a listener added more than once.
     */
    public void removePrinterListener(PrinterListenerInt aListener) {
        listeners.remove(aListener);
    }
    
    /**
     * ustawia job jako wydrukowany
     */
    protected void setJobPrinted(JobLocator aJobLocator) throws Exception {
    }
    
    /**
     * ustawia job jako "nie dostarczony"
     */
    protected void setJobDeliveryProblem(JobLocator aJobLocator) throws Exception {
    }
    
    /**
     * ustawia job jako błędnie wydrukowany
     */
    protected void setJobFailed(JobLocator aJobLocator) throws Exception {
    }
    
    /**
     * ustawia job jako przerwany
     */
    protected void setJobAborted(JobLocator aJobLocator) throws Exception {
    }
    
    /**
     * wyłuska ścieżkę do danych
     */
    protected String getJobDataPath(JobLocator aJobLocator) {
        // Default of null makes doPrint throw "job's data-file can't be NULL".
        return null;
    }
    
    /**
     * dodaje komunikat do historii joba
     */
    protected void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception {
    }
    
    /**
     * metoda powinna być wołana przez implementujące ją podklasy, kiedy definitywnie będzie wiadomo, że job został wydrukowany
     */
    protected void onPrinted(JobLocator aJobLocator, int aFromPage, int aToPage) {
        // An exception from the status hook or the history call is only logged; listeners are
        // still notified afterwards.
        try {
            setJobPrinted(aJobLocator);
            addJobHistoryMessage(aJobLocator, "Job " + aJobLocator + " printed successfully");
        }
        catch (Exception e) {
            log.error("can't process onPrinted method for job" + String.valueOf(aJobLocator), e);
        }
        
        //informujemy wszystkich słuchaczy o tym, że plik A został wydrukowany
        fireDocumentPrinted(aJobLocator);
    }
    
    /**
     * The exception message, possibly null, becomes both the history entry and the text passed to
     * listeners.
     */
    protected void onFailed(JobLocator aJobLocator, Exception aException) {
        String message = aException.getMessage();
        if (log.isDebugEnabled()) {
            log.debug(message, aException);
        }
        
        try {
            setJobFailed(aJobLocator);
            addJobHistoryMessage(aJobLocator, message);
        }
        catch (Exception e) {
            log.error("can't process onFailed method for job" + String.valueOf(aJobLocator), e);
        }
        
        fireDocumentFailed(aJobLocator, message);
    }
    
    /**
     * Same pattern as onFailed, but listeners also receive this printer's host name so they can
     * tell which device is unreachable.
     */
    protected void onDeliveryProblem(JobLocator aJobLocator, Exception aException) {
        String message = aException.getMessage();
        if (log.isDebugEnabled()) {
            log.debug(message, aException);
        }

        try {
            setJobDeliveryProblem(aJobLocator);
            addJobHistoryMessage(aJobLocator, message);
        }
        catch (Exception e) {
            log.error("can't process onDeliveryProblem method for job" + String.valueOf(aJobLocator), e);
        }
        
        fireDeliveryProblem(aJobLocator, message);
    }
    
    /**
     * Reached when sendData throws PrintCanceledException, for example after cancel() set the flag
     * during a copy.
     */
    protected void onCanceled(JobLocator aJobLocator) {
        try {
            setJobAborted(aJobLocator);
            addJobHistoryMessage(aJobLocator, "job canceled");
        }
        catch (Exception e) {
            log.error("can't process onCanceled method for job" + String.valueOf(aJobLocator), e);
        }
        
        fireDocumentCanceled(aJobLocator);
    }
    
	/**
	 * Returns a copy taken under the list's lock, so the fire methods iterate a snapshot and a
	 * listener that removes itself during a callback does not disturb the loop.
	 */
	public List getPrinterListeners() {
        synchronized (listeners) {
            return new ArrayList(listeners);
        }
    }
	
	/**
	 * metoda zwraca hosta, na którym znajduje się obsługiwana drukarka
	 */
	public String getHostName() {
		return hostName;
	}
	
	public int getPort() {
		return port;
	}
    
    /**
     * Listeners are called in registration order on the caller's thread; an exception from one
     * ends the loop and propagates to the caller.
     */
    protected void fireDocumentPrinted(JobLocator aJobLocator) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).documentPrinted(aJobLocator);
        }
    }
    
    protected void fireDocumentFailed(JobLocator aJobLocator, String message) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).documentFailed(aJobLocator, message);
        }
    }
    
    /**
     * Uses getHostName(), so a subclass override of it changes the host reported to listeners.
     */
    protected void fireDeliveryProblem(JobLocator aJobLocator, String message) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).deliveryProblem(getHostName(), aJobLocator, message);
        }
    }
    
    protected void fireDocumentCanceled(JobLocator aJobLocator) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).documentCanceled(aJobLocator);
        }
    }

    
    
    /**
     * szczegółowy opis, co chcemy wydrukować (plik, strony od do);
     */
    protected static class RequestedPart {
        /** plik */
        private File file;
        /** strona od */
        private int pageFrom;
        /** strona do */
        private int pageTo;
        
        /**
         * All fields start null or 0 until the setters are called.
         */
        public RequestedPart() {
        }
        
        public File getFile() {
            return file;
        }
        public void setFile(File file) {
            this.file = file;
        }
        public int getPageFrom() {
            return pageFrom;
        }
        public void setPageFrom(int pageFrom) {
            this.pageFrom = pageFrom;
        }
        public int getPageTo() {
            return pageTo;
        }
        public void setPageTo(int pageTo) {
            this.pageTo = pageTo;
        }
        
    }
    
    /**
     * metoda tworzy opis żądanego obiektu;
     */
    protected RequestedPart getRequestedPart(File aOriginalFile, int aFromPage, int aToPage, RuntimeController aController) {
        // Here the arguments pass through unchanged: (f, -1, -1) yields a part for f with both
        // bounds -1. RAWPrinter sends part.getFile(), and RAWPrinterPJL also builds its start
        // command from the part's bounds.
        RequestedPart res = new RequestedPart();
        
        res.setFile(aOriginalFile);
        res.setPageFrom(aFromPage);
        res.setPageTo(aToPage);
        
        return res;
    }

    protected void setJobPossiblyPrinted(JobLocator aJobLocator) throws Exception {
    }
    
    /**
     * Reset to 0 in setUp and raised only through increasePrintedPagesCounter.
     */
    public int getPrintedPages() {
        return printedPages;
    }
    
    /**
     * Same flow as the page-range onPrinted, but the history message and the listener event carry
     * the total page count.
     */
    protected void onPrinted(JobLocator aJobLocator, final int aTotalPages) {
        try {
            setJobPrinted(aJobLocator);
            addJobHistoryMessage(aJobLocator, "Job " + aJobLocator + " printed successfully; total amount of pages: " + aTotalPages);
        }
        catch (Exception e) {
            log.error("can't process onPrinted method for job" + String.valueOf(aJobLocator), e);
        }
        
        //informujemy wszystkich słuchaczy o tym, że plik A został wydrukowany
        fireDocumentPrinted(aJobLocator, aTotalPages);
    }
    
    protected void onPossiblyPrinted(JobLocator aJobLocator, String aMessage) {
        try {
            setJobPossiblyPrinted(aJobLocator);
            addJobHistoryMessage(aJobLocator, "Job " + aJobLocator + " possibly printed: " + aMessage);
        }
        catch (Exception e) {
            log.error("can't process onPossiblyPrinted method for job" + String.valueOf(aJobLocator), e);
        }
        
        //informujemy wszystkich słuchaczy o tym, że plik A został prawdopodobnie wydrukowany
        fireDocumentPossiblyPrinted(aJobLocator, aMessage);
    }

    /**
     * Logs the exception at debug level only, then continues as the two-argument overload.
     */
    protected void onPossiblyPrinted(JobLocator aJobLocator, String aMessage, Exception aException) {
        if (log.isDebugEnabled()) {
            log.debug(aMessage, aException);
        }
        
        onPossiblyPrinted(aJobLocator, aMessage);
    }

    protected void fireDocumentPrinted(JobLocator aJobLocator, final int totalPages) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).documentPrinted(aJobLocator, totalPages);
        }
    }
    
    /**
     * Listeners get the page counter's value at the time of the call, for example 3 after three
     * increasePrintedPagesCounter calls in this job.
     */
    protected void fireDocumentPossiblyPrinted(JobLocator aJobLocator, String aMessage) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).documentPossiblyPrinted(aJobLocator, getPrintedPages(), aMessage);
        }
    }

    protected void firePagePrinted(JobLocator aJobLocator, int aPageNumber) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).pagePrinted(aJobLocator, aPageNumber);
        }
    }

    /**
     * Passes the hostName argument through, not getHostName(), so callers choose which host is
     * reported.
     */
    protected void fireDisplayMessageChanged(String hostName, String message) {
        for (Iterator it = getPrinterListeners().iterator(); it.hasNext();) {
            ((PrinterListenerInt) it.next()).displayMessageChanged(hostName, message);
        }
    }

    protected void resetPrintedPagesCounter() {
        printedPages = 0;
    }
    
    /**
     * Subclasses call this once per page; setUp resets it to 0 for the next job.
     */
    protected void increasePrintedPagesCounter() {
        printedPages ++;
    }
    
	/**
	 * The flag stays set until the next setUp. RAWPrinter's sendData reads it after copying and
	 * throws PrintCanceledException when it is set.
	 */
	public void cancel() {
		//ustawiamy flagę anulowania w obiekcie RuntimeController
        runtimeController.setCanceled(true);
	}

	
    /**
     * Cancels only when a job is currently printing and equals the given locator; with no current
     * job, or with a different job, nothing happens.
     */
    public void cancel(JobLocator aJobLoactor) {
        if (currentlyProcessingJob != null) {
            if (currentlyProcessingJob.equals(aJobLoactor)) {
                cancel();
            }
        }
    }
    
    protected RuntimeController getRuntimeController() {
        return runtimeController;
    }

    /**
     * setUp and cancel use the new controller from the next call onward.
     */
    protected void setRuntimeController(RuntimeController aController) {
    	synchronized (runtimeController) {
    		runtimeController = aController;	
		}
        
    }
    
    
}
