/*
 * Holds a printer driver's device address, made of protocol, host name and port, and a flag for
 * compressed transfer, all as JavaBean properties. The bean info builds one java.beans descriptor
 * per property. It takes display names and descriptions from the inherited getResource by key and
 * marks each one bound. getProtocol supplies "http" when no protocol was set, and
 * getFullDescription depends on that to print a URL-like summary. Host and port are plain strings
 * with no default in the code.
 */
package de.welreren.spooler.printer.oms2oms;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class OMS2OMSPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0;

	private String protocol;
	private String hostName;
	private String port;
	/**
	 * A primitive, so it starts as false and can never be unset.
	 */
	private boolean compressData;

	@Override
	public String getFullDescription() {
		return getShortDescription() + " " + this.getProtocol() + "://" + getHostName() + ":" + getPort();
	}

	public String getProtocol() {
		// The field itself stays null until setProtocol is called; an empty string is returned
		// unchanged, not replaced by "http".
		return protocol == null ? "http" : protocol;
	}

	public void setProtocol(String aProtocol) {
		this.protocol = aProtocol;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * The "is" prefix is accepted by PropertyDescriptor for a boolean property, so this pairs with
	 * setCompressData.
	 */
	public boolean isCompressData() {
		return compressData;
	}

	public void setCompressData(boolean compressData) {
		this.compressData = compressData;
	}

	@Override
	public SimpleBeanInfo getBeanInfo() {
		return new OMS2OMSBeanInfo();
	}

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/oms2oms/oms2oms-printer-driver";
	}

	private class OMS2OMSBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0;

		private static final String PROTOCOL = "protocol";
		private static final String PROTOCOL_DISPLAY_KEY = "protocol";
		private static final String PROTOCOL_DISPLAY = "!Protocol";
		private static final String PROTOCOL_DESCRIPTION_KEY = "protocolDescription";
		/**
		 * The default named in this text matches what getProtocol returns for an unset field.
		 */
		private static final String PROTOCOL_DESCRIPTION = "!Communication protocol[http|https] of the physical printing device. The default is: http";

		private static final String HOST_NAME = "hostName";
		private static final String HOST_NAME_DISPLAY_KEY = "hostName";
		private static final String HOST_NAME_DISPLAY = "!Host name";
		private static final String HOST_NAME_DESCRIPTION_KEY = "hostNameDescription";
		private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the physical printing device.";

		private static final String PORT = "port";
		private static final String PORT_DISPLAY_KEY = "port";
		private static final String PORT_DISPLAY = "!Port";
		private static final String PORT_DESCRIPTION_KEY = "portDescription";
		private static final String PORT_DESCRIPTION = "!Communication port for data transfer of the physical printing device. The default port is '61616'.";

		private static final String COMPRESS_DATA = "compressData";
		private static final String COMPRESS_DATA_DISPLAY_KEY = "compressData";
		private static final String COMPRESS_DATA_DISPLAY = "!Compress";
		private static final String COMPRESS_DATA_DESCRIPTION_KEY = "compressDataDescription";
		private static final String COMPRESS_DATA_DESCRIPTION = "!transfer data in compressed way or not";

		private static final String TRANSFER_BY_URL = "transferByURL";
		@SuppressWarnings("unused")
		private static final String TRANSFER_BY_URL_DISPLAY_KEY = "transferByURL";
		@SuppressWarnings("unused")
		private static final String TRANSFER_BY_URL_DISPLAY = "!Transfer by URL";
		@SuppressWarnings("unused")
		private static final String TRANSFER_BY_URL_DESCRIPTION_KEY = "transferByURLDescription";
		@SuppressWarnings("unused")
		private static final String TRANSFER_BY_URL_DESCRIPTION = "!Method how the data is being transfered. If this option is switched on, the data will be downloaded from the remote host according to the transfered URL (pull service). If this option is switched off, the data will be transfered byte by byte via OMS2OMS communication interface (push service). It is recommended to switch on this option.";

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				Class<OMS2OMSPrinterDriverDescriptor> beanClass = OMS2OMSPrinterDriverDescriptor.class;

				// Each constructor resolves the getter and setter for the property name on the
				// class; a name that matches no accessor pair throws, and the catch below handles
				// that.
				PropertyDescriptor protocolDescriptor = new PropertyDescriptor(PROTOCOL, beanClass);
				PropertyDescriptor hostNameDescriptor = new PropertyDescriptor(HOST_NAME, beanClass);
				PropertyDescriptor portDescriptor = new PropertyDescriptor(PORT, beanClass);
				PropertyDescriptor compressDataDescriptor = new PropertyDescriptor(COMPRESS_DATA, beanClass);

				protocolDescriptor.setDisplayName(getResource(PROTOCOL_DISPLAY_KEY, PROTOCOL_DISPLAY));
				protocolDescriptor.setShortDescription(getResource(PROTOCOL_DESCRIPTION_KEY, PROTOCOL_DESCRIPTION));
				
				// Flags the property as bound in its descriptor; the other three receive the same
				// flag below.
				protocolDescriptor.setBound(true);

				hostNameDescriptor.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY, HOST_NAME_DISPLAY));
				hostNameDescriptor.setShortDescription(getResource(HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
				hostNameDescriptor.setBound(true);

				portDescriptor.setDisplayName(getResource(PORT_DISPLAY_KEY, PORT_DISPLAY));
				portDescriptor.setShortDescription(getResource(PORT_DESCRIPTION_KEY, PORT_DESCRIPTION));
				portDescriptor.setBound(true);

				compressDataDescriptor.setDisplayName(getResource(COMPRESS_DATA_DISPLAY_KEY, COMPRESS_DATA_DISPLAY));
				compressDataDescriptor.setShortDescription(getResource(COMPRESS_DATA_DESCRIPTION_KEY,
						COMPRESS_DATA_DESCRIPTION));
				compressDataDescriptor.setBound(true);

				// The properties are reported in this order.
				PropertyDescriptor[] res = { protocolDescriptor, hostNameDescriptor, portDescriptor, compressDataDescriptor};
				return res;
			} catch (Exception e) {
				// Catching Exception wraps any failure here, introspection errors included, in an
				// Error that keeps the original as its cause.
				throw new Error(e);
			}
		}
	}

}
