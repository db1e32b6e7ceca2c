/*
 * Builds SNMP object identifier strings for reading printer job data under one fixed enterprise
 * prefix. It also checks whether a job status code is one of a fixed list of known values. All
 * methods are static and only concatenate or look up strings; no network access happens here.
 */
package com.lh.spooler.printer2.lpr;

import java.util.HashSet;
import java.util.Set;

public class MIBUtil {
	
	public static final String PUBLIC_COMMUNITY = "public";
	
	/**
	 * These three values are also members of VALID_JOB_STATES.
	 */
	public static final String JOB_STATUS_COMPLETED = "30";
	public static final String JOB_STATUS_ABORTED = "32";
	public static final String JOB_STATUS_CANCELED = "33";
	
	private static final String GENERAL_JOB_SET_INDEX = "1";
	
	private static final String COMMAND_PREFIX = "1.3.6.1.4.1.18334.1.1.4.1.";
	/**
	 * Returned unchanged by getActiveJobIndexCommand, with no job index appended.
	 */
	private static final String COMMAND_ACTIVE_JOB_INDEX = COMMAND_PREFIX + "2.1.1.3.1";
	// the following commands get the job index appended
	private static final String COMMAND_JOB_STATUS = COMMAND_PREFIX + "3.1.1.4.1.";
	private static final String COMMAND_JOB_RECEIVED = COMMAND_PREFIX + "3.1.1.6.1.";
	private static final String COMMAND_JOB_NAME = COMMAND_PREFIX + "3.1.1.12.1.";
	private static final String COMMAND_NUMBER_OF_PRINTED_PAGES = COMMAND_PREFIX + "3.1.1.26.1.";
	private static final String COMMAND_NUMBER_OF_PRINTED_SHEETS = COMMAND_PREFIX + "3.1.1.27.1.";
	
	private static final Set VALID_JOB_STATES = new HashSet();
	static {
		VALID_JOB_STATES.add("0");

		VALID_JOB_STATES.add("1");
		VALID_JOB_STATES.add("2");
		VALID_JOB_STATES.add("3");
		VALID_JOB_STATES.add("4");
		
		VALID_JOB_STATES.add("10");
		VALID_JOB_STATES.add("11");
		VALID_JOB_STATES.add("12");
		
		VALID_JOB_STATES.add("20");
		VALID_JOB_STATES.add("21");
		VALID_JOB_STATES.add("22");
		VALID_JOB_STATES.add("23");
		VALID_JOB_STATES.add("24");
		VALID_JOB_STATES.add("25");
		
		VALID_JOB_STATES.add("30");
		VALID_JOB_STATES.add("31");
		VALID_JOB_STATES.add("32");
		VALID_JOB_STATES.add("33");
	}

	public static String getActiveJobIndexCommand() {
		return COMMAND_ACTIVE_JOB_INDEX;
	}
	
	/**
	 * For example, a job index of "7" yields COMMAND_PREFIX followed by "3.1.1.4.1.7"; the index
	 * is appended as given, without checks or trimming.
	 */
	public static String getJobStatusCommand(String aJobIndex) {
		return COMMAND_JOB_STATUS + aJobIndex;
	}

	public static String getJobReceivedTimeCommand(String aJobIndex) {
		return COMMAND_JOB_RECEIVED + aJobIndex;
	}

	public static String getJobNameCommand(String aJobIndex) {
		return COMMAND_JOB_NAME + aJobIndex;
	}
	
	public static String getNumberOfPrintedPagesCommand(String aJobIndex) {
		return COMMAND_NUMBER_OF_PRINTED_PAGES + aJobIndex;
	}

	public static String getNumberOfPrintedSheetsCommand(String aJobIndex) {
		return COMMAND_NUMBER_OF_PRINTED_SHEETS + aJobIndex;
	}
	
	/**
	 * Exact string match against VALID_JOB_STATES: "30" is valid but " 30" or "030" is not, and
	 * null returns false because null is never added.
	 */
	public static boolean isValidJobStatus(String aStatus) {
		return VALID_JOB_STATES.contains(aStatus);
	}
	
}
