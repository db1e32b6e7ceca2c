/*
 * Carries the outcome of SAPGOFVariableParser.parseVariables: the dataPartTooSmall flag and the
 * variables map, which that method replaces with an empty map whenever the flag is true.
 */
package com.welreren.oms.datatype.variableparser.parsers.sapgof;

import java.io.Serializable;
import java.util.Map;

///std:off
public class VariableParserResult implements Serializable{

	private static final long serialVersionUID = 1L;

	private boolean dataPartTooSmall;
	private Map<String, String> variables;

	public boolean isDataPartTooSmall() {
		return dataPartTooSmall;
	}

	public void setDataPartTooSmall(boolean aDataPartTooSmall) {
		this.dataPartTooSmall = aDataPartTooSmall;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, String> aVariables) {
		this.variables = aVariables;
	}

}
