/*
 * Integer constants in four prefix groups, each numbered from 1, plus a table of spooler-to-SAP
 * codes.
 */
package de.welreren.spooler.bcxom;

/**
 * SAP status codes.
 */
public interface SapStates {
	/**
	 * Interface fields are public, static and final anyway, so these modifiers add nothing.
	 */
	static final int CC_ERROR = 1;
	static final int CC_PROBLEM_REQUIRING_INTERVENTION = 2;
	static final int CC_PROBLEM_NOT_REQUIRING_INTERVENTION = 3;
	static final int CC_INFORMATION = 4;

	static final int AC_SPOOLER = 1;
	static final int AC_PRINTING = 2;
	static final int AC_FORMATTING = 3;
	static final int AC_CONNECTION = 4;
	static final int AC_OTHER = 5;
	/**
	 * Numbering in this group skips 6 to 8 and 10.
	 */
	static final int AC_SPOOLER_SWP_intern = 9;
	static final int AC_FORMATTING_SWP_intern = 11;
	static final int AC_CONNECTION_SWP_intern = 12;

	/**
	 * Values 1 to 8; every first value in the table rows below falls in this range.
	 */
	static final int JC_PRE_PROCESSING_FORMATTING = 1;
	static final int JC_PENDING_WAITING_IN_QUEUE = 2;
	static final int JC_PROCESSING_PRINTING = 3;
	static final int JC_COMPLETE = 4;
	static final int JC_RETAINED_COMPLETE_STORED_WITHIN_OMS = 5;
	static final int JC_CANCELED = 6;
	static final int JC_GONE = 7;
	static final int JC_UNKNOWN = 8;

	/**
	 * Values 1 to 5.
	 */
	static final int RC_PRINTED = 1;
	static final int RC_NOT_PRINTED = 2;
	static final int RC_PARTLY_PRINTED = 3;
	static final int RC_POSSIBLY_PRINTED = 4;
	static final int RC_OUTPUT_CHANGED = 5;

	/**
	 * Maps spooler states to SAP status codes, four codes per row.
	 */
	static final int[][] SPOOLER_TO_SAP_STATES = new int[][] {
		{ 8, 1, 2, 1 },
		{ 1, 1, 2, 4 },
		{ 2, 1, 2, 4 },
		{ 2, 1, 2, 2 },
		{ 3, 1, 2, 4 },
		{ 4, 1, 1, 4 },
		{ 3, 1, 2, 4 },
		{ 4, 1, 1, 4 },
		{ 4, 1, 2, 1 },
		{ 8, 1, 2, 1 },
		{ 8, 1, 2, 1 },
		{ 2, 1, 2, 2 },
		{ 3, 1, 2, 4 },
		{ 4, 1, 4, 4 },
		{ 2, 1, 2, 2 },
		{ 2, 1, 2, 4 },
		{ 8, 1, 2, 4 },
		{ 3, 1, 2, 4 },
		{ 3, 1, 2, 4 },
		{ 3, 1, 2, 4 }
	};

}
