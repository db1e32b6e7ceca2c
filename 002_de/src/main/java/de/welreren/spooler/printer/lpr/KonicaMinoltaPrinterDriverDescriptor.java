package de.welreren.spooler.printer.lpr;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

/**
 * Descriptor for Konica Minolta printer drivers.
 */
public class KonicaMinoltaPrinterDriverDescriptor extends
		AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0L;

	/**
	 * Name of the TCP/IP host
	 */
	private String hostName;

	/**
	 * Port the printer driver will use for final data transfer
	 */
	private String port;

	/**
	 * Name of the internal printer queue
	 */
	private String queue;

	/**
	 * Option, whether the data file or the control file will be sent first.
	 */
	private boolean dataFileFirst;

	/**
	 * Option, whether the driver uses the standard source ports only. If this
	 * option is switched on, the driver will use free ports in the range from
	 * 721 to 731. It means, the number of concurrent printer clients / jobs is
	 * limited to ten. If this option is switched off, the driver may use more
	 * ports for data transfer enabling it to handle a larger number of jobs at
	 * the same time.
	 */
	private boolean standardPortsOnly;

	/**
	 * Timeout enabled.
	 * 
	 * Defines whether the driver should wait for a MIB feedback. If this option
	 * is switched off, the driver might wait forever while the physical
	 * printing device doesn't respond to MIB requests.
	 */
	private boolean timeoutEnabled;

	/**
	 * Timeout.
	 * 
	 * Time in milliseconds the driver should wait for a MIB feedback from the
	 * physical printing device.
	 */
	private String timeout;

	/**
	 * Provides a full description of the descriptor.
	 */
	@Override
	public String getFullDescription() {
		// Null fields are rendered as the text "null" by string concatenation. For example, short
		// description "KM", host "printer01", port "515" and queue "LPT1" give "KM printer01:515
		// LPT1".
		return getShortDescription() + " " + getHostName() + ":" + getPort()
				+ " " + getQueue();
	}

	/**
	 * The boolean accessor pairs below must keep their is/set naming. The BeanInfo builds a
	 * PropertyDescriptor for each property name and fails if the accessor is missing.
	 */
	public boolean isDataFileFirst() {
		return dataFileFirst;
	}

	public void setDataFileFirst(boolean aDataFileFirst) {
		dataFileFirst = aDataFileFirst;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String aHostName) {
		hostName = aHostName;
	}

	/**
	 * The port is kept as text and is not parsed or range-checked in this class.
	 */
	public String getPort() {
		return port;
	}

	public void setPort(String aPort) {
		port = aPort;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String aQueue) {
		queue = aQueue;
	}

	public boolean isStandardPortsOnly() {
		return standardPortsOnly;
	}

	public void setStandardPortsOnly(boolean aStandardPortsOnly) {
		standardPortsOnly = aStandardPortsOnly;
	}

	/**
	 * 
	 * @return the timeout
	 */
	public String getTimeout() {
		return timeout;
	}

	/**
	 * 
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	/**
	 * 
	 * @return the timeoutEnabled
	 */
	public boolean isTimeoutEnabled() {
		return timeoutEnabled;
	}

	/**
	 * 
	 * @param timeoutEnabled
	 *            the timeoutEnabled to set
	 */
	public void setTimeoutEnabled(boolean timeoutEnabled) {
		this.timeoutEnabled = timeoutEnabled;
	}

	/*
	 * ---------------------------------------------------------------------
	 * PROTECTED ROUTINES
	 * ---------------------------------------------------------------------
	 */

	/**
	 * Returns the BeanInfo for meta information of the object.
	 * 
	 * @return BeanInfo an instance of a {@link SimpleBeanInfo}.
	 */
	@Override
	public SimpleBeanInfo getBeanInfo() {
		// A new BeanInfo is returned on every call. It is a non-static inner class, so it holds a
		// reference to this descriptor.
		return new KonicaMinoltaBeanInfo();
	}

	/**
	 * Returns the name of the resource bundle for various descriptions.
	 */
	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// This is a slash-separated bundle base name, so it must match the path of the properties
		// files on the classpath. The keys used in the BeanInfo are looked up in this bundle.
		return "de/welreren/spooler/printer/lpr/km-printer-driver";
	}

	/*
	 * ---------------------------------------------------------------------
	 * PRIVATE CLASS DEFINITION
	 * ---------------------------------------------------------------------
	 */

	/**
	 * The {@code KonicaMinoltaBeanInfo} provides detailed information for this
	 * bean, e.g. the bind types of properties.
	 */
	private class KonicaMinoltaBeanInfo extends SimpleBeanInfo implements
			Serializable {

		/**
		 * Serialization
		 */
		private static final long serialVersionUID = 0L;

		/**
		 * Host name.
		 */
		private static final String HOST_NAME = "hostName";
		/**
		 * Display keys are resource bundle keys, not property names. They may differ from the
		 * property name, so renaming either one must be done in its own place.
		 */
		private static final String HOST_NAME_DISPLAY_KEY = HOST_NAME;
		private static final String HOST_NAME_DISPLAY = "!Host name";
		private static final String HOST_NAME_DESCRIPTION_KEY = HOST_NAME
				+ "Description";
		private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the physical printing device.";

		/**
		 * Port.
		 */
		private static final String PORT = "port";
		private static final String PORT_DISPLAY_KEY = PORT;
		private static final String PORT_DISPLAY = "!Port";
		private static final String PORT_DESCRIPTION_KEY = PORT + "Description";
		private static final String PORT_DESCRIPTION = "!Communication port for data transfer of the physical printing device. The default port is '515'.";

		/**
		 * Queue name.
		 */
		private static final String QUEUE = "queue";
		/**
		 * The queue uses "queueName" as its bundle key while the bean property stays "queue". Its
		 * description key is derived from this key, giving "queueNameDescription".
		 */
		private static final String QUEUE_DISPLAY_KEY = "queueName";
		private static final String QUEUE_DISPLAY = "!Queue name";
		private static final String QUEUE_DESCRIPTION_KEY = QUEUE_DISPLAY_KEY
				+ "Description";
		private static final String QUEUE_DESCRIPTION = "!Name of the default printer queue. Default name is 'LPT1'.";

		/**
		 * Data file first.
		 */
		private static final String DATA_FILE_FIRST = "dataFileFirst";
		/**
		 * The description key is derived from the display key, giving
		 * "sendDataFileFirstDescription", not from the property name.
		 */
		private static final String DATA_FILE_FIRST_DISPLAY_KEY = "sendDataFileFirst";
		private static final String DATA_FILE_FIRST_DISPLAY = "!Send data file first";
		private static final String DATA_FILE_FIRST_DESCRIPTION_KEY = DATA_FILE_FIRST_DISPLAY_KEY
				+ "Description";
		private static final String DATA_FILE_FIRST_DESCRIPTION = "!Defines whether the data file is beeing sent before or after the control file. If this option is switched on, the data file will be sent before the cotrol file.";

		/**
		 * Standard ports only.
		 */
		private static final String STANDARD_PORTS_ONLY = "standardPortsOnly";
		private static final String STANDARD_PORTS_ONLY_DISPLAY_KEY = "useStandardPortsOnly";
		private static final String STANDARD_PORTS_ONLY_DISPLAY = "!Use standard ports only";
		private static final String STANDARD_PORTS_ONLY_DESCRIPTION_KEY = STANDARD_PORTS_ONLY_DISPLAY_KEY
				+ "Description";
		private static final String STANDARD_PORTS_ONLY_DESCRIPTION = "!If this option is switched on, the driver will use the standard souce ports (721 to 731) to send data to the physical printing device. It means, the driver is not able to send more than ten documents at the same time. For high volume printing it is recommended to switch off this option enabling the driver to use more than ten ports at once.";

		/**
		 * Timeout enabled.
		 */
		private static final String TIMEOUT_ENABLED = "timeoutEnabled";
		private static final String TIMEOUT_ENABLED_DISPLAY_KEY = "timeoutEnabled";
		private static final String TIMEOUT_ENABLED_DISPLAY = "!Timeout enabled";
		private static final String TIMEOUT_ENABLED_DESCRIPTION_KEY = TIMEOUT_ENABLED_DISPLAY_KEY
				+ "Description";
		private static final String TIMEOUT_ENABLED_DESCRIPTION = "!Defines whether the driver should wait for a MIB feedback. If this option is switched off, the driver might wait forever while the physical printing device doesn't respond to MIB requests.";

		/**
		 * Timeout.
		 */
		private static final String TIMEOUT = "timeout";
		private static final String TIMEOUT_DISPLAY_KEY = TIMEOUT;
		private static final String TIMEOUT_DISPLAY = "!Timeout (in milliseconds)";
		/**
		 * This key is written out in full rather than derived from TIMEOUT_DISPLAY_KEY, so the
		 * bundle entry must use exactly this spelling.
		 */
		private static final String TIMEOUT_DESCRIPTION_KEY = "timoutDescription";
		private static final String TIMEOUT_DESCRIPTION = "!Time in milliseconds the driver should wait for a MIB feedback from the physical printing device.";

		/**
		 * Returns the property descriptions of the printer driver bean class
		 * 
		 * @return a list of property descriptions
		 */
		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			// Properties are described on the enclosing descriptor class.
			Class beanClass = KonicaMinoltaPrinterDriverDescriptor.class;
			// Each PropertyDescriptor needs the getter and setter for its name on beanClass. A
			// renamed or removed accessor raises IntrospectionException for the whole array.
			try {

				PropertyDescriptor propHostName = new PropertyDescriptor(
						HOST_NAME, beanClass);
				propHostName.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY,
						HOST_NAME_DISPLAY));
				propHostName.setShortDescription(getResource(
						HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
				// Marking a property as bound only sets descriptor metadata for bean tools. The
				// setters in this class assign the field directly.
				propHostName.setBound(true);

				PropertyDescriptor propPort = new PropertyDescriptor(PORT,
						beanClass);
				propPort.setDisplayName(getResource(PORT_DISPLAY_KEY,
						PORT_DISPLAY));
				propPort.setShortDescription(getResource(PORT_DESCRIPTION_KEY,
						PORT_DESCRIPTION));
				propPort.setBound(true);

				PropertyDescriptor propQueue = new PropertyDescriptor(QUEUE,
						beanClass);
				propQueue.setDisplayName(getResource(QUEUE_DISPLAY_KEY,
						QUEUE_DISPLAY));
				propQueue.setShortDescription(getResource(
						QUEUE_DESCRIPTION_KEY, QUEUE_DESCRIPTION));
				propQueue.setBound(true);

				PropertyDescriptor propDataFileFirst = new PropertyDescriptor(
						DATA_FILE_FIRST, beanClass);
				propDataFileFirst.setDisplayName(getResource(
						DATA_FILE_FIRST_DISPLAY_KEY, DATA_FILE_FIRST_DISPLAY));
				propDataFileFirst.setShortDescription(getResource(
						DATA_FILE_FIRST_DESCRIPTION_KEY,
						DATA_FILE_FIRST_DESCRIPTION));
				propDataFileFirst.setBound(true);

				PropertyDescriptor propStandardPortsOnly = new PropertyDescriptor(
						STANDARD_PORTS_ONLY, beanClass);
				propStandardPortsOnly.setDisplayName(getResource(
						STANDARD_PORTS_ONLY_DISPLAY_KEY,
						STANDARD_PORTS_ONLY_DISPLAY));
				propStandardPortsOnly.setShortDescription(getResource(
						STANDARD_PORTS_ONLY_DESCRIPTION_KEY,
						STANDARD_PORTS_ONLY_DESCRIPTION));
				propStandardPortsOnly.setBound(true);

				PropertyDescriptor propTimeoutEnabled = new PropertyDescriptor(
						TIMEOUT_ENABLED, beanClass);
				propTimeoutEnabled.setDisplayName(getResource(
						TIMEOUT_ENABLED_DISPLAY_KEY, TIMEOUT_ENABLED_DISPLAY));
				propTimeoutEnabled.setShortDescription(getResource(
						TIMEOUT_ENABLED_DESCRIPTION_KEY,
						TIMEOUT_ENABLED_DESCRIPTION));
				propTimeoutEnabled.setBound(true);

				PropertyDescriptor propTimeout = new PropertyDescriptor(
						TIMEOUT, beanClass);
				propTimeout.setDisplayName(getResource(TIMEOUT_DISPLAY_KEY,
						TIMEOUT_DISPLAY));
				propTimeout.setShortDescription(getResource(
						TIMEOUT_DESCRIPTION_KEY, TIMEOUT_DESCRIPTION));
				propTimeout.setBound(true);

				// The array order sets the order in which tools list the properties. The timeout
				// follows its enabling flag.
				PropertyDescriptor[] res = { propHostName, propPort, propQueue,
						propDataFileFirst, propStandardPortsOnly,
						propTimeoutEnabled, propTimeout };
				return res;
			} catch (IntrospectionException e) {
				// Introspection failures are turned into an Error, because a wrong property name
				// is a programming mistake rather than a runtime condition. Only the exception
				// text is kept, not the cause.
				throw new Error(e.toString());
			}
		}

	}

}
