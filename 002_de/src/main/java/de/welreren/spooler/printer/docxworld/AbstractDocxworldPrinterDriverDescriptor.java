package de.welreren.spooler.printer.docxworld;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

/**
 * Common settings of the docxworld printer drivers: the docxworld service (protocol, host, port),
 * its credentials and whether the data is sent zipped. All ports are strings and none is
 * range-checked.
 */
public abstract class AbstractDocxworldPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0L;

	private String protocol;
	private String hostName;
	private String port;
	private String userName;
	private String password;
	private boolean zip;

	@Override
	public String getFullDescription() {
		return getShortDescription() + " " + getProtocol() + "://" + getHostName() + ":" + getPort();
	}

	public String getProtocol() {
		// Only null falls back to "http". An empty string is kept.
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String aUserName) {
		userName = aUserName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean aZip) {
		zip = aZip;
	}

	/**
	 * The FTP driver's texts; the file and SFTP drivers name their own.
	 */
	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// The file and SFTP subclasses override this with their own bundles.
		return "de/welreren/spooler/printer/docxworld/docxworld-printer-driver";
	}

	/**
	 * property name, default display name, default description for each property after the
	 * common ones
	 */
	protected abstract String[][] getSpecificProperties();

	@Override
	public SimpleBeanInfo getBeanInfo() {
		return new DocxworldBeanInfo();
	}

	private class DocxworldBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0L;

		/**
		 * These six always come first in the descriptor array, followed by the subclass entries.
		 */
		private final String[][] COMMON = {
			{ "protocol", "!Protocol", "!Communication protocol[http|https] of the docxworld service. The default is: http" },
			{ "hostName", "!Host name", "!Host name or IP address of the docxworld service." },
			{ "port", "!Port", "!Port of the docxworld service. The default port is '80'." },
			{ "userName", "!User name", "!Docxworld user name." },
			{ "password", "!Password", "!Docxworld user password." },
			{ "zip", "!Zip", "!Send the print data zipped." } };

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				String[][] specific = getSpecificProperties();
				// For the FTP driver this is 6 common plus 4 specific, so 10 descriptors.
				PropertyDescriptor[] res = new PropertyDescriptor[COMMON.length + specific.length];
				for (int i = 0; i < res.length; i++) {
					String[] p = i < COMMON.length ? COMMON[i] : specific[i - COMMON.length];
					// Keys: the property name for the display name, name + "Description" for the text.
					res[i] = new PropertyDescriptor(p[0], AbstractDocxworldPrinterDriverDescriptor.this.getClass());
					res[i].setDisplayName(getResource(p[0], p[1]));
					res[i].setShortDescription(getResource(p[0] + "Description", p[2]));
					res[i].setBound(true);
				}
				return res;
			} catch (Exception e) {
				// Any failure, including a null or malformed specific array, surfaces as an Error.
				throw new Error(e);
			}
		}
	}
}
