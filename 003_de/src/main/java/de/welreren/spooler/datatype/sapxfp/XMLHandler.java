package de.welreren.spooler.datatype.sapxfp;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML-Handler, used by SAX-XML-Parser
 *
 * normal Exit of the filechecking should be a SAXEndException
 * it is there, if all checking is done and a decision can be made
 */
public class XMLHandler extends DefaultHandler {

  /**
   * The Parsing Type
   */
  public static enum ParseType { RECOGNITION, VARIABLES }
  
  /**
   * The ParseType 
   */
  private ParseType pType;
  
  /**
   * Flag to know if all recognition keywords were found
   */
  private boolean recognizedXFP;
  
  /**
   * the keywords that indicate an XFP-File
   */
  private String[] recognitionKeywords;
  
  /**
   * the resulting variables
   */
  private Map<String, String> variables;
  
  /**
   * prefix for the variables
   */
  private String prefix;

  /**
   * Flag to indicate that parsing didnt end with the parsing rule
   */
  private boolean dataPartTooSmall;

  /**
   * the number of tags found (to detect XFP)
   */
  private int tagNumber;
  
  /**
   * the actual tag name indicated on opening
   */
  private String actualTagName;

  /**
   * tag-value
   */
  private StringBuffer tagValueBuffer;
  
  /**
   * Constructor
   */
  public XMLHandler() {
    pType = ParseType.RECOGNITION;
    recognizedXFP = false;
    recognitionKeywords = new String[]{""};
    variables = new HashMap<String, String>();
    prefix = "";
    // Stays true unless the parse ends on a mismatched closing tag, on the closing tag of the last
    // keyword, or on null keywords; a truncated input therefore reads as too small.
    dataPartTooSmall = true;
    tagNumber = 0;
    actualTagName = "";
    tagValueBuffer = new StringBuffer();
  }
  
  
  /**
   * called if a new tag starts
   * 
   */
  public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
    if (recognitionKeywords != null) {
      // In RECOGNITION mode the n-th element must match the n-th keyword, case-insensitive, so
      // XFPJOB, XFPDOC, HEADER, GENERAL must be the first four elements in that order; any other
      // element ends the parse unrecognized.
      if (pType.equals(ParseType.RECOGNITION) && ((tagNumber < recognitionKeywords.length && !name.equalsIgnoreCase(recognitionKeywords[tagNumber])) || (tagNumber >= recognitionKeywords.length))) {
        // unexpected tag: not XFP
        throw new SAXEndException();
      }
      tagNumber++;
      // Recognition happens on opening the last keyword; in VARIABLES mode parsing goes on to
      // collect values.
      if (tagNumber >= recognitionKeywords.length) {
        recognizedXFP = true;
        if (pType.equals(ParseType.RECOGNITION)) {
          // really recognized it - okay
          throw new SAXEndException();
        }
      }
      // reset the tag-buffer
      actualTagName = name;
      tagValueBuffer = new StringBuffer();
    } else {
      dataPartTooSmall = false;
      throw new SAXException("Recognition Keywords are null");
    }
  }

  /**
   * called if characters are detected within a tag
   */
  public void characters(char[] c, int offset, int len) throws SAXException {
    // Text may arrive in several chunks for one element, so it is appended until the end tag.
    tagValueBuffer.append(c, offset, len);
  }

  /**
   * called when the tag is ended 
   */
  public void endElement(String uri, String name, String qName) throws SAXException {
    // Only the closing tag of the most recently opened element stores a value; for example,
    // <NAME>x</NAME> inside GENERAL becomes "SAPXFP_NAME" -> "x".
    if (name.equalsIgnoreCase(actualTagName)) {
      // add the new variable
      if (recognizedXFP && !(String.valueOf(tagValueBuffer).equals(""))) {
        // A repeated tag name overwrites the earlier value.
        variables.put(prefix + actualTagName, String.valueOf(tagValueBuffer));
      }
    } else if (name.equalsIgnoreCase(recognitionKeywords[recognitionKeywords.length - 1])) {
      dataPartTooSmall = false;
      throw new SAXEndException();      
    } else {
      dataPartTooSmall = false;
      throw new SAXException("closing Tag doesnt equal opening tag" + name + "/" + actualTagName);
    }
  }
  
  /**
   * @return the pType
   */
  public ParseType getPType() {
    return pType;
  }

  /**
   * @param type the pType to set
   */
  public void setPType(ParseType type) {
    this.pType = type;
  }
  
  /**
   * @return the recognizedXFP
   */
  public boolean isRecognizedXFP() {
    return recognizedXFP;
  }

  /**
   * @param recognizedXFP the recognizedXFP to set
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
   * @param recognitionKeywords the recognitionKeywords to set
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
   * @param variables the variables to set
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
   * @param prefix the prefix to set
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
   * @param dataPartTooSmall the dataPartTooSmall to set
   */
  public void setDataPartTooSmall(boolean dataPartTooSmall) {
    this.dataPartTooSmall = dataPartTooSmall;
  }
    
}
