/*
 * Receives printer driver job events and turns each into a one-line text, logged at info level
 * and, when enabled, echoed to standard output. Every callback ignores its job locator and passes
 * a fixed label, plus the page, count or message where one is given, to the shared print helper.
 */
package de.welreren.spooler.ipp.cli;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>{@link PrinterDriverFeedbackHandlerInt Feedback} für die Anzeige der Drucker Events.
 * </p>
 */
public class VerbosePrinterDriverFeedbackHandler implements PrinterDriverFeedbackHandlerInt {

    private static Logger LOGGER = LoggerFactory.getLogger(VerbosePrinterDriverFeedbackHandler.class);

    /**
     * Leaves printToSystemOut at its default of true, so events also reach standard output.
     */
    public VerbosePrinterDriverFeedbackHandler() { }

    /** <p>Konstruktor .
     * </p>
     *
     * @param printToSystemOut Debug: zusätzlich Ausgabe in System.out
     */
    public VerbosePrinterDriverFeedbackHandler(boolean printToSystemOut) {
        // The field initialiser runs before this body, so the argument replaces the default of
        // true.
        this.printToSystemOut = printToSystemOut;
    }

    /** <p>Debug in System.out ausgeben? default: true
     * </p>
     */
    protected boolean printToSystemOut = true;

    /**
     * All callbacks go through here; the log line is written whatever the flag says.
     */
    private void print(String message) {
        LOGGER.info(message);

        if( printToSystemOut ) {
            System.out.println(message);
        }
    }

    public void setJobDataConverting(JobLocator aLocator) throws Exception {
        print("JobDataConverting");
    }

    public void setJobDataPrinting(JobLocator aLocator) throws Exception {
        print("JobDataPrinting");
    }

    /**
     * Reports the page number as given, e.g. "PagePrinted: 3".
     */
    public void setPagePrinted(JobLocator aLocator, int aPage) throws Exception {
        print("PagePrinted: " + aPage);
    }

    @Override
    public void setJobPrinted(JobLocator aLocator) throws Exception {
        print("JobPrinted");
    }

    @Override
    public void setJobDelivered(JobLocator aLocator) throws Exception {
        print("JobDelivered");
    }

    @Override
    public void setJobAborted(JobLocator aLocator) throws Exception {
        print("JobAborted");
    }

    @Override
    public void setJobFailed(JobLocator aLocator) throws Exception {
        print("JobFailed");
    }

    @Override
    public void setJobDeliveryProblem(JobLocator aLocator)
        throws Exception
    {
        print("JobDeliveryProblem");
    }

    @Override
    public void addJobHistoryMessage(JobLocator aLocator, String aMessage) throws Exception {
        print("JobHistoryMessage: " + aMessage);
    }

    @Override
    public void setPrintedPages(JobLocator aLocator, int aPrintedPages) throws Exception {
        print("PrintedPages: " + aPrintedPages);
    }

    @Override
    public void setPrintedSheets(JobLocator aLocator, int aPrintedSheets) throws Exception {
        print("PrintedSheets: " + aPrintedSheets);
    }

    /**
     * Takes no job locator, so the message it reports is not tied to a job.
     */
    public void setDisplayMessage(String aMessage) throws Exception {
        print("DisplayMessage: " + aMessage);
    }
}
