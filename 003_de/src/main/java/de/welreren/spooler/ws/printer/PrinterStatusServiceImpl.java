/*
 * Forwards SNMP status queries for a host to the spooler's printer status daemon, fetched from the
 * factory on every call. setFactory must be called first. Any Throwable is wrapped in
 * PrinterStatusServiceException with its message and cause.
 */
package de.welreren.spooler.ws.printer;

import com.lh.printerstatus.PrtStatus;

import de.welreren.spooler.SpoolerFactory;

import org.apache.log4j.Logger;

public class PrinterStatusServiceImpl implements PrinterStatusService {

	/**
	 * Logs under the same logger name as PrinterServiceImpl.
	 */
	private static final Logger log = Logger.getLogger("spooler.ws.printer-service");

	private SpoolerFactory factory;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

	@Override
	public PrtStatus getPrinterStatusSNMP(String aHost) throws PrinterStatusServiceException {
		try {
			return factory.getSpooler().getPrinterStatusDaemon().getPrinterStatusSNMP(aHost);
		} catch (Throwable t) {
			throw new PrinterStatusServiceException(t.getMessage(), t);
		}
	}

}
