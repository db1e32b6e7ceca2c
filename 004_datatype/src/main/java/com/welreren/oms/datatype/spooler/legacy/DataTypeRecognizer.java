/*
 * Contract for content recognizers: an acceptance test plus extracted name-value variables.
 */
package com.welreren.oms.datatype.spooler.legacy;

import java.util.Map;

public interface DataTypeRecognizer {

	boolean isAccepted();

	Map<String, String> getVariables() throws Exception;
}
