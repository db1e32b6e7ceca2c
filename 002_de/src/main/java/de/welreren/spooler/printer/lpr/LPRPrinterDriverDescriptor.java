package de.welreren.spooler.printer.lpr;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

/**
 * Descriptor for LPR printer drivers.
 */
public class LPRPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	/**
	 * The {@code LPRBeanInfo} provides detailed information for this bean,
	 * e.g. the bind types of properties.
	 */
	private class LPRBeanInfo extends SimpleBeanInfo implements Serializable {

		/**
		 * Serialization
		 */
		private static final long serialVersionUID = 0L;

		/**
		 * Host name used to send jobs to the printer device.
		 */
		private static final String HOST_NAME = "hostName";

		/**
		 * The display key equals the property name, and the description key appends "Description",
		 * giving "hostNameDescription".
		 */
		private static final String HOST_NAME_DISPLAY_KEY = HOST_NAME;

		private static final String HOST_NAME_DISPLAY = "!Host name";

		private static final String HOST_NAME_DESCRIPTION_KEY = HOST_NAME
				+ "Description";

		private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the physical printing device.";

		/**
		 * Communication port used to send data to the printing device.
		 */
		private static final String PORT = "port";

		private static final String PORT_DISPLAY_KEY = PORT;

		private static final String PORT_DISPLAY = "!Port";

		private static final String PORT_DESCRIPTION_KEY = PORT + "Description";

		private static final String PORT_DESCRIPTION = "!Communication port for data transfer of the physical printing device. The default port is '515'.";

		/**
		 * Queue name used for printing
		 */
		private static final String QUEUE = "queue";

		/**
		 * The queue is listed under "queueName" in the bundle while the bean property stays
		 * "queue". The description key is therefore "queueNameDescription".
		 */
		private static final String QUEUE_DISPLAY_KEY = "queueName";

		private static final String QUEUE_DISPLAY = "!Queue name";

		private static final String QUEUE_DESCRIPTION_KEY = QUEUE_DISPLAY_KEY
				+ "Description";

		private static final String QUEUE_DESCRIPTION = "!Name of the default printer queue. Default name is 'LPT1'.";

		/**
		 * PJL compatibility
		 */

		private static final String PJL_COMPATIBLE = "pjlCompatible";

		/**
		 * The display key equals the property name, so the bundle entries are "pjlCompatible" and
		 * "pjlCompatibleDescription".
		 */
		private static final String PJL_COMPATIBLE_DISPLAY_KEY = PJL_COMPATIBLE;

		private static final String PJL_COMPATIBLE_DISPLAY = "!PJL compatible";

		private static final String PJL_COMPATIBLE_DESCRIPTION_KEY = PJL_COMPATIBLE
				+ "Description";

		private static final String PJL_COMPATIBLE_DESCRIPTION = "!Defines whether the printer is able to understand PJL commands.";

		/**
		 * Data file first
		 */
		private static final String DATA_FILE_FIRST = "dataFileFirst";

		/**
		 * The bundle key "sendDataFileFirst" differs from the property name "dataFileFirst". The
		 * description key is derived from the bundle key.
		 */
		private static final String DATA_FILE_FIRST_DISPLAY_KEY = "sendDataFileFirst";

		private static final String DATA_FILE_FIRST_DISPLAY = "!Send data file first";

		private static final String DATA_FILE_FIRST_DESCRIPTION_KEY = DATA_FILE_FIRST_DISPLAY_KEY
				+ "Description";

		private static final String DATA_FILE_FIRST_DESCRIPTION = "!Defines whether the data file is beeing sent before or after the control file. If this option is switched on, the data file will be sent before the cotrol file.";

		
		/**
		 * Standard ports only
		 */
		private static final String STANDARD_PORTS_ONLY = "standardPortsOnly";

		/**
		 * The bundle key "useStandardPortsOnly" differs from the property name. The description
		 * key is "useStandardPortsOnlyDescription".
		 */
		private static final String STANDARD_PORTS_ONLY_DISPLAY_KEY = "useStandardPortsOnly";

		private static final String STANDARD_PORTS_ONLY_DISPLAY = "!Use standard ports only";

		private static final String STANDARD_PORTS_ONLY_DESCRIPTION_KEY = STANDARD_PORTS_ONLY_DISPLAY_KEY
				+ "Description";

		private static final String STANDARD_PORTS_ONLY_DESCRIPTION = "!If this option is switched on, the driver will use the standard souce ports (721 to 731) to send data to the physical printing device. It means, the driver is not able to send more than ten documents at the same time. For high volume printing it is recommended to switch off this option enabling the driver to use more than ten ports at once.";

		/**
		 * Returns the property descriptions of the printer driver bean class
		 * 
		 * @return a list of property descriptions
		 */
		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			// Properties are described on the enclosing descriptor class.
			Class beanClass = LPRPrinterDriverDescriptor.class;
			// Every name passed below must match an accessor pair on this class. Any mismatch
			// raises IntrospectionException and aborts the whole array.
			try {

				PropertyDescriptor propHostName = new PropertyDescriptor(
						HOST_NAME, beanClass);
				propHostName.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY,
						HOST_NAME_DISPLAY));
				propHostName.setShortDescription(getResource(
						HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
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

				// The boolean property requires isPjlCompatible and setPjlCompatible to exist, or
				// introspection fails.
				PropertyDescriptor propPjlCompatible = new PropertyDescriptor(
						PJL_COMPATIBLE, beanClass);
				propPjlCompatible.setDisplayName(getResource(
						PJL_COMPATIBLE_DISPLAY_KEY, PJL_COMPATIBLE_DISPLAY));
				propPjlCompatible.setShortDescription(getResource(
						PJL_COMPATIBLE_DESCRIPTION_KEY,
						PJL_COMPATIBLE_DESCRIPTION));
				propPjlCompatible.setBound(true);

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

				// The array order sets the order in which tools list the properties. PJL
				// compatibility comes after the queue.
				PropertyDescriptor[] res = { propHostName, propPort, propQueue,
						propPjlCompatible, propDataFileFirst,
						propStandardPortsOnly };
				return res;
			} catch (IntrospectionException e) {
				// Introspection failures become an Error carrying only the exception text, because
				// they indicate a mismatch between these names and the accessors.
				throw new Error(e.toString());
			}
		}

	}

	/**
	 * Serialization
	 */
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
	 * indicator whether the printer is PJL compatible
	 */
	private boolean pjlCompatible;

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
	 * Returns a full description of the object.
	 * 
	 * @return the description
	 */
	@Override
	public String getFullDescription() {
		// Null fields are rendered as the text "null". For example, "LPR" with host "printer01",
		// port "515" and queue "LPT1" gives "LPR printer01:515 LPT1".
		return getShortDescription() + " " + getHostName() + ":" + getPort()
				+ " " + getQueue();
	}

	/**
	 * @return the dataFileFirst
	 */
	public boolean isDataFileFirst() {
		return dataFileFirst;
	}

	/**
	 * @param dataFileFirst
	 *            the dataFileFirst to set
	 */
	public void setDataFileFirst(boolean dataFileFirst) {
		this.dataFileFirst = dataFileFirst;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the pjlCompatible
	 */
	public boolean isPjlCompatible() {
		// This flag is exposed as a bean property through the BeanInfo. The descriptor itself does
		// not act on it.
		return pjlCompatible;
	}

	/**
	 * @param pjlCompatible
	 *            the pjlCompatible to set
	 */
	public void setPjlCompatible(boolean pjlCompatible) {
		this.pjlCompatible = pjlCompatible;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		// The port is stored as text and is not validated in this class.
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the queue
	 */
	public String getQueue() {
		return queue;
	}

	/**
	 * @param queue
	 *            the queue to set
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * @return the standardPortsOnly
	 */
	public boolean isStandardPortsOnly() {
		return standardPortsOnly;
	}

	/**
	 * @param standardPortsOnly
	 *            the standardPortsOnly to set
	 */
	public void setStandardPortsOnly(boolean standardPortsOnly) {
		this.standardPortsOnly = standardPortsOnly;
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
		// A new inner BeanInfo is created per call. Being non-static, it holds a reference to this
		// descriptor, so serializing it also serializes the descriptor.
		return new LPRBeanInfo();
	}

	/**
	 * Returns the name of the resource bundle for various descriptions.
	 * 
	 * @return resource bundle name
	 * @throws UnsupportedOperationException
	 *             if this method is not implemented
	 */
	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// This is a slash-separated bundle base name. The properties files must sit at this
		// classpath path and contain the display and description keys used by LPRBeanInfo.
		return "de/welreren/spooler/printer/lpr/lpr-printer-driver";
	}

}
