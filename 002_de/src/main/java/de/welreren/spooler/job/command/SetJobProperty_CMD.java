/*
 * Carries a single job property for one dialog. The property must be non-null because toString
 * calls it, while the dialog ID may be null.
 */
package de.welreren.spooler.job.command;

/**
 * Class SetJobProperty_CMD - sets a job property of a dialog.
 * 
 */
public class SetJobProperty_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private final JobProperty property;

	/**
	 * This field is package-private, so classes in this package can read it without calling
	 * getDialogID.
	 */
	final String dialogID;

	public SetJobProperty_CMD(JobProperty aProperty, String aDialogID) {

		if (aProperty == null) {

			throw new IllegalArgumentException("job-property can't be NULL");
		}

		dialogID = aDialogID;
		property = aProperty;
	}
	
	public String getDialogID() {
		
		return dialogID;
	}

	public JobProperty getJobProperty() {
		
		return property;
	}


	public String toString() {

		return "set-job-property@" + dialogID + " " + property.toString();
	}
}
