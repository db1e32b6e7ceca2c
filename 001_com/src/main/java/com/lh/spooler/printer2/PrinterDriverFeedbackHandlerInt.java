package com.lh.spooler.printer2;

import com.lh.spooler.JobLocator;

/**
 * this interface is an abstraction for backward communication from printer-driver to its
 * consumers (e.g. Printer).
 */
public interface PrinterDriverFeedbackHandlerInt {
    
	/**
	 * indicates that print-data are produced by a converter.
	 */
	public void setJobDataConverting(JobLocator aJobLocator) throws Exception;
	
    /**
     * indicates that print-data is processed by the concrete printer-driver.
     */
    public void setJobDataPrinting(JobLocator aJobLocator) throws Exception;
    
    /**
     * indicates that a print-data page is transfered to the printing device.
     */
	public void setPagePrinted(JobLocator aJobLocator,int aPageNumber) throws Exception;
	
    /**
     * indicates that a print-job is transfered to the printing device.
     */
    public void setJobPrinted(JobLocator aJobLocator) throws Exception;
	
    /**
     * indicates that a print-job is delivered successfully to the target:
     * - file
     * - a final printer (e.g. terminal printer)
     */
    public void setJobDelivered(JobLocator aJobLocator) throws Exception;
    
    /**
     * indicates that a print-job is aborted by an external process.
     */
	public void setJobAborted(JobLocator aJobLocator) throws Exception;
	
	/**
     * indicates that a print-job failed on the flight.
	 */
	public void setJobFailed(JobLocator aJobLocator) throws Exception;
	
    /**
     * indicates that a print-job is not deliverable to the target:
     * - file
     * - a final printer (e.g. terminal printer)
     */
    public void setJobDeliveryProblem(JobLocator aJobLocator) throws Exception;
    
    /**
     * sets a job's history message.
     */
    public void addJobHistoryMessage(JobLocator aJobLocator,String aMessage) throws Exception;
    
    /**
     * sets the total number of printed pages of the printer-driver.
     */
    public void setPrintedPages(JobLocator aJobLocator,int aPages) throws Exception;
    
    /**
     * sets the number of spooled sheets. 1 sheet = 2 pages
     */
    public void setPrintedSheets(JobLocator aJobLocator,int aSheets) throws Exception;

    /**
     * sets the display message that is shown by a special printer
     * */
    public void setDisplayMessage(String aMessage) throws Exception;
    
}
