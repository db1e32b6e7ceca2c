package com.lh.spooler.printer2;

/**
 * use this driver to send jobs to a printer whose type is not supported.
 */
public class UnknownPrinterDriver extends AbstractPrinterDriver {
    
    public UnknownPrinterDriver() {
    }
    
    /**
     * Never sends anything; every job is marked failed with a history message.
     */
    @Override
    public void print(PrintJobCommand aCommand,PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
        onJobFailed(aDriverFeedback,aCommand.getJobLocator(),"UnknownPrinter created for job "+aCommand.getJobLocator()+" -> unable to process job");
    }
    
}
