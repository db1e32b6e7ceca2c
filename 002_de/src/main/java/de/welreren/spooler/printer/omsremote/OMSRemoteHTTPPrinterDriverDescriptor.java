package de.welreren.spooler.printer.omsremote;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class OMSRemoteHTTPPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {
	private static final long serialVersionUID = 0L;

	/**
	 * Values are stored unchecked; the port is text, so a non-numeric or out-of-range value passes
	 * straight through to getFullDescription.
	 */
	private String protocol, hostName, port;

	@Override
	public String getFullDescription() {
		return getShortDescription() + " " + 
		       getProtocol()+"://"+getHostName()+":"+getPort();
	}

	public String getProtocol() {
		return protocol == null ? "http" : protocol;
	}

	public void setProtocol(String aProtocol) {
		protocol = aProtocol;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String aHostName) {
		hostName = aHostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String aPort) {
		port = aPort;
	}

	@Override
	public SimpleBeanInfo getBeanInfo() {
		return new OMSRemoteBeanInfo();
	}

	private class OMSRemoteBeanInfo extends SimpleBeanInfo implements Serializable {
		private static final long serialVersionUID = 0L;

		private static final String PROTOCOL = "protocol";
		private static final String PROTOCOL_DISPLAY_KEY = PROTOCOL;
		private static final String PROTOCOL_DISPLAY = "!Protocol";
		/**
		 * Description keys are the property name plus "Description", e.g. "hostNameDescription";
		 * display keys are the bare property name.
		 */
		private static final String PROTOCOL_DESCRIPTION_KEY = PROTOCOL + "Description";
		private static final String PROTOCOL_DESCRIPTION = "!Communication protocol[http|https] of the remote oms-system. The default is: http";

		private static final String HOST_NAME = "hostName";
		private static final String HOST_NAME_DISPLAY_KEY = HOST_NAME;
		private static final String HOST_NAME_DISPLAY = "!Host name";
		private static final String HOST_NAME_DESCRIPTION_KEY = HOST_NAME + "Description";
		private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the remote oms-system.";

		private static final String PORT = "port";
		private static final String PORT_DISPLAY_KEY = PORT;
		private static final String PORT_DISPLAY = "!Port";
		private static final String PORT_DESCRIPTION_KEY = PORT + "Description";
		private static final String PORT_DESCRIPTION = "!Communication port of the remote oms-system. The default port is '62616'.";

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			// The descriptors resolve getters and setters on this class by bean naming, so each
			// name below must match an accessor pair such as getPort and setPort.
			Class beanClass = OMSRemoteHTTPPrinterDriverDescriptor.class;
			try {
				PropertyDescriptor protocolDescriptor = new PropertyDescriptor(PROTOCOL, beanClass);
				protocolDescriptor.setDisplayName(getResource(PROTOCOL_DISPLAY_KEY, PROTOCOL_DISPLAY));
				protocolDescriptor.setShortDescription(getResource(PROTOCOL_DESCRIPTION_KEY, PROTOCOL_DESCRIPTION));
				protocolDescriptor.setBound(true);

				PropertyDescriptor hostNameDescriptor = new PropertyDescriptor(HOST_NAME, beanClass);
				hostNameDescriptor.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY, HOST_NAME_DISPLAY));
				hostNameDescriptor.setShortDescription(getResource(HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
				hostNameDescriptor.setBound(true);

				PropertyDescriptor portDescriptor = new PropertyDescriptor(PORT, beanClass);
				portDescriptor.setDisplayName(getResource(PORT_DISPLAY_KEY, PORT_DISPLAY));
				portDescriptor.setShortDescription(getResource(PORT_DESCRIPTION_KEY, PORT_DESCRIPTION));
				portDescriptor.setBound(true);

				PropertyDescriptor[] res = { 
						protocolDescriptor, 
						hostNameDescriptor, portDescriptor 
				};
				return res;
			} catch (Exception e) {
				// Any introspection failure surfaces as an Error around the original exception
				// rather than as a checked exception.
				throw new Error(e);
			}
		}
	};

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// This path differs from the file-driver bundle path, so each descriptor reads its own
		// texts.
		return "de/welreren/spooler/printer/omsremote/omsremote-http-printer-driver";
	}
}
