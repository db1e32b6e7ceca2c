/*
 * Builds HTTP pull transfer drivers, one per job-data item. create wires a new driver with the
 * session ID, the runtime injected through setSessionRuntime, and the job data. If any of that
 * setup throws an exception, an ErrorJobDataTransferDriver holding it is returned instead, so
 * callers get a driver rather than an exception.
 */
package de.welreren.spooler.ws.input.data.pull;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.InputSessionRuntime;
import de.welreren.spooler.ws.input.JobData;
import de.welreren.spooler.ws.input.data.AbstractJobDataTransferDriver;
import de.welreren.spooler.ws.input.data.ErrorJobDataTransferDriver;
import de.welreren.spooler.ws.input.data.TransferJobDataDriver;
import de.welreren.spooler.ws.input.data.TransferJobDataDriverFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * factory to create a pull transfer driver
 */
public class PullTransferJobDataDriverFactory implements TransferJobDataDriverFactory {

	private static Log log = LogFactory.getLog("spooler.ws.input.pull-transfer-factory");

	private InputSessionRuntime sessionRuntime;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public String getDriver() {
		return "HTTP";
	}

	public TransferJobDataDriver create(InputSession aSession, JobData aData) {
		AbstractJobDataTransferDriver driver;
		try {
			driver = new PullJobDataTransferDriver();
			driver.setSessionID(aSession.getID());
			// The runtime is whatever setSessionRuntime stored, so that setter must run before the
			// first create.
			driver.setRuntime(sessionRuntime);
			driver.setJobData(aData);
		} catch (Exception e) {
			driver = new ErrorJobDataTransferDriver(e);
		}
		return driver;
	}

	public void setSessionRuntime(InputSessionRuntime aSessionRuntime) {
		this.sessionRuntime = aSessionRuntime;
	}

}
