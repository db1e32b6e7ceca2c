/*
 * Base class for printer drivers. It gives them three kinds of help: stream copying that stops
 * once the runtime controller reports a stop, stream closing that ignores errors, and helpers that
 * report a job outcome to the feedback handler. Subclasses still implement print from
 * PrinterDriverInt, and they may override getTransferBufferSize to change the chunk size that copy
 * uses. Each on* helper adds the history message first and then sets the job status. If adding the
 * message throws, the status is never set.
 */
package com.lh.spooler.printer2;

import com.lh.spooler.JobLocator;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractPrinterDriver implements PrinterDriverInt {
    
    protected static final Logger log = Logger.getLogger("spooler.printer.driver");
    /**
     * Default copy chunk of 4096 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024*4;
    
    /**
     * Copying reads before checking the stop flag. A chunk that was read after a stop was
     * requested is therefore dropped, not written. A stop ends the loop normally with no
     * exception, so a truncated copy looks like a finished one. Neither stream is flushed or
     * closed here.
     */
    protected void copy(InputStream aInput,OutputStream aOut,RuntimeControllerInt aController) throws Exception {
        if (aController==null) throw new IllegalArgumentException("runtime-controller-int can't be NULL");
        byte[] buffer = new byte[getTransferBufferSize()];
        int n = 0;
        while (-1!=(n = aInput.read(buffer)) && !aController.isStopped()) {
            aOut.write(buffer,0,n);
        }
    }

    /**
     * The whole array is written in one call, and only if no stop was requested beforehand.
     */
    protected void copy(byte[] aData, OutputStream aOut,RuntimeControllerInt aController) throws Exception {
        if (aController==null) throw new IllegalArgumentException("runtime-controller-int can't be NULL");
        if (!aController.isStopped()) aOut.write(aData);
    }    
    
	protected int getTransferBufferSize() {
		return DEFAULT_BUFFER_SIZE;
	}
    
	/**
	 * Accepts null and swallows any exception from close.
	 */
	protected void closeStream(InputStream aStream) {
		if (aStream!=null) {
			try {
				aStream.close();
			}
			catch (Exception e) {}
		}
	}
    
	protected void closeStream(OutputStream aStream) {
		if (aStream!=null) {
			try {
				aStream.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void onJobDeliveryProblem(PrinterDriverFeedbackHandlerInt aDriverFeedback, JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.addJobHistoryMessage(aJobLocator,aMessage);
		aDriverFeedback.setJobDeliveryProblem(aJobLocator);
	}
	
	protected void onJobFailed(PrinterDriverFeedbackHandlerInt aDriverFeedback, JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.addJobHistoryMessage(aJobLocator,aMessage);
		aDriverFeedback.setJobFailed(aJobLocator);
	}
	
	protected void onJobAborted(PrinterDriverFeedbackHandlerInt aDriverFeedback, JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.addJobHistoryMessage(aJobLocator,aMessage);
		aDriverFeedback.setJobAborted(aJobLocator);
	}
	
	protected void onJobPrinted(PrinterDriverFeedbackHandlerInt aDriverFeedback, JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.addJobHistoryMessage(aJobLocator,aMessage);
		aDriverFeedback.setJobPrinted(aJobLocator);
	}	
	
}
