/*
 * Sends a print file to a printer over a raw socket as one PJL job and follows the job through the
 * printer's status replies. sendData opens the connection, starts a PJLResponse bound to it, sends
 * the status-mode command, the job start, the file part and the job end, and then stays in
 * monitorConnection until the response is stopped or the job is canceled. The response hands each
 * reply to a registered processor, and that processor calls one of the on* methods here. A job
 * end, a cancel or a timeout then reports the job as printed, canceled or possibly printed. The
 * response field is shared by these paths and is set to null once it is stopped.
 */
package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.command.PJLCommandInt;
import com.lh.spooler.printer.command.PJLCommandProcessorInt;
import com.lh.spooler.printer.command.PJLErrorCommand;
import com.lh.spooler.printer.command.PJLIOErrorCommand;
import com.lh.spooler.printer.command.PJLUStatusDeviceCommand;
import com.lh.spooler.printer.command.PJLUStatusJobCommand;
import com.lh.spooler.printer.command.PJLUStatusPageCommand;
import com.lh.spooler.printer.command.TimeoutCommand;
import com.lh.spooler.printer.command.UnknownPJLCommand;
import com.lh.spooler.printer.exception.DeliveryProblemException;
import com.lh.spooler.printer.exception.PrintCanceledException;

import de.welreren.util.PFCopyUtils;
import de.welreren.util.RuntimeController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.CopyUtils;

/**
 * This printer receives responses from the printer about job status changes on printer side.
 * Please see Printer Job Language technical reference manuals for further details.
 */
public class RAWPrinterPJLResponse extends RAWPrinterPJL {
	
	// Monitor connection: send ping to printer every 3 secs.
	private static final int MONITOR_CONNECTION_PING = 3000;
	private static final String PING_COMMAND = "OMS_SPOOLER_PING";
	private PJLResponse response;
	/**
	 * On a response timeout, chooses between reporting the job as printed and reporting it as
	 * possibly printed.
	 */
	private boolean isPrintedAfterTimeout;
	private long timeout;
	private boolean isTimeoutEnabled;
	/**
	 * Set only once the whole file part has been copied to the socket, and reset in setUp. The
	 * error handling in sendData uses it to tell a lost delivery from a lost connection after
	 * delivery.
	 */
	private boolean isDelivered;

	public RAWPrinterPJLResponse(String hostName, int port) throws Exception {
		super(hostName, port);
		response = null;
		isPrintedAfterTimeout = false;
		timeout = PJLResponse.DEFAULT_TIMEOUT;
		isTimeoutEnabled = false;
	}
	
	public boolean isPrintedAfterTimeout() {
		return isPrintedAfterTimeout;
	}

	public void setPrintedAfterTimeout(boolean isPrinted) {
		isPrintedAfterTimeout = isPrinted;
	}
	
	public void cancel() {
	    super.cancel();
	    // Stopping the response also ends the monitorConnection loop, because isResponseStopped is
	    // true once response is null.
	    stopResponse();
	}
	
	protected void setUp(JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
		super.setUp(aJobLocator, aFromPage, aToPage);
		isDelivered = false;
	}

	protected void sendData(File aFile, JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
		
	    SocketConnection connection = new SocketConnection(getHostName(), getPort());
		FileInputStream input = null;
		
		try {
			
			connection.open();
			OutputStream output = connection.getOutput();
			
			// Create PJL Response Thread
			RuntimeController rc = getRuntimeController();
			// The response reader is started before the status-mode command is written, so it is
			// already listening when the printer begins to reply.
			startResponse(aJobLocator, connection);
			
			// Set printer into status update mode
			PFCopyUtils.copy(getEnableStatusCommandString(), output, rc);
			
			// Start PJL Job
			AbstractPrinter.RequestedPart rp = getRequestedPart(aFile, aFromPage, aToPage, rc);
			// Reads only the requested page range as prepared by getRequestedPart; the stream is
			// closed in the finally block.
			input = new FileInputStream(rp.getFile());
			// The same string form of the locator is passed to both the job start and the job end
			// command.
			String jobStart = getJobStartCommandString(rp.getPageFrom(), rp.getPageTo(), String.valueOf(aJobLocator));
			PFCopyUtils.copy(jobStart, output, rc);
			
			// Send Data
			if(log.isDebugEnabled())
				log.debug("Start sending file");
			
			PFCopyUtils.copy(input, output, rc);
			// File sent
			isDelivered = true;
			
			if(log.isDebugEnabled())
				log.debug("finished sending file");
			
			// End PJL Job
			PFCopyUtils.copy(getJobEndCommandString(String.valueOf(aJobLocator)), output, rc);
			
			// The timer starts only after the job end has been sent, so the time taken to transfer
			// the data does not count toward the timeout.
			if(isTimeoutEnabled()) {
				startResponseTimer();
				if(log.isDebugEnabled())
					log.debug("Timer started");
			}
			
			// Monitor connection. Send a ping command and force printer to reply to a string
			monitorConnection(output, rc);				
			
			// Disable printer status mode
			CopyUtils.copy(getDisableStatusCommandString(), output);
			// A cancel that happens during monitoring ends in PrintCanceledException, even though
			// the stream copies finished normally.
			if(rc.isCanceled()) throw new PrintCanceledException();
			
		} catch(PrintCanceledException e) {
			// Rethrown unchanged so that the catch blocks below cannot turn a cancel into a
			// delivery problem or a possibly-printed report.
			throw e;
		} catch(IOException e) {
			// Failures are sorted in order: canceled gives PrintCanceledException, delivered gives
			// onPossiblyPrinted without an exception, otherwise DeliveryProblemException.
			if(getRuntimeController().isCanceled()) throw new PrintCanceledException(e);
			else if(isDelivered) onPossiblyPrinted(aJobLocator,  "Connection has been lost. File was delivered successfully", e);
			else throw new DeliveryProblemException("Connection has been lost. File coudn't be delivered to the printer", e);
		} catch(Exception e) {
			if(getRuntimeController().isCanceled()) throw new PrintCanceledException(e);
			else if(isDelivered) onPossiblyPrinted(aJobLocator,  "File was delivered successfully", e);
			else throw new DeliveryProblemException("File coudn't be delivered to the printer", e);
		} finally {
			// The response is stopped before the socket closes, so it does not keep using a
			// connection that is being torn down.
			stopResponse();
			connection.close();
			if (input != null) input.close();
		}
	}
	
	protected void startResponse(JobLocator aJobLocator, SocketConnection aConnection) {
		
		response = new PJLResponse(aJobLocator, aConnection);
		// Each processor is keyed by a command name and casts the command to the type that its on*
		// handler expects.
		response.addCommandProcessor(PJLUStatusJobCommand.COMMAND, new PJLCommandProcessorInt() {
			public void process(PJLCommandInt aPJLCommand) {
				onPJLUStatusJobCommand((PJLUStatusJobCommand) aPJLCommand);
			}
		});

		response.addCommandProcessor(PJLUStatusPageCommand.COMMAND, new PJLCommandProcessorInt() {
			public void process(PJLCommandInt aPJLCommand) {
				onPJLUStatusPageCommand((PJLUStatusPageCommand) aPJLCommand);
			}
		});

		response.addCommandProcessor(PJLUStatusDeviceCommand.COMMAND,	new PJLCommandProcessorInt() {
			public void process(PJLCommandInt aPJLCommand) {
				onPJLUStatusDeviceCommand((PJLUStatusDeviceCommand) aPJLCommand);
			}
		});
		
		response.addCommandProcessor("PJLErrorCommand", new PJLCommandProcessorInt() {
			public void process(PJLCommandInt aPJLCommand) {
				onErrorCommand((PJLErrorCommand) aPJLCommand);
			}
		});
		
		response.addCommandProcessor("PJLIOErrorCommand", new PJLCommandProcessorInt() {
			public void process(PJLCommandInt aPJLCommand) {
				onIOErrorCommand((PJLIOErrorCommand) aPJLCommand);
			}
		});
		
		response.addCommandProcessor("UnknowPJLCommand", new PJLCommandProcessorInt() {
					public void process(PJLCommandInt aPJLCommand) {
						onUnknownCommand((UnknownPJLCommand) aPJLCommand);
					}
				});
		
		response.addCommandProcessor("timeout", new PJLCommandProcessorInt() {
					public void process(PJLCommandInt aPJLCommand) {
						onTimeoutCommand((TimeoutCommand) aPJLCommand);
					}
				});
		
		// The configured timeout is handed over before start; the countdown begins only when
		// startResponseTimer is called.
		response.setTimeout(getTimeout());
		response.start();
	}

	protected void startResponseTimer() {
		if(response != null)
			response.startTimer();
	}
	
	
	/**
	 * Clearing the field makes isResponseStopped return true, and a repeated call does nothing.
	 */
	protected void stopResponse() {
		if(response != null) {
			response.stop();
			response = null;
		}
	}
	
	private void joinResponse() {
		if(response != null) {
			try {
				response.join();
			}catch(Exception e) {
				log.error("Unable to join response thread", e);
			}
		}
	}
	
	private boolean isResponseStopped() {
		// A missing response counts as stopped, so monitorConnection exits once stopResponse has
		// run.
		return response == null ? true : response.isStopped();
	}

	public void onPJLUStatusJobCommand(PJLUStatusJobCommand aCommand) {
		// On job end, the response is stopped first so the monitor loop ends, and then the job is
		// reported with the page count from the command.
		if(aCommand.isEnd()) {
			stopResponse();
			onPrinted(aCommand.getJobLocator(), aCommand.getPages());
		} else if(aCommand.isCanceled()) {
			cancel(aCommand.getJobLocator());
		}
	}
	
	public void onPJLUStatusPageCommand(PJLUStatusPageCommand aCommand) {
		// The page counter that is raised here is what onTimeoutCommand reports as printed pages.
		increasePrintedPagesCounter();
		firePagePrinted(aCommand.getJobLocator(), aCommand.getPageNumber());
	}
	
	public void onPJLUStatusDeviceCommand(PJLUStatusDeviceCommand aCommand) {
		String displayMessage = aCommand.getDisplayMessage();
		if(displayMessage != null)
			fireDisplayMessageChanged(getHostName(), displayMessage);
	}
	
	public void onErrorCommand(PJLErrorCommand aCommand) {
		log.error(aCommand.getErrorMessage(), aCommand.getException());		
	}
	
	public void onIOErrorCommand(PJLIOErrorCommand aCommand) {
		log.error(aCommand.getErrorMessage(), aCommand.getException());
		// After an I/O error on the response, the job may still have reached the printer, so it is
		// reported as possibly printed rather than as failed.
		onPossiblyPrinted(aCommand.getJobLocator(), aCommand.getErrorMessage());
	}
	
	public void onUnknownCommand(UnknownPJLCommand aCommand) {
		log.error("Unknown command " + aCommand.getCommand() + ", command string as followed: " + aCommand.getCommandString());
	}
	
	public void onTimeoutCommand(TimeoutCommand aCommand) {
		// For example, if page status messages arrived before the timeout and
		// isPrintedAfterTimeout is set, the job is reported as printed with the count gathered by
		// onPJLUStatusPageCommand.
		if(isPrintedAfterTimeout()) {
			JobLocator jl = aCommand.getJobLocator();
			onPrinted(jl, getPrintedPages());
		} else
			onPossiblyPrinted(aCommand.getJobLocator(), "timeout while waiting for response");
	}
	
	/**
	 * Command that enables printer status updates.
	 */
	protected String getEnableStatusCommandString() {
		throw new RuntimeException("this method should never be called");
	}

	protected String getDisableStatusCommandString() {
		throw new RuntimeException("this method should never be called");
	}
	
	/**
	 * Command sent periodically to make the printer answer.
	 */
	private String getPJLPingCommandString() {
		throw new RuntimeException("this method should never be called");
	}
	
	
	public long getTimeout() {
		return timeout;
	}
	
	public void setTimeout(long aTimeout) {
		this.timeout = aTimeout;
	}
	
	public boolean isTimeoutEnabled() {
		return isTimeoutEnabled;
	}
	
	public void setTimeoutEnabled(boolean aValue) {
		isTimeoutEnabled = aValue;
	}
	
	private void monitorConnection(OutputStream aOutput, RuntimeController aController) throws Exception {
		// Send a ping command which causes the printer to answer, until the response thread stops.
		String ping = getPJLPingCommandString();
		// Runs until the job is canceled or the response stops, sending the ping command and then
		// sleeping for MONITOR_CONNECTION_PING milliseconds.
		while(!aController.isCanceled() && !isResponseStopped()) {
			try {
				PFCopyUtils.copy(ping, aOutput, aController);
				Thread.sleep(MONITOR_CONNECTION_PING);
			} catch(IOException e) {
				// An IOException leaves the loop so that sendData can sort it by cancel state and
				// delivery state; any other exception, including an interrupted sleep, is ignored
				// and the loop goes on.
				throw e;
			} catch(Exception e) {
				// don't care: wait for the printer
			}
		}
	}		
}
