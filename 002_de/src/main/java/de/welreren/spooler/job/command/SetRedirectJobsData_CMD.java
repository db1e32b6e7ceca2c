/*
 * Carries what a dialog needs to redirect jobs. The job locators and dialog ID are fixed at
 * construction. The job printer, data type, page count and job state are filled in later by
 * setters. isJetFormsData derives a flag from the data type, and SetRepeatJobsData_CMD reuses all
 * of this unchanged.
 */
package de.welreren.spooler.job.command;

import java.util.List;

/**
 * Class SetRedirectJobsData_CMD - carries data for redirecting jobs.
 * 
 */
public class SetRedirectJobsData_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private List locators;

	private String dialogID;

	private boolean infoJobLocator;

	private String jobPrinter;

	private String dataType;

	private String pagesNumber;

	/**
	 * This is an Integer, so an unset job state stays null instead of 0.
	 */
	private Integer jobState;

	/**
	 * Unlike the job commands, this constructor does not null-check the locators.
	 */
	public SetRedirectJobsData_CMD(List aLocators, String aDialogID) {

		this.locators = aLocators;
		this.dialogID = aDialogID;
	}

	public List getLocators() {

		return this.locators;
	}

	public String getDialogID() {

		return this.dialogID;
	}

	public void setDataType(String aDataType) {
		
		this.dataType = aDataType;
	}

	public void setJobPrinter(String aPrinter) {
		
		this.jobPrinter = aPrinter;
	}

	public void setJobState(Integer aState) {
		
		this.jobState = aState;
	}

	public void setPagesNumber(String aPagesNumber) {
		
		this.pagesNumber = aPagesNumber;
	}

	public String getJobPrinter() {
		
		return jobPrinter;
	}

	public String getDataType() {
		
		return this.dataType;
	}
	
	public String getPagesNumber() {
		
		return this.pagesNumber;
	}

	public Integer getJobState() {
		
		return jobState;
	}

	public boolean isInfoJobLocator() {

		return this.infoJobLocator;
	}

	public void setInfoJobLocator(boolean aInfoJobLocator) {

		this.infoJobLocator = aInfoJobLocator;
	}

	public boolean isJetFormsData() {

		// Calling equalsIgnoreCase on the literal gives false for a null dataType and ignores
		// case, so "JetForm" gives true.
		return "JETFORM".equalsIgnoreCase(this.dataType);
	}
}
