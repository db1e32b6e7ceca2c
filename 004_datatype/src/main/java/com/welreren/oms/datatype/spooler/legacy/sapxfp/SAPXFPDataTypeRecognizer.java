/*
 * Decides whether XML starting with "<?xml" is an SAP XFP document and extracts its variables with
 * "SAPXFP_" as name prefix. It does this by running a SAX parse with an XMLHandler in RECOGNITION
 * or VARIABLES mode and reading the handler's state afterwards. Callers set the header text and
 * URL first. Every parse turns off external general and parameter entities, and a SAXEndException
 * or other parse error still leaves handler state to be read. When the header text is too short or
 * the handler reports it too small, content is read again from the URL in larger sizes: 161 for
 * recognition, then 1024 and 65536 for variables.
 */
package com.welreren.oms.datatype.spooler.legacy.sapxfp;

import com.welreren.oms.datatype.spooler.legacy.DataTypeRecognizer;
import com.welreren.oms.datatype.util.URLUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAPXFPDataTypeRecognizer implements DataTypeRecognizer {

	private static final Log log = LogFactory.getLog("eoms.data-type.spooler.SAPXFP-Parser");

	// To gather heres a huge amount of data during recognition phase the
	// keywords must contain the minimal length that is required to identify a
	// sapxfp Template with these rules:
	// 1. specify all required keywords but set the size to minimal
	// 2. the keywords must be in the correct sequence for the specified xml file
	// 3. the keywords must be not nested!
	private static final String PROPERTY_PREFIX ="SAPXFP_";

	private static final String[] RECOGNITION_KEYWORDS = {
		"XFPJOB" ,
		"XFPDOC" ,
		"HEADER", 
		"GENERAL"
	};

	/**
	 * Each keyword counts its length plus 2, so 8+8+8+9 = 33; times this factor 1, plus
	 * RECOGNITION_AREA 128, gives the recognition size 161.
	 */
	private static final int RECOGNITION_AREA_FACTOR = 1;

	private static final int RECOGNITION_AREA = 128;

	private static final String XML_PREFIX = "<?xml";

	/**
	 * Size of the first URL read in getVariables when the header is missing or too small.
	 */
	private static final int VARIABLE_SEARCH_SIZE = 1024;

	/**
	 * Size of the second and last URL read, used when the handler still reports the 1024-size read
	 * as too small.
	 */
	private static final int VARIABLE_SEARCH_SIZE_MAX = 64*1024;

	/**
	 * The header data used for recognition.
	 */
	private String dataPart;

	/**
	 * The recognition path.
	 */
	private URL url;

	public Map<String, String> getVariables() throws Exception {
		Map<String, String> variables = new HashMap<String, String>();
		try {
			// Stays true when the header is missing or shorter than "<?xml", which sends control
			// straight to the URL reads below.
			boolean dataPartTooSmall = true;
			variablesPart: {
				if((this.dataPart != null) && (this.dataPart.trim().length() >= XML_PREFIX.length())) {
					// A header that is long enough but does not start with "<?xml" (case ignored)
					// ends with an empty map and no URL read.
					if(	(XML_PREFIX.length() > 0) &&
						(!this.dataPart.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) ) {
						return variables;
					}
					XMLHandler xmlHandler = new XMLHandler();
					xmlHandler.setPType(XMLHandler.ParseType.VARIABLES);
					xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
					xmlHandler.setPrefix(PROPERTY_PREFIX);
					XMLReader xr = XMLReaderFactory.createXMLReader();
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xr.setContentHandler(xmlHandler);
					xr.setErrorHandler(xmlHandler);
					try {
						xr.parse(new InputSource(new StringReader(this.dataPart.trim())));
					} catch (SAXEndException e) {
						// An early end or a parse error is expected on a cut-off header. Variables
						// are kept only if the handler recognized XFP, and a too-small verdict
						// leaves the labeled block for the URL reads.
						dataPartTooSmall = xmlHandler.isDataPartTooSmall();
						if(xmlHandler.isRecognizedXFP() == true) {
							variables = xmlHandler.getVariables();
						}
						if(!dataPartTooSmall) {
							return variables;
						}
						break variablesPart;
					} catch (SAXException e) {
						dataPartTooSmall = xmlHandler.isDataPartTooSmall();
						if(xmlHandler.isRecognizedXFP() == true) {
							variables = xmlHandler.getVariables();
						}
						if(!dataPartTooSmall) {
							return variables;
						}
						break variablesPart;
					} catch (Throwable t) {
						// Any other failure is rethrown unless the handler already had enough
						// data, in which case its variables are returned.
						dataPartTooSmall = xmlHandler.isDataPartTooSmall();
						if(xmlHandler.isRecognizedXFP() == true) {
							variables = xmlHandler.getVariables();
						}
						if(!dataPartTooSmall) {
							return variables;
						}
						throw t;
					}
					// Reached when the parse ran to the end of the header without any exception.
					dataPartTooSmall = xmlHandler.isDataPartTooSmall();
					if(xmlHandler.isRecognizedXFP() == true) {
						variables = xmlHandler.getVariables();
					}
					if(!dataPartTooSmall) {
						return variables;
					}
				}
			}
			if(dataPartTooSmall) {
				// Drops variables from the header parse, so a too-small result from it is never
				// returned.
				variables = new HashMap<String, String>();
				String dataString = URLUtil.readStringFromURL(this.url, VARIABLE_SEARCH_SIZE);
				// If the 1024-size read does not start with "<?xml" after trimming, the method
				// ends with the empty map.
				if(	(XML_PREFIX.length() <= 0) ||
					((dataString.length() >= XML_PREFIX.length()) &&
					 (dataString.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX))) ) {
					XMLHandler xmlHandler = new XMLHandler();
					xmlHandler.setPType(XMLHandler.ParseType.VARIABLES);
					xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
					xmlHandler.setPrefix(PROPERTY_PREFIX);
					XMLReader xr = XMLReaderFactory.createXMLReader();
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xr.setContentHandler(xmlHandler);
					xr.setErrorHandler(xmlHandler);
					try {
						xr.parse(new InputSource(new StringReader(dataString.trim())));
					} catch (SAXEndException e) {
					} catch (SAXException e) {
					}
					// Throwables other than SAXException are not caught in these parses and end up
					// wrapped by the outer catch.
					dataPartTooSmall = xmlHandler.isDataPartTooSmall();
					if(!dataPartTooSmall) {
						if(xmlHandler.isRecognizedXFP() == true) {
							variables = xmlHandler.getVariables();
						}
						return variables;
					} else { // too small on first hit -> try again with more data
						// Second attempt with the 65536-size read. If it is still too small or not
						// XML, the empty map is returned.
						dataString = URLUtil.readStringFromURL(this.url, VARIABLE_SEARCH_SIZE_MAX);
						if(	(XML_PREFIX.length() <= 0) ||
							((String.valueOf(dataString).trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX))) ) {
							xmlHandler = new XMLHandler();
							xmlHandler.setPType(XMLHandler.ParseType.VARIABLES);
							xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
							xmlHandler.setPrefix(PROPERTY_PREFIX);
							xr = XMLReaderFactory.createXMLReader();
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							xr.setContentHandler(xmlHandler);
							xr.setErrorHandler(xmlHandler);
							try {
								xr.parse(new InputSource(new StringReader(dataString.trim())));
							} catch (SAXEndException e) {
							} catch (SAXException e) {
							}
							dataPartTooSmall = xmlHandler.isDataPartTooSmall();
							if(!dataPartTooSmall) {
								if(xmlHandler.isRecognizedXFP() == true) {
									variables = xmlHandler.getVariables();
								}
								return variables;
							}
						}
					}
				}
			}
			return variables;
		} catch (FileNotFoundException e) {
			// A missing resource keeps only its message, without the cause.
			throw new Exception(e.getMessage());
		} catch (Throwable t) {
			throw new Exception("error during parsing for variables", t);
		}
	}

	public boolean isAccepted() {
		boolean result = false;
		BufferedReader in = null;
		try{
			// The header is parsed in place only if it holds at least 161 trimmed characters;
			// otherwise a 161-size prefix is read from the URL.
			int requiredByteCount = 0;
			for(int i=0; i<RECOGNITION_KEYWORDS.length; i++) {
				requiredByteCount += RECOGNITION_KEYWORDS[i].length() + 2;
			}
			if((this.dataPart != null) && (this.dataPart.trim().length() >= (requiredByteCount * RECOGNITION_AREA_FACTOR + RECOGNITION_AREA))) {
				// A long enough header that does not start with "<?xml" skips the parse, and the
				// method returns false at its end without a URL read.
				if(	(XML_PREFIX.length() <= 0) ||
					(this.dataPart.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) ) {
					XMLHandler xmlHandler = new XMLHandler();
					xmlHandler.setPType(XMLHandler.ParseType.RECOGNITION);
					xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
					XMLReader xr = XMLReaderFactory.createXMLReader();
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xr.setContentHandler(xmlHandler);
					xr.setErrorHandler(xmlHandler);
					try {
						xr.parse(new InputSource(new StringReader(this.dataPart.trim())));
					} catch (SAXEndException e) {
						// An early stop, or any other error, still counts as acceptance when the
						// handler has already recognized XFP. Otherwise a SAXEndException gives
						// false, and other errors go to the outer catch.
						if(xmlHandler.isRecognizedXFP() == true) {
							result = true;
						}
						return result;
					} catch (Throwable t) {
						if(xmlHandler.isRecognizedXFP() == true) {
							return true;
						}
						throw t;
					}
					if(xmlHandler.isRecognizedXFP() == true) {
						result = true;
					}
					return result;
				}
			} else {
				if(this.url != null) {
					// A short or null header is replaced by a 161-size read from the URL; a null
					// URL leads to false.
					String dataString = URLUtil.readStringFromURL(this.url, (requiredByteCount * RECOGNITION_AREA_FACTOR + RECOGNITION_AREA));
					if(	(XML_PREFIX.length() <= 0) ||
						(dataString.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) ) {
						XMLHandler xmlHandler = new XMLHandler();
						xmlHandler.setPType(XMLHandler.ParseType.RECOGNITION);
						xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
						XMLReader xr = XMLReaderFactory.createXMLReader();
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						xr.setContentHandler(xmlHandler);
						xr.setErrorHandler(xmlHandler);
						try {
							xr.parse(new InputSource(new StringReader(dataString.trim())));
						} catch (SAXEndException e) {
							if(xmlHandler.isRecognizedXFP() == true) {
								result = true;
							}
							return result;
						} catch (Throwable t) {
							if(xmlHandler.isRecognizedXFP() == true) {
								return true;
							}
							throw t;
						}
						if(xmlHandler.isRecognizedXFP() == true) {
							result = true;
						}
						return result;
					}
				}
			}
		} catch (Throwable t) {
			// Every failure, including a failed URL read, is logged with its cause and reported as
			// not accepted.
			result = false;
			log.error("error during accept test", t);
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException ioe) {
				}
			}
		}
		return false;
	}

	/**
	 * Empty name; DataTyp reports it as the recognizer name.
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
