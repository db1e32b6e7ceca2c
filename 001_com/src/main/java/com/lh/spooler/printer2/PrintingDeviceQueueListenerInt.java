/*
 * A callback interface for changes to a printing device's job queue. It reports a job being added,
 * removed, or moved between positions, each with the printer and job locators.
 */
package com.lh.spooler.printer2;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

public interface PrintingDeviceQueueListenerInt {
    
    public void jobAdded(PrinterLocator aLocator,JobLocator aJobLocator,int aPosition);
    
    public void jobRemoved(PrinterLocator aLocator,JobLocator aJobLocator,int aPosition);
    
    public void jobMoved(PrinterLocator aLocator,JobLocator aJobLocator,int aOldPosition,int aNewPosition);
    
}
