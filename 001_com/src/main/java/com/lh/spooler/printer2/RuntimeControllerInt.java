package com.lh.spooler.printer2;

/**
 * this interface is to handle a print-job command runtime.
 */
public interface RuntimeControllerInt {
    
    /**
     * to know if the driver should stop to send the current print-job command.
     */
    public boolean isStopped();
    
}
