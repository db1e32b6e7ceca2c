package de.welreren.spooler.printer.omsremote;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class OMSRemoteFilePrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {
	private static final long serialVersionUID = 0L;

	/**
	 * Each setting is stored as given, without checks; the port is kept as text, so no numeric
	 * range is enforced.
	 */
	private String protocol, hostName, port, workDir;

	@Override
	public String getFullDescription() {
		return getShortDescription() + " " + 
		       getProtocol()+"://"+getHostName()+":"+getPort();
	}

	public String getProtocol() {
		// An unset protocol reads as "http", so setProtocol(null) restores the default; an empty
		// string is returned unchanged.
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

	public String getWorkDir() {
		return workDir;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	@Override
	public SimpleBeanInfo getBeanInfo() {
		return new OMSRemoteBeanInfo();
	}

	private class OMSRemoteBeanInfo extends SimpleBeanInfo implements Serializable {
		private static final long serialVersionUID = 0L;

		private static final String PROTOCOL = "protocol";
		/**
		 * Display keys equal the property names, and description keys append "Description", so the
		 * protocol uses "protocol" and "protocolDescription".
		 */
		private static final String PROTOCOL_DISPLAY_KEY = PROTOCOL;
		private static final String PROTOCOL_DISPLAY = "!Protocol";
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

		private static final String WORKDIR = "workDir";
		private static final String WORKDIR_DISPLAY_KEY = WORKDIR;
		private static final String WORKDIR_DISPLAY = "!workDir";
		private static final String WORKDIR_DESCRIPTION_KEY = WORKDIR + "Description";
		private static final String WORKDIR_DESCRIPTION = "!workDir of the remote ftp-server.";		
		
		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			// Each PropertyDescriptor below finds its accessors by bean naming, so "workDir" needs
			// getWorkDir and setWorkDir on this class; renaming an accessor breaks the lookup.
			Class beanClass = OMSRemoteFilePrinterDriverDescriptor.class;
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

				PropertyDescriptor workDirDescriptor = new PropertyDescriptor(WORKDIR, beanClass);
				workDirDescriptor.setDisplayName(getResource(WORKDIR_DISPLAY_KEY, WORKDIR_DISPLAY));
				workDirDescriptor.setShortDescription(getResource(WORKDIR_DESCRIPTION_KEY, WORKDIR_DESCRIPTION));
				workDirDescriptor.setBound(true);
		
				PropertyDescriptor[] res = { 
						protocolDescriptor, 
						hostNameDescriptor, portDescriptor,
						workDirDescriptor
				};
				return res;
			} catch (Exception e) {
				// A failed lookup, such as an IntrospectionException from a missing accessor, is
				// rethrown as an unchecked Error wrapping the cause.
				throw new Error(e);
			}
		}
	};

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/omsremote/omsremote-file-printer-driver";
	}
}
