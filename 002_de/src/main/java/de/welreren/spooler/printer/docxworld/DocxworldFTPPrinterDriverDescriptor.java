/*
 * Adds four FTP server settings to the common docxworld driver properties. The inherited bean info
 * lists them after the common rows. Their display texts come from the base class's resource
 * bundle, because this class does not override getResourceBaseName.
 */
package de.welreren.spooler.printer.docxworld;

/**
 * Docxworld printer driver that hands the data to the docxworld service through an FTP server.
 */
public class DocxworldFTPPrinterDriverDescriptor extends AbstractDocxworldPrinterDriverDescriptor {

	private static final long serialVersionUID = 0L;

	private String ftpHost;
	private String ftpPort;
	private String ftpUser;
	private String ftpPassword;

	public String getFtpHost() {
		return ftpHost;
	}

	public void setFtpHost(String aFtpHost) {
		ftpHost = aFtpHost;
	}

	public String getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(String aFtpPort) {
		ftpPort = aFtpPort;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String aFtpUser) {
		ftpUser = aFtpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String aFtpPassword) {
		ftpPassword = aFtpPassword;
	}

	@Override
	protected String[][] getSpecificProperties() {
		// Row order sets display order. Each property name needs a matching getter and setter, or
		// building the bean info fails with an Error.
		return new String[][] {
			{ "ftpHost", "!FTP host", "!Host name or IP address of the ftp-server." },
			{ "ftpPort", "!FTP port", "!Port of the ftp-server. The default port is '21'." },
			{ "ftpUser", "!FTP user name", "!Ftp-server user name." },
			{ "ftpPassword", "!FTP user password", "!Ftp-server user password." } };
	}
}
