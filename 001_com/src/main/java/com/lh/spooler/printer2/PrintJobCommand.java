/*
 * Describes one print request: a fixed job locator, an optional page range and an origin
 * description. It also carries a stop flag, exposed through RuntimeControllerInt, that drivers
 * poll while sending data. The base getDataFile and getDataStream always throw, so print data is
 * only available from a subclass that overrides them. The stop flag is synchronized, so a stop set
 * on another thread is seen by a driver's copy loop.
 */
package com.lh.spooler.printer2;

import com.lh.spooler.JobLocator;

import java.io.File;
import java.io.InputStream;

import javax.naming.OperationNotSupportedException;

public class PrintJobCommand implements RuntimeControllerInt {
    
    /**
     * -1 means that end of the range is open. The setters do not validate values, so from greater
     * than to is accepted.
     */
    public static final int NO_FROM_PAGE = -1;
    public static final int NO_TO_PAGE = -1;
    private boolean isStopped;
    private JobLocator locator;
    private int pageFrom;
    private int pageTo;
    private String originDescription;
    
    /**
     * The locator is required and cannot be replaced later. A new command starts with an open page
     * range and is not stopped.
     */
    public PrintJobCommand(JobLocator aLocator) {
        if (aLocator==null) throw new IllegalArgumentException("job locator can't be NULL");
        this.locator = aLocator;
        this.pageFrom = NO_FROM_PAGE;
        this.pageTo = NO_TO_PAGE;
    }
    
    public int getPageFrom() {
        return pageFrom;
    }
    
    public void setPageFrom(int aPageFrom) {
        pageFrom = aPageFrom;
    }
    
    public int getPageTo() {
        return pageTo;
    }
    
    public void setPageTo(int aPageTo) {
        pageTo = aPageTo;
    }
    
    public String getOriginDescription() {
        return originDescription;
    }
    
    public void setOriginDescription(String aOriginDescription) {
        originDescription = aOriginDescription;
    }
    
    public JobLocator getJobLocator() {
        return locator;
    }
    
    /**
     * The base implementation always throws OperationNotSupportedException.
     */
    public File getDataFile() throws Exception {
    	throw new OperationNotSupportedException("this method is not supported by default implementation of print-job-command");
    }
    
    public InputStream getDataStream() throws Exception {
    	throw new OperationNotSupportedException("this method is not supported by default implementation of print-job-command");
    }

    @Override
    public synchronized boolean isStopped() {
    	return isStopped;
    }

    public synchronized void setStopped(boolean aIsStopped) {
    	isStopped = aIsStopped;
    }
    
}
