package de.welreren.spooler.ipp;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reference printer driver: copies the job's data stream
 * to a destination stream and reports the result.
 */
public class IPPPrinterDriverRef extends AbstractPrinterDriver implements PrinterDriverInt
{

	private String url;
	
	public IPPPrinterDriverRef(String aURL)
	{
		url = aURL;
	}

	@Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception
	{
		// destination is never assigned in this class, so doPrint always gets null and closing it
		// covers only that case.
		InputStream source = null;
		OutputStream destination = null;
		try
		{
			// get source stream
			try
			{
				source = aCommand.getDataStream();
			}
			catch( Exception ex )
			{
				// Failure to open the source ends the call before doPrint; the finally block still
				// closes the stream.
				onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "unable to open source stream: " + ex.getMessage());
				return;
			}
			
			// perform delivery
			DoPrintResult res = doPrint(source, destination, aCommand, aDriverFeedback);
			
			// on result ...
			onDoPrintResult(res, aCommand.getJobLocator(), aDriverFeedback);
		}
		finally
		{
			closeStream(source);
			closeStream(destination);
		}
	}
	
	/**
	 * Performs delivery to the destination address.
	 * @param aSource 
	 * @param aDestination 
     * @param aCommand 
     * @param aDriverFeedback 
	 * @return result of delivery operation
	 */
	protected DoPrintResult doPrint(
	        InputStream aSource, 
	        OutputStream aDestination, 
	        PrintJobCommand aCommand, 
	        PrinterDriverFeedbackHandlerInt aDriverFeedback)
	{
		// Exactly one of printed, aborted or delivery problem is set below, in that order of
		// priority.
		DoPrintResult res = new DoPrintResult();
		
		// transfer data
		try
		{
			copy(aSource, aDestination, aCommand);
		}
		catch( Exception ex )
		{
		    // delivery problem
			res.setDeliveryProblem(true);
			res.setMessage("unable to transfer data: " + ex.getMessage());
			log.warn("unable to transfer data: ", ex);
		}		
		
		// successfully delivered
		if( res.isDeliveryProblem() == false )
		{
			// transfer aborted by user
			if( aCommand.isStopped() )
			{
				res.setAborted(true);
			}
			
			// success
			else
			{
				res.setPrinted(true);
			}
		}
		
		return res;
	}
		
	/**
	 * Processes delivery result.
	 * @param aResult 
	 * @param aJobLocator 
	 * @param aDriverFeedback 
	 * @throws Exception 
	 */
	protected void onDoPrintResult(
	        DoPrintResult aResult, 
	        JobLocator aJobLocator, 
	        PrinterDriverFeedbackHandlerInt aDriverFeedback) 
	                throws Exception
	{
		// A result with no flag set throws, so every path through doPrint must set one.
		if( aResult == null )
		{
			throw new IllegalArgumentException("DoPrintResult object can't be NULL");
		}	
		
		if( aResult.isPrinted() == true )
		{
			onJobPrinted(aDriverFeedback, aJobLocator, "job printed");
		}
		else
		if( aResult.isAborted() == true )
		{
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted");
		}
		else
		if( aResult.isDeliveryProblem() == true )
		{
			onJobDeliveryProblem(aDriverFeedback, aJobLocator, aResult.getMessage());
		}
		else
		{
			throw new RuntimeException("unknow do-print result: " + aResult);
		}
	}	
}
