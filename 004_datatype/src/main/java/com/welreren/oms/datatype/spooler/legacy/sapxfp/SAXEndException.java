/*
 * SAXException subtype that the SAPXFP recognizer catches apart from other parse errors.
 */
package com.welreren.oms.datatype.spooler.legacy.sapxfp;

import java.io.Serializable;

import org.xml.sax.SAXException;

public class SAXEndException extends SAXException implements Serializable {

	private static final long serialVersionUID = 1;

}
