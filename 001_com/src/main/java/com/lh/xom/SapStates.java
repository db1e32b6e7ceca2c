/*
 * Integer codes shared by implementing classes in four groups (completion, action, job and return
 * codes) whose values overlap, so a code is meaningful only together with its group.
 * SPOOLER_TO_SAP_STATES holds 20 rows of four codes, one row per spooler state, so only spooler
 * states 0 to 19 are valid indexes.
 */
package com.lh.xom;

public interface SapStates
{
  // Completion Codes
  int CC_ERROR = 1;
  int CC_PROBLEM_REQUIRING_INTERVENTION = 2;
  int CC_PROBLEM_NOT_REQUIRING_INTERVENTION = 3;
  int CC_INFORMATION = 4;
  // Action Codes
  int AC_SPOOLER = 1;
  int AC_PRINTING = 2;
  int AC_FORMATTING = 3;
  int AC_CONNECTION = 4;
  int AC_OTHER = 5;
  int AC_SPOOLER_SWP_intern = 9;
  int AC_FORMATTING_SWP_intern = 11;
  int AC_CONNECTION_SWP_intern = 12;
  // Job Codes
  int JC_PRE_PROCESSING_FORMATTING = 1;
  int JC_PENDING_WAITING_IN_QUEUE = 2;
  int JC_PROCESSING_PRINTING = 3;
  int JC_COMPLETE = 4;
  int JC_RETAINED_COMPLETE_STORED_WITHIN_OMS = 5;
  int JC_CANCELED = 6;
  int JC_GONE = 7;
  int JC_UNKNOWN = 8;
  // Return Codes
  int RC_PRINTED = 1;
  int RC_NOT_PRINTED = 2;
  int RC_PARTLY_PRINTED = 3;
  int RC_POSSIBLY_PRINTED = 4;
  int RC_OUTPUT_CHANGED = 5;

  // SAP state codes per spooler state
  int[][] SPOOLER_TO_SAP_STATES =
  {
    {8, 1, 2, 1},
    {1, 1, 2, 4},
    {2, 1, 2, 4},
    {2, 1, 2, 2},
    {3, 1, 2, 4},
    {4, 1, 1, 4},
    {3, 1, 2, 4},
    {4, 1, 1, 4},
    {4, 1, 2, 1},
    {8, 1, 2, 1},
    {8, 1, 2, 1},
    {2, 1, 2, 2},
    {3, 1, 2, 4},
    {4, 1, 4, 4},
    {2, 1, 2, 2},
    {2, 1, 2, 4},
    {8, 1, 2, 4},
    {3, 1, 2, 4},
    {3, 1, 2, 4},
    {3, 1, 2, 4}
  };
}
