/*
 * Decides whether text is SAPGOF spool data, meaning its trimmed form starts with "*MAJOR=", and
 * extracts its variables through SAPGOFVariableParser, using "*" as line start, "=" as key end and
 * "SAPGOF_" as name prefix. Callers set the header text with setDataPart and the source with
 * setUrl before calling isAccepted or getVariables. Both methods work on the header text first and
 * read the whole content from the URL only when the header is blank, too short, or reported as too
 * small.
 */
package com.welreren.oms.datatype.spooler.legacy.sapgof;

import com.welreren.oms.datatype.spooler.legacy.DataTypeRecognizer;
import com.welreren.oms.datatype.util.URLUtil;
import com.welreren.oms.datatype.variableparser.parsers.sapgof.SAPGOFVariableParser;
import com.welreren.oms.datatype.variableparser.parsers.sapgof.VariableParserResult;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAPGOFDataTypeRecognizer implements DataTypeRecognizer {

	private static final Log log = LogFactory.getLog("eoms.data-type.spooler.SAPGOF-Parser");

	private static final String RECOGNITION_KEYWORD = "*MAJOR=";

	private static final String LINE_START_KEY = "*";

	private static final String KEY_END = "=";

	private static final String PROPERTY_PREFIX ="SAPGOF_";

	private String dataPart;

	private URL url;

	public Map<String, String> getVariables() throws Exception {
		Map<String, String> variables = new HashMap<String, String>();
		try {
			// Stays true if the header is blank or the parser throws, so either case falls through
			// to a full read from the URL.
			boolean dataPartTooSmall = true;
			if(this.dataPart != null && this.dataPart.trim().length() != 0) {
				try {
					VariableParserResult vpr = new SAPGOFVariableParser().parseVariables(this.dataPart, LINE_START_KEY, KEY_END, PROPERTY_PREFIX, RECOGNITION_KEYWORD);
					dataPartTooSmall = vpr.isDataPartTooSmall();
					variables = vpr.getVariables();
				} catch (Throwable t) {}
				if(!dataPartTooSmall) {
					return variables;
				}
			}
			if(dataPartTooSmall) {
				String dataString = null;
				// Reads the whole content, not a prefix. A failing read escapes to the outer catch
				// and surfaces as a wrapped Exception.
				dataString = URLUtil.readStringFromURL(this.url);
				try {
					VariableParserResult vpr = new SAPGOFVariableParser().parseVariables(dataString, LINE_START_KEY, KEY_END, PROPERTY_PREFIX, RECOGNITION_KEYWORD);
					dataPartTooSmall = vpr.isDataPartTooSmall();
					variables = vpr.getVariables();
				} catch (Throwable t) {}
				if(!dataPartTooSmall) {
					return variables;
				}
			}
			return variables;
		} catch (Throwable t) {
			throw new Exception("error during parsing for variables", t);
		}
	}

	public boolean isAccepted() {
		boolean result = false;
		try{
			// A header shorter than the seven characters of the keyword cannot decide the test, so
			// the else branch reads the URL instead.
			if((this.dataPart != null) && (this.dataPart.trim().length() >= RECOGNITION_KEYWORD.length())) {
				if(this.dataPart.trim().indexOf(RECOGNITION_KEYWORD) == 0) {
					result = true;
				}
			} else {
				if(this.url != null) {
					String dataString = URLUtil.readStringFromURL(this.url);
					if(dataString.trim().indexOf(RECOGNITION_KEYWORD) == 0) {
						result = true;
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a failed URL read, counts as not accepted, and the log entry
			// carries no exception.
			result = false;
			log.error("error during accept-Test");
		}
		return result;
	}

	/**
	 * Empty name; DataTyp returns this as the recognizer name.
	 */
	public String toString() {
		return "";
	}

	public void setDataPart(String dataPart) {
		this.dataPart = dataPart;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

}
