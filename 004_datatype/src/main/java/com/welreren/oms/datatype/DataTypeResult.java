/*
 * Holds the outcome of one data type recognition: the recognizer that produced it, the type name
 * and the variable parser id, set through createNew or the setters. Two results are equal only
 * when all three fields of the other object are non-null and equal to this one's. hashCode weights
 * each field's hash by its own multiplier, with null counting as 0.
 */
package com.welreren.oms.datatype;

import java.io.Serializable;

public class DataTypeResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recognizer;

	private String type;

	private String variableParserId;

	public static DataTypeResult createNew(String aRecognizer, String aType, String aVariableParserId) {
		DataTypeResult entry = new DataTypeResult();
		entry.recognizer = aRecognizer;
		entry.type = aType;
		entry.variableParserId = aVariableParserId;

		return entry;
	}

	@Override
	public String toString() {
		// Renders as "recognizer: type / variableParserId", e.g. "GenericDataTypeRecognizer: PDF /
		// pdf" (null fields print as "null").
		StringBuffer sb = new StringBuffer(recognizer + ": ");
		sb.append(type);
		sb.append(" / " + variableParserId);

		return sb.toString();
	}

	@Override
	public boolean equals(Object aObj) {
		boolean result = false;
		if (aObj instanceof DataTypeResult) {
			DataTypeResult entry = (DataTypeResult) aObj;
			if (entry.recognizer != null && entry.recognizer.equals(recognizer)) {
				if (entry.type != null && entry.type.equals(type)) {
					if (entry.variableParserId != null && entry.variableParserId.equals(variableParserId)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		final int prime1 = 31;
		final int prime2 = 35;
		final int prime3 = 37;

		// Example: with only type set and its hash h, the result is 35 * h; int overflow simply
		// wraps.
		int result = prime1 * (recognizer == null ? 0 : recognizer.hashCode())
				+ prime2 * (type == null ? 0 : type.hashCode())
				+ prime3 * (variableParserId == null ? 0 : variableParserId.hashCode());

		return result;
	}

	public String getRecognizer() {
		return recognizer;
	}

	public void setRecognizer(String aRecognizer) {
		recognizer = aRecognizer;
	}

	public String getType() {
		return type;
	}

	public void setType(String aType) {
		type = aType;
	}

	public String getVariableParserId() {
		return variableParserId;
	}

	public void setVariableParserId(String aVariableParserId) {
		variableParserId = aVariableParserId;
	}

}
