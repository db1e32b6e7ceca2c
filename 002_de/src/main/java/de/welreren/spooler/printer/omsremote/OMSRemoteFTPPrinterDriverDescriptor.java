/*
 * Holds the settings of a printer driver that addresses a remote oms-system by protocol, host name
 * and port, and an FTP server by host, port, user name and password, all as strings. A bean info
 * builds seven java.beans property descriptors from these accessors. Each descriptor takes its
 * display name and description from the inherited getResource by key and is marked bound.
 * getProtocol falls back to "http" when unset. getFullDescription prints only the oms-system
 * address and leaves the FTP settings out. getResourceBaseName returns this driver's resource
 * path.
 */
package de.welreren.spooler.printer.omsremote;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class OMSRemoteFTPPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0;

	private String protocol;
	private String hostName;
	private String port;

	/**
	 * The FTP getters have no fallback, so any of these four that was never set reads as null.
	 */
	private String ftpHost;
	private String ftpPort;
	private String ftpUser;
	/**
	 * Returned unchanged by getFtpPassword and exposed as a readable and writable bean property,
	 * like the other settings.
	 */
	private String ftpPassword;

	@Override
	public String getFullDescription() {
		return getShortDescription() + " " + this.getProtocol() + "://" + getHostName() + ":" + getPort();
	}

	public String getProtocol() {
		// Only null is replaced by "http"; an empty string is returned as it is.
		return protocol == null ? "http" : protocol;
	}

	public void setProtocol(String aProtocol) {
		this.protocol = aProtocol;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String aHostName) {
		this.hostName = aHostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String aPort) {
		this.port = aPort;
	}

	public String getFtpHost() {
		return ftpHost;
	}

	public void setFtpHost(String aFtpHost) {
		this.ftpHost = aFtpHost;
	}

	public String getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(String aFtpPort) {
		this.ftpPort = aFtpPort;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String aFtpUser) {
		this.ftpUser = aFtpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String aFtpPassword) {
		this.ftpPassword = aFtpPassword;
	}

	@Override
	public SimpleBeanInfo getBeanInfo() {
		// A new bean info object is created on every call.
		return new OMSRemoteBeanInfo();
	}

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/omsremote/omsremote-printer-driver";
	}

	private class OMSRemoteBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0;

		private static final String PROTOCOL = "protocol";
		private static final String PROTOCOL_DISPLAY_KEY = "protocol";
		private static final String PROTOCOL_DISPLAY = "!Protocol";
		private static final String PROTOCOL_DESCRIPTION_KEY = "protocolDescription";
		private static final String PROTOCOL_DESCRIPTION = "!Communication protocol[http|https] of the remote oms-system. The default is: http";

		private static final String HOST_NAME = "hostName";
		private static final String HOST_NAME_DISPLAY_KEY = "hostName";
		private static final String HOST_NAME_DISPLAY = "!Host name";
		private static final String HOST_NAME_DESCRIPTION_KEY = "hostNameDescription";
		private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the remote oms-system.";

		private static final String PORT = "port";
		private static final String PORT_DISPLAY_KEY = "port";
		private static final String PORT_DISPLAY = "!Port";
		private static final String PORT_DESCRIPTION_KEY = "portDescription";
		/**
		 * The default port here is text only; getPort returns null until setPort is called.
		 */
		private static final String PORT_DESCRIPTION = "!Communication port of the remote oms-system. The default port is '62616'.";

		/**
		 * The property name must match the getFtpHost and setFtpHost accessors, while the
		 * description key is the separate string "ftpHostNameDescription", so the two can be
		 * renamed independently.
		 */
		private static final String FTP_HOST_NAME = "ftpHost";
		private static final String FTP_HOST_NAME_DISPLAY_KEY = "ftpHost";
		private static final String FTP_HOST_NAME_DISPLAY = "!FTP host";
		private static final String FTP_HOST_NAME_DESCRIPTION_KEY = "ftpHostNameDescription";
		private static final String FTP_HOST_NAME_DESCRIPTION = "!Host name or IP address of the remote ftp-server.";

		private static final String FTP_PORT = "ftpPort";
		private static final String FTP_PORT_DISPLAY_KEY = "ftpPort";
		private static final String FTP_PORT_DISPLAY = "!Ftp port";
		private static final String FTP_PORT_DESCRIPTION_KEY = "ftpPortDescription";
		private static final String FTP_PORT_DESCRIPTION = "!Port of the remote ftp-server. The default port is '21'.";

		private static final String FTP_USER_NAME = "ftpUser";
		private static final String FTP_USER_NAME_DISPLAY_KEY = "ftpUser";
		private static final String FTP_USER_NAME_DISPLAY = "!FTP user name";
		private static final String FTP_USER_NAME_DESCRIPTION_KEY = "ftpUserNameDescription";
		private static final String FTP_USER_NAME_DESCRIPTION = "!Ftp-server user name.";

		private static final String FTP_USER_PSWD = "ftpPassword";
		private static final String FTP_USER_PSWD_DISPLAY_KEY = "ftpPassword";
		private static final String FTP_USER_PSWD_DISPLAY = "!FTP user passowrd";
		private static final String FTP_USER_PSWD_DESCRIPTION_KEY = "ftpUserPasswordDescription";
		private static final String FTP_USER_PSWD_DESCRIPTION = "!Ftp-server user password.";

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				Class<OMSRemoteFTPPrinterDriverDescriptor> beanClass = OMSRemoteFTPPrinterDriverDescriptor.class;

				// Each constructor needs a matching getter and setter on the class, so renaming an
				// accessor makes it throw, and the catch below handles that.
				PropertyDescriptor protocolDescriptor = new PropertyDescriptor(PROTOCOL, beanClass);
				PropertyDescriptor hostNameDescriptor = new PropertyDescriptor(HOST_NAME, beanClass);
				PropertyDescriptor portDescriptor = new PropertyDescriptor(PORT, beanClass);
				PropertyDescriptor ftpHostNameDescriptor = new PropertyDescriptor(FTP_HOST_NAME, beanClass);
				PropertyDescriptor ftpPortDescriptor = new PropertyDescriptor(FTP_PORT, beanClass);
				PropertyDescriptor userNameDescriptor = new PropertyDescriptor(FTP_USER_NAME, beanClass);
				PropertyDescriptor userPSWDDescriptor = new PropertyDescriptor(FTP_USER_PSWD, beanClass);

				protocolDescriptor.setDisplayName(getResource(PROTOCOL_DISPLAY_KEY, PROTOCOL_DISPLAY));
				protocolDescriptor.setShortDescription(getResource(PROTOCOL_DESCRIPTION_KEY, PROTOCOL_DESCRIPTION));
				// Marks the property as bound in its descriptor; all seven descriptors get the
				// same flag.
				protocolDescriptor.setBound(true);

				hostNameDescriptor.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY, HOST_NAME_DISPLAY));
				hostNameDescriptor.setShortDescription(getResource(HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
				hostNameDescriptor.setBound(true);

				portDescriptor.setDisplayName(getResource(PORT_DISPLAY_KEY, PORT_DISPLAY));
				portDescriptor.setShortDescription(getResource(PORT_DESCRIPTION_KEY, PORT_DESCRIPTION));
				portDescriptor.setBound(true);

				ftpHostNameDescriptor.setDisplayName(getResource(FTP_HOST_NAME_DISPLAY_KEY, FTP_HOST_NAME_DISPLAY));
				ftpHostNameDescriptor.setShortDescription(getResource(FTP_HOST_NAME_DESCRIPTION_KEY,
						FTP_HOST_NAME_DESCRIPTION));
				ftpHostNameDescriptor.setBound(true);

				ftpPortDescriptor.setDisplayName(getResource(FTP_PORT_DISPLAY_KEY, FTP_PORT_DISPLAY));
				ftpPortDescriptor.setShortDescription(getResource(FTP_PORT_DESCRIPTION_KEY, FTP_PORT_DESCRIPTION));
				ftpPortDescriptor.setBound(true);

				userNameDescriptor.setDisplayName(getResource(FTP_USER_NAME_DISPLAY_KEY, FTP_USER_NAME_DISPLAY));
				userNameDescriptor.setShortDescription(getResource(FTP_USER_NAME_DESCRIPTION_KEY,
						FTP_USER_NAME_DESCRIPTION));
				userNameDescriptor.setBound(true);

				userPSWDDescriptor.setDisplayName(getResource(FTP_USER_PSWD_DISPLAY_KEY, FTP_USER_PSWD_DISPLAY));
				userPSWDDescriptor.setShortDescription(getResource(FTP_USER_PSWD_DESCRIPTION_KEY,
						FTP_USER_PSWD_DESCRIPTION));
				userPSWDDescriptor.setBound(true);

				// The properties are reported in this order: the oms-system address first, then
				// the four FTP settings.
				PropertyDescriptor[] res = { protocolDescriptor, hostNameDescriptor, portDescriptor,
						ftpHostNameDescriptor, ftpPortDescriptor, userNameDescriptor, userPSWDDescriptor };
				return res;
			} catch (Exception e) {
				// Any failure, including an introspection error, is rethrown as an Error that
				// keeps the original exception as its cause.
				throw new Error(e);
			}
		}
	}

}
