/*
 * Adds four SFTP server settings to the common docxworld driver properties and names its own
 * resource bundle for their texts. The inherited bean info lists them after the common rows, using
 * the keys described there.
 */
package de.welreren.spooler.printer.docxworld;

/**
 * Docxworld printer driver that hands the data to the docxworld service through an SFTP server.
 * Timeout and retries are kept in the generic properties (eoms.input.producer.sftp.timeout,
 * eoms.input.producer.sftp.retries).
 */
public class DocxworldSFTPPrinterDriverDescriptor extends AbstractDocxworldPrinterDriverDescriptor {

	private static final long serialVersionUID = 0L;

	private String sftpHost;
	private String sftpPort;
	private String sftpUser;
	private String sftpPassword;

	public String getSftpHost() {
		return sftpHost;
	}

	public void setSftpHost(String aSftpHost) {
		sftpHost = aSftpHost;
	}

	public String getSftpPort() {
		return sftpPort;
	}

	public void setSftpPort(String aSftpPort) {
		sftpPort = aSftpPort;
	}

	public String getSftpUser() {
		return sftpUser;
	}

	public void setSftpUser(String aSftpUser) {
		sftpUser = aSftpUser;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String aSftpPassword) {
		sftpPassword = aSftpPassword;
	}

	@Override
	protected String[][] getSpecificProperties() {
		// Each property name here needs matching get and set methods above, or building the bean
		// info fails with an Error that wraps the introspection failure.
		return new String[][] {
			{ "sftpHost", "!SFTP host", "!Host name or IP address of the sftp-server." },
			{ "sftpPort", "!SFTP port", "!Port of the sftp-server. The default port is '22'." },
			{ "sftpUser", "!SFTP user name", "!Sftp-server user name." },
			{ "sftpPassword", "!SFTP user password", "!Sftp-server user password." } };
	}

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// The display names and descriptions of both the common and the SFTP rows are looked up in
		// this bundle, with the "!" texts of the rows passed along as defaults.
		return "de/welreren/spooler/printer/docxworld/docxworld-sftp-printer-driver";
	}
}
