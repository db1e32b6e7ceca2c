/*
 * Carries a list of job home properties for the dialog named by dialogID. The list must be
 * non-null, but the dialog ID may be null.
 */
package de.welreren.spooler.job.command;

import java.util.List;

/**
 * Class SetJobHomeProperty_CMD - sets job home properties of a dialog.
 * 
 */
public class SetJobHomeProperty_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private final List properties;

	/**
	 * This field is package-private and final, so classes in this package can read it directly as
	 * well as through getDialogID.
	 */
	final String dialogID;

	public SetJobHomeProperty_CMD(List aProperties, String aDialogID) {

		if (aProperties == null) {

			throw new IllegalArgumentException("job-home-properties can't be NULL");
		}

		this.dialogID = aDialogID;
		this.properties = aProperties;
	}
	
	public String getDialogID() {
		
		return dialogID;
	}

	public List getJobHomeProperties() {
		
		return this.properties;
	}


	public String toString() {

		// Relies on the list being non-null, which the constructor enforces.
		return ("set-job-home-property@" + dialogID + " " + this.properties.toString());
	}
}
