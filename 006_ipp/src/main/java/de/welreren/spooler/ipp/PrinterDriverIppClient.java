/*
 * A deprecated driver that adds nothing to SpoolerAdapterDriver except a log line after
 * construction, so configuration, the single-use print call and closing all come from the
 * inherited code.
 */
package de.welreren.spooler.ipp;

import com.lh.spooler.printer2.PrinterDriverInt;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * driver to use IppClient for printing<br>
 * 
 * @deprecated 
 */
@Deprecated
public class PrinterDriverIppClient extends SpoolerAdapterDriver implements PrinterDriverInt {
	private static Logger LOGGER = LoggerFactory.getLogger(PrinterDriverIppClient.class);

	public PrinterDriverIppClient(URI printerUri, Map<String, String> vars) throws Exception {
		super(printerUri, vars);
		LOGGER.info("PrinterDriverIppClient(URI printerUri, Map<String, String> vars) done");
	}
}
