package de.welreren.spooler.datatype.sapxfp;

import java.io.Serializable;

import org.xml.sax.SAXException;

/**
 * Exception to end the parsing once a decision can be made
 */
public class SAXEndException extends SAXException implements Serializable {

  /**
   * Default Serial-Version-UID
   */
  private static final long serialVersionUID = 1L;
  

  
}
