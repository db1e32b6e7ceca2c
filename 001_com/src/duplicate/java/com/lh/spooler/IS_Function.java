/*
 * Recognition filter that is true when the first two values the job resolves from the parameter
 * string match, ignoring case. getReturnValue asks the job to split and resolve the parameters,
 * and checkSyntax requires exactly two whitespace-separated tokens.
 */
package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IS_Function extends DefaultRecFunction  {
    private static final Logger log = Logger.getLogger("spooler.recognition.is-function");

	public IS_Function() {
		super();
	}

	public boolean getReturnValue(Object aObject) {
		FilterableInt job = (FilterableInt) aObject;
		String[] parametersarr = job.getNoVariableStringArray(getParameters());
		if (parametersarr.length > 1) {
			// A null first value yields false rather than a NullPointerException; a null second
			// value also yields false through equalsIgnoreCase.
			return parametersarr[0] != null ? parametersarr[0].equalsIgnoreCase(parametersarr[1]) : false;
		}
		// Reached when fewer than two values resolve, for example a one-token parameter string.
		log.error("unable to filter object with this param string [" + getParameters() + "]");
		return false;
	}

	public String checkSyntax() {
		StringTokenizer tok = new StringTokenizer(getParameters());
		if (tok.countTokens() != 2) {
			return "Invalid number of parameter";
		}
		return "";
	}
}
