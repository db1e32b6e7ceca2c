/*
 * SAX handler that checks a document's opening elements against recognitionKeywords and can then
 * collect element text into a map. In RECOGNITION mode, startElement requires the n-th opening
 * element to match the n-th keyword, ignoring case. It stops the parse by throwing SAXEndException
 * on the first mismatch, or once every keyword has matched, setting recognizedXFP. In VARIABLES
 * mode names are not checked: opening elements are only counted, and after the count reaches the
 * keyword count, each element's trimmed text is stored under prefix plus its name. endElement
 * stops the parse when a closing tag does not match the last opened element.
 */
package com.welreren.oms.datatype.spooler.legacy.sapxfp;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
 
	public enum ParseType {
		RECOGNITION,
		VARIABLES
	}

	private ParseType pType = ParseType.RECOGNITION;
	private boolean recognizedXFP = false;
	private String[] recognitionKeywords = new String[] { "" };
	private Map<String, String> variables = new HashMap<String, String>();
	private String prefix = "";
	/**
	 * Starts true and is cleared only when parsing stops in endElement or because the keywords are
	 * null, so a stop from startElement leaves it true.
	 */
	private boolean dataPartTooSmall = true;
	/**
	 * Counts opening elements seen so far; it is not reset by setPType, so switching modes on the
	 * same handler continues the count.
	 */
	private int tagNumber = 0;
	private String actualTagName = "";
	private StringBuffer tagValueBuffer = new StringBuffer();

	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		if (recognitionKeywords != null) {
			if (pType.equals(ParseType.RECOGNITION)) {
				// Example with keywords {"doc","head"}: <doc> matches index 0 and tagNumber
				// becomes 1, then <head> matches index 1 and tagNumber becomes 2, which completes
				// recognition below.
				if (tagNumber < recognitionKeywords.length && name.equalsIgnoreCase(recognitionKeywords[tagNumber])) {
				} else {
					throw new SAXEndException();
				}
			}
			tagNumber++;
			if (tagNumber >= recognitionKeywords.length) {
				recognizedXFP = true;
				if (pType.equals(ParseType.RECOGNITION)) {
					throw new SAXEndException();
				}
			}
			actualTagName = name;
			// A fresh buffer per opening tag means characters() collects only the text that
			// follows the most recently opened element.
			tagValueBuffer = new StringBuffer();
		} else {
			dataPartTooSmall = false;
			throw new SAXException("Recognition Keywords are null");
		}

	}

	public void characters(char c[], int offset, int len) throws SAXException {
		tagValueBuffer.append(c, offset, len);
	}

	public void endElement(String uri, String name, String qName) throws SAXException {
		// actualTagName holds only the latest opened element, so a closing tag matches only when
		// no child was opened in between. With keywords {"root","data"}, the sequence
		// <data><x>v</x></data> stores x, and then </data> reaches the else branch.
		if (name.equalsIgnoreCase(actualTagName)) {
			// Empty text is skipped and the stored value is trimmed; a repeated element name
			// overwrites the earlier entry.
			if (recognizedXFP && !String.valueOf(tagValueBuffer).equals("")) {
				variables.put(prefix + actualTagName, String.valueOf(tagValueBuffer).trim());
			}
		} else {
			// Closing the last recognition keyword, for example </data> above, ends the parse
			// normally instead of raising an error.
			if (name.equalsIgnoreCase(recognitionKeywords[recognitionKeywords.length - 1])) {
				dataPartTooSmall = false;
				throw new SAXEndException();
			} else {
				dataPartTooSmall = false;
				throw new SAXException("closing Tag doesnt equal opening tag"+name +"/"+ actualTagName);
			}
		}
	}

	/**
	 * @return the pType
	 */
	public ParseType getPType() {
		return pType;
	}

	/**
	 * @param type
	 *            the pType to set
	 */
	public void setPType(ParseType type) {
		pType = type;
	}

	/**
	 * @return the recognizedXFP
	 */
	public boolean isRecognizedXFP() {
		return recognizedXFP;
	}

	/**
	 * @param recognizedXFP
	 *            the recognizedXFP to set
	 */
	public void setRecognizedXFP(boolean recognizedXFP) {
		this.recognizedXFP = recognizedXFP;
	}

	/**
	 * @return the recognitionKeywords
	 */
	public String[] getRecognitionKeywords() {
		return recognitionKeywords;
	}

	/**
	 * @param recognitionKeywords
	 *            the recognitionKeywords to set
	 */
	public void setRecognitionKeywords(String[] recognitionKeywords) {
		this.recognitionKeywords = recognitionKeywords;
	}

	/**
	 * @return the variables
	 */
	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * @param variables
	 *            the variables to set
	 */
	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the dataPartTooSmall
	 */
	public boolean isDataPartTooSmall() {
		return dataPartTooSmall;
	}

	/**
	 * @param dataPartTooSmall
	 *            the dataPartTooSmall to set
	 */
	public void setDataPartTooSmall(boolean dataPartTooSmall) {
		this.dataPartTooSmall = dataPartTooSmall;
	}
}
