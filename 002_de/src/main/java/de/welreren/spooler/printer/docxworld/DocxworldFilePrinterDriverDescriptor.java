package de.welreren.spooler.printer.docxworld;

/**
 * Docxworld printer driver that hands the data to the docxworld service through a shared work
 * directory.
 */
public class DocxworldFilePrinterDriverDescriptor extends AbstractDocxworldPrinterDriverDescriptor {

	private static final long serialVersionUID = 0L;

	private String workDir;

	public String getWorkDir() {
		return workDir;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	@Override
	protected String[][] getSpecificProperties() {
		// The single specific property gives 7 descriptors in total.
		return new String[][] { { "workDir", "!Work directory", "!Directory shared with the docxworld service." } };
	}

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		// Uses its own bundle instead of the FTP texts from the base class.
		return "de/welreren/spooler/printer/docxworld/docxworld-file-printer-driver";
	}
}
