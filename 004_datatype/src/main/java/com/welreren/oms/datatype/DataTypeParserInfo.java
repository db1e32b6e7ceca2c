/*
 * A serializable holder of three strings that record how an entry was produced: parser name,
 * recognizer name and variable parser id. toString joins the non-empty ones with ", ". For
 * example, an empty parser name, recognizer "rec" and id "xmlVariableParser" give "rec,
 * xmlVariableParser". equals and hashCode both use all three fields.
 */
package com.welreren.oms.datatype;

import java.io.Serializable;

/**
 * This class contains some infos about the Parser.
 *
 */
public class DataTypeParserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String getParserName() {
        return parserName;
    }

    public void setParserName(String aParserName) {
        parserName = aParserName;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public void setRecognizerName(String aRecognizerName) {
        recognizerName = aRecognizerName;
    }

    public String getVariableParserId() {
        return variableParserId;
    }

    public void setVariableParserId(String aVariableParserId) {
        variableParserId = aVariableParserId;
    }

    public static DataTypeParserInfo createNew(String aParserName, String aRecognizerName, String aVariableParserId) {
        DataTypeParserInfo parserInfo = new DataTypeParserInfo();
        parserInfo.parserName = aParserName;
        parserInfo.recognizerName = aRecognizerName;
        parserInfo.variableParserId = aVariableParserId;
        return parserInfo;
    }

    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer();

        // append parserName
        if (parserName != null && !parserName.equals("")) {
            returnStringBuffer.append("" + parserName);
        }

        // append recognizerName
        if (recognizerName != null && !recognizerName.equals("")) {
            // A separator is added only when something was already appended, so the text never
            // starts with a comma.
            if (returnStringBuffer.length() > 0) {
                returnStringBuffer.append(", ");
            }
            returnStringBuffer.append("" + recognizerName);
        }

        // append variableParserId
        if (variableParserId != null && !variableParserId.equals("")) {
            if (returnStringBuffer.length() > 0) {
                returnStringBuffer.append(", ");
            }
            returnStringBuffer.append("" + variableParserId);
        }

        return returnStringBuffer.toString();
    }

    public boolean equals(Object aObj) {
        boolean result = false;
        if (aObj instanceof DataTypeParserInfo) {
            DataTypeParserInfo parserInfo = (DataTypeParserInfo) aObj;
            // Every field must be non-null on the other instance and equal to this one's. A null
            // field on either side makes the result false.
            if (parserInfo.parserName != null && parserInfo.parserName.equals(parserName) &&
                    parserInfo.recognizerName != null && parserInfo.recognizerName.equals(recognizerName) &&
                    parserInfo.variableParserId != null && parserInfo.variableParserId.equals(variableParserId)) {
                result = true;
            }
        }
        return result;
    }

    public int hashCode() {
        final int prime1 = 31;
        final int prime2 = 35;
        final int prime3 = 37;
        // The hash is a weighted sum of the field hashes, with null counting as 0, so three null
        // fields give 0.
        return prime1 * (parserName == null ? 0 : parserName.hashCode()) +
                prime2 * (recognizerName == null ? 0 : recognizerName.hashCode()) +
                prime3 * (variableParserId == null ? 0 : variableParserId.hashCode());

    }

    private String parserName;

    private String recognizerName;

    private String variableParserId;
}
