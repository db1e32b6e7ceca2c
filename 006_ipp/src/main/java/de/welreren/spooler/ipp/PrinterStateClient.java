/*
 * Wraps one IppClient, built in the constructor from an IppConfig or from a spooler variable map
 * converted by SpoolerAdapterDriver.createIppConfig, and reuses it for getPrinterState and
 * getPrinterAttributes until close is called. getPrinterState requests IppPrinter.ATTRIBUTE_NAMES,
 * loads the answer into a fresh IppPrinter and formats a three-element display array.
 * getPrinterAttributes returns the whole printer attribute group as text. The static getQueues
 * works with its own client and a default config to list the printer URIs a server reports, and
 * main prints the attributes of a local test queue.
 */
package de.welreren.spooler.ipp;

import de.welreren.spooler.ipp.core.IppAttribute;
import de.welreren.spooler.ipp.core.IppAttributesGroup;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppPrinter;
import de.welreren.spooler.ipp.core.IppPrinterAttributeName;
import de.welreren.spooler.ipp.core.IppPrinterState;
import de.welreren.spooler.ipp.core.IppRequest;
import de.welreren.spooler.ipp.core.IppResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * client to query printer state<br>
 * TODO: use PRINTER_STATE_CHANGE_TIME to reduce ipp queries<br>
 * 
 */
public class PrinterStateClient {
	private static Logger LOGGER = LoggerFactory.getLogger(PrinterStateClient.class);

	private IppClient ippClient = null;

	/**
	 * ctor, inits helper attributes
	 * 
	 * @param printerUri
	 * @param spoolerMap
	 * @throws Exception
	 *             
	 */
	public PrinterStateClient(URI printerUri, Map<String, String> spoolerMap) throws Exception {
		// The map needs configDir, printerID and logDir; a missing or unreadable config file falls
		// back to a default IppConfig instead of failing.
		this(printerUri, SpoolerAdapterDriver.createIppConfig(spoolerMap));
	}

	/**
	 * ctor, inits helper attributes
	 * 
	 * @param printerUri
	 * @param ippConfig
	 * @throws Exception
	 *             
	 */
	public PrinterStateClient(URI printerUri, IppConfig ippConfig) throws Exception {
		ippClient = IppClient.createIppClient(printerUri, ippConfig);
	}

	/**
	 * 
	 * @throws IOException
	 *             
	 */
	public void close() throws IOException {
		// Releases the single client shared by both query methods, so call it only after the last
		// query.
		ippClient.close();
	}

	/**
	 * 
	 * can be used for interactive demo or "auto-discovery"<br>
	 * 
	 * @param host
	 * @param port
	 * @param path
	 * @return String array (values of PRINTER_URI_SUPPORTED)
	 * @throws Exception
	 *             
	 */
	public static String[] getQueues(String host, int port, String path) throws Exception {
		// TODO: check if not reachable & skip?
		URI queueUri = new URI("ipp", null, host, port, path, null, null);
		System.out.println(String.format("queues @ %s", queueUri));

		// A default IppConfig is used, so discovery reads no per-printer config file.
		IppClient ippClient = IppClient.createIppClient(queueUri, new IppConfig());
		// The empty array only fixes the element type for toArray, which allocates a new array
		// when the list is not empty.
		String[] queues = new String[0];
		IppResponse ippResponse = ippClient.getPrinterAttributesOperation(IppPrinterAttributeName.PRINTER_URI_SUPPORTED);

		IppAttributesGroup attributesGroup = ippResponse.getPrinterAttributesGroup();

		// A non-ok status and a response without a printer attributes group both end in an
		// exception whose message is the response text.
		if (ippResponse.isSuccessfulOk() && attributesGroup != null) {
			List<String> uris = attributesGroup.findStringListValue(IppPrinterAttributeName.PRINTER_URI_SUPPORTED);
			queues = uris.toArray(queues);
		} else {
			throw new RuntimeException(ippResponse.toString());
		}

		return queues;
	}

	/**
	 * 
	 * @param args
	 * @throws Exception
	 *             
	 */
	public static void main(String[] args) throws Exception {
		URI printerUri = new URI("ipp://localhost:8632/printers/colorlaser");

		Map<String, String> configMap = new HashMap<String, String>();
		configMap.put("configDir", "config");
		configMap.put("printerID", "printerID");
		configMap.put("logDir", "log");

		PrinterStateClient printerStateClient = new PrinterStateClient(printerUri, configMap);

		String attributes = printerStateClient.getPrinterAttributes();
		System.out.println(attributes);
	}

	/**
	 * TODO: rename to getDisplayValue (?)<br>
	 * 
	 * @return String array [status, problem-description, window title]
	 * @throws Exception
	 *             
	 */
	public String[] getPrinterState() throws Exception {
		// Index 0 holds the state and reason lines, 1 the problem text, 2 a window title that is
		// always empty.
		String[] state = new String[3];
		IppResponse ippResponse = null;

		try {
			ippResponse = ippClient.getPrinterAttributesOperation(IppPrinter.ATTRIBUTE_NAMES);
		} catch (Exception e) {
			LOGGER.error("getPrinterAttributesOperation() failed", e);
			// Any failure of the request is rethrown as an IOException naming the printer URI,
			// with the original as cause.
			throw new IOException("failed to get printerstate: " + ippClient.getPrinterUri(), e);
		}

		// A new IppPrinter for each call, so no attributes carry over from earlier queries.
		IppPrinter ippPrinter = new IppPrinter();

		if (ippResponse.isSuccessfulOk()) {
			ippPrinter.updateAttributes(ippResponse);

			IppPrinterState printerState = ippPrinter.getIppPrinterState();
			String stateMessage = ippPrinter.getPrinterStateMessage();
			String detailedStatusMessage = ippPrinter.getPrinterDetailedStatusMessage();
			String windowTitle = "";

			StringBuffer statusWindowLeft = new StringBuffer();
			// The first line is the enum name in lower case followed by the numeric state in
			// parentheses.
			statusWindowLeft.append(String.format("Status: %s (%d)\n", printerState.name().toLowerCase(),
					ippPrinter.getPrinterState()));
			statusWindowLeft.append(String.format("Statushinweis: %s", ippPrinter.getPrinterStateReason()));

			StringBuffer hinweisWindowRight = new StringBuffer();
			if (stateMessage != null && stateMessage.length() > 0) {
				hinweisWindowRight.append(stateMessage);
			}
			if (detailedStatusMessage != null) {
				// The newline is added only when both messages exist: state message "Paper low"
				// with no detailed message gives "Paper low", and both null give an empty string,
				// not null. An empty state message is skipped, but an empty detailed message is
				// still appended.
				if (stateMessage != null && stateMessage.length() > 0) {
					hinweisWindowRight.append("\n");
				}
				hinweisWindowRight.append(detailedStatusMessage);
			}

			state[0] = statusWindowLeft.toString();
			state[1] = hinweisWindowRight.toString();
			state[2] = windowTitle;
		} else {
			throw new IOException("ipp request failed: " + ippResponse);
		}

		return state;
	}

	/**
	 * 
	 * @return attributes of the printer attributes group, or the printed response on failure
	 * @throws Exception
	 *             
	 */
	public String getPrinterAttributes() throws Exception {
		StringBuffer info = new StringBuffer();

		// No attribute names are passed, so the printer decides which attributes to return.
		IppResponse ippResponse = ippClient.getPrinterAttributesOperation();

		if (ippResponse.isSuccessfulOk()) {
			for (IppAttribute attribute : ippResponse.getPrinterAttributesGroup()
					.getAttributes()) {
				// Attributes with a null value are left out; each kept attribute becomes one line.
				if (attribute.getValue() != null) {
					info.append(attribute.toString() + "\n");
				}
			}
		} else {
			// For a non-ok status nothing is thrown; the full response is printed into memory and
			// decoded with the request charset, so callers get the error dump as the result.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ippResponse.print(new PrintStream(baos));
			info.append(baos.toString(IppRequest.CHARSET));
			baos.close();
		}

		return info.toString();
	}
}
