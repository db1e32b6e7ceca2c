package com.lh.spooler.printer2;

/**
 * a printer-driver receives PrintJobCommand objects and transfer them into the
 * associated printing device.
 */
public interface PrinterDriverInt {

    /**
     * Sends the job to the device and reports progress and the outcome through the feedback
     * handler.
     */
    public void print(PrintJobCommand aCommand,PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception;
    
}
