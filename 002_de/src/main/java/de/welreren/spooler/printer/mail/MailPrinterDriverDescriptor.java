/*
 * Holds the SMTP host name and port of a mail printer driver as plain strings and exposes them as
 * JavaBean properties. The bean info builds a java.beans property descriptor for each of the two
 * properties. It takes each display name and description from the inherited getResource, looked up
 * by key. getFullDescription appends host and port to the short description, and
 * getResourceBaseName returns this driver's resource path.
 */
package de.welreren.spooler.printer.mail;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class MailPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0;

	private String smtpHostName;
	/**
	 * Kept as a string, so no numeric range is checked in this class.
	 */
	private String smtpPort;

	@Override
	public String getFullDescription() {
		// For example, short description "Mail", host "mailhost" and port "25" give "Mail
		// mailhost:25"; an unset field prints as "null" through string concatenation.
		return getShortDescription() + " " + getSmtpHostName() + ":" + getSmtpPort();
	}

	public String getSmtpHostName() {
		return smtpHostName;
	}

	public void setSmtpHostName(String aSmtpHostName) {
		smtpHostName = aSmtpHostName;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String aSmtpPort) {
		smtpPort = aSmtpPort;
	}

	@Override
	public SimpleBeanInfo getBeanInfo() {
		// A new bean info object is created on every call.
		return new MailBeanInfo();
	}
	
	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/mail/mail-printer-driver";
	}

	// Describes the SMTP host name and port properties of MailPrinterDriverDescriptor.
	private class MailBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0;

		private static final String SMTP_HOST_NAME = "smtpHostName";
		private static final String SMTP_HOST_NAME_DISPLAY = "!SMTP host name";
		private static final String SMTP_HOST_NAME_DISPLAY_KEY = "smtpHostName";
		private static final String SMTP_HOST_NAME_DESCRIPTION = "!Host name or IP address of SMTP mail server";
		private static final String SMTP_HOST_NAME_DESCRIPTION_KEY = "smtpHostNameDescription";

		private static final String SMTP_PORT = "smtpPort";
		private static final String SMTP_PORT_DISPLAY = "!SMTP port";
		private static final String SMTP_PORT_DISPLAY_KEY = "smtpPort";
		private static final String SMTP_PORT_DESCRIPTION = "!Port number of smtp mail server";
		private static final String SMTP_PORT_DESCRIPTION_KEY = "smtpPortDescription";

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				Class<MailPrinterDriverDescriptor> beanClass = MailPrinterDriverDescriptor.class;
				// The PropertyDescriptor constructor looks up getSmtpHostName and setSmtpHostName
				// by name on the class, so renaming either accessor makes it throw
				// IntrospectionException.
				PropertyDescriptor smtpHostNameDescriptor = new PropertyDescriptor(SMTP_HOST_NAME, beanClass);

				// Each text is requested by its resource key, with the literal passed as the
				// second argument.
				smtpHostNameDescriptor.setDisplayName(getResource(SMTP_HOST_NAME_DISPLAY_KEY, SMTP_HOST_NAME_DISPLAY));
				smtpHostNameDescriptor.setShortDescription(getResource(SMTP_HOST_NAME_DESCRIPTION_KEY,
						SMTP_HOST_NAME_DESCRIPTION));
				smtpHostNameDescriptor.setBound(true);

				PropertyDescriptor smtpPortDescriptor = new PropertyDescriptor(SMTP_PORT, beanClass);

				smtpPortDescriptor.setDisplayName(getResource(SMTP_PORT_DISPLAY_KEY, SMTP_PORT_DISPLAY));
				smtpPortDescriptor.setShortDescription(getResource(SMTP_PORT_DESCRIPTION_KEY, SMTP_PORT_DESCRIPTION));
				smtpPortDescriptor.setBound(true);

				PropertyDescriptor[] res = { smtpHostNameDescriptor, smtpPortDescriptor };
				return res;
			} catch (IntrospectionException e) {
				// The checked introspection failure becomes an Error whose message is only the
				// exception's toString, with no cause attached.
				throw new Error(e.toString());
			}
		}
	}
}
