package de.welreren.spooler.datatype.sapxfp;

import de.welreren.spooler.datatype.DataTypeRecognizer;
import de.welreren.spooler.datatype.sapxfp.XMLHandler.ParseType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Identifies the Data Type SAPXFP (SAP XFP)
 *
 * For Recognition, the recognitionKeywords have to be split into different xml-tags
 * <XFPJOB>
 * <XFPDOC>
 * <HEADER>
 * <GENERAL>
 * no DATA if possible, because XML can get quite large
 *
 * Only if all those Tags are discovered in the beginning of the file, the XML-File is classified as SAP XFP
 */
public class SAPXFPDataTypeRecognizer implements DataTypeRecognizer {

  /**
   * Logger for this class
   */
  private static final Logger log = Logger.getLogger("spooler.datatype.sapxfp");
  
  private static final String PROPERTY_PREFIX = "SAPXFP_";

  private static final String[] RECOGNITION_KEYWORDS = new String[] {"XFPJOB", "XFPDOC", "HEADER", "GENERAL"};

  // for each single xml-tag, an overhead of (length of tag name) + 2 (&gt &lt) has to be taken into consideration 
  // this is then multiplied with the following area-factor
  // in addition, the area constant is added
  private static final int RECOGNITION_AREA_FACTOR = 1;

  private static final int RECOGNITION_AREA = 128;
  
  private static final String XML_PREFIX = "<?xml";
  
  // the first number of bytes to be searched
  private static final int VARIABLE_SEARCH_SIZE = 1024;
  
  // the maximum number of bytes to be searched
  private static final int VARIABLE_SEARCH_SIZE_MAX = 65536;

  
  /**
   * the data-file to check
   */
  private File dataFile;
  
  /**
   * the data-part to check
   */
  private String dataPart;
  
  /**
   * gets a set of properties, interesting for the dataFormat (if it is SAPXFP)
   */
  public Map<String, String> getVariables() throws Exception {
    Map<String, String> variables = new HashMap<String, String>();
    BufferedReader br = null;
    try {
      boolean dataPartTooSmall = true;
      // check dataPart
      if (dataPart != null && dataPart.trim().length() >= XML_PREFIX.length()) {
        // check if the beginning is equal to XML_PREFIX
        if (XML_PREFIX.length() > 0 && dataPart.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) {
          XMLHandler xmlHandler = new XMLHandler();
          xmlHandler.setPType(ParseType.VARIABLES);
          xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
          xmlHandler.setPrefix(PROPERTY_PREFIX);
          
          XMLReader xr = createXMLReader();
          xr.setContentHandler(xmlHandler);
          xr.setErrorHandler(xmlHandler);
          
          try {
            xr.parse ( new InputSource(new StringReader(dataPart.trim())));
          } catch (SAXEndException e) {
            // A SAXEndException is the normal stop once a decision is made; dataPartTooSmall stays
            // true only if the handler never saw the closing tag of the last keyword.
            dataPartTooSmall = xmlHandler.isDataPartTooSmall();
            if (xmlHandler.isRecognizedXFP()) {
              variables = xmlHandler.getVariables();
            }
            // If the part was too small, fall through and re-read the data from dataFile instead
            // of answering from a truncated part.
            if (!dataPartTooSmall) {
              // the real end of the parsing: return
              return variables;
            }
          } catch (SAXException e) {
            // Stop immediately
            dataPartTooSmall = xmlHandler.isDataPartTooSmall();
            if (xmlHandler.isRecognizedXFP()) {
              variables = xmlHandler.getVariables();
            }
            if (!dataPartTooSmall) {
              // the real end of the parsing: return
              return variables;
            }
          } catch (Throwable e) {
            // unexpected error
            dataPartTooSmall = xmlHandler.isDataPartTooSmall();
            if (xmlHandler.isRecognizedXFP()) {
              variables = xmlHandler.getVariables();
            }
            if (!dataPartTooSmall) {
              // the real end of the parsing: return
              return variables;
            }
            // Rethrown errors reach the outer catch of Throwable, which logs them and returns an
            // empty map.
            throw e;
          }
          // Reached when the parser hit the end of input without any exception.
          dataPartTooSmall = xmlHandler.isDataPartTooSmall();
          if (xmlHandler.isRecognizedXFP()) {
            variables = xmlHandler.getVariables();
          }
          if (!dataPartTooSmall) {
            return variables;
          }
        } else {
          // the beginning of the datapart does not look like xml
          return variables;
        }
      }
      
      // True when dataPart is null, shorter than XML_PREFIX after trim, or parsed without reaching
      // the closing tag of the last keyword.
      if (dataPartTooSmall) {
        // Drop any variables gathered from the too-small part so only the file's result is
        // returned.
        variables = new HashMap<String, String>();
        // open file and check again        
        if (dataFile == null) {
          // The FileNotFoundException is rethrown below as a plain Exception, unlike other errors,
          // which yield an empty map.
          throw new FileNotFoundException("no file is there (if datapart is given, it is too small)");
        }
        if (!dataFile.exists()) {
          throw new FileNotFoundException("File not found : " + dataFile.getAbsolutePath());
        }
        br = new BufferedReader(new FileReader(dataFile));
        char charBuffer[] = new char[VARIABLE_SEARCH_SIZE];
        int bytes_read = br.read(charBuffer, 0, VARIABLE_SEARCH_SIZE);
        // A file shorter than XML_PREFIX after trim makes substring throw; the outer catch then
        // returns an empty map.
        if (XML_PREFIX.length() > 0 && String.valueOf(charBuffer).trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) {
          XMLHandler xmlHandler = new XMLHandler();
          xmlHandler.setPType(ParseType.VARIABLES);
          xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
          xmlHandler.setPrefix(PROPERTY_PREFIX);
          
          XMLReader xr = createXMLReader();
          xr.setContentHandler(xmlHandler);
          xr.setErrorHandler(xmlHandler);
          
          try {
            xr.parse ( new InputSource(new StringReader(String.valueOf(charBuffer).trim())));
          } catch (SAXEndException e) {
            // end
          } catch (SAXException e) {
            // Stop immediately
          }
          dataPartTooSmall = xmlHandler.isDataPartTooSmall();
          if (!dataPartTooSmall) {
            if (xmlHandler.isRecognizedXFP()) {
              variables = xmlHandler.getVariables();
            }
            return variables;
          } else {
            // if the size was smaller, we have to have a look for a new charbuffer
            if (bytes_read != VARIABLE_SEARCH_SIZE) {
              // we can return, because the file then is already too small
              return variables;
            }
            // else we need to increase the charbuffer size to a maximum size of 64k
            String partOne = String.valueOf(charBuffer);
            // The second buffer holds the rest of the file up to 64k in total; for example, a
            // 10000-char file gives 10000 - 1024 = 8976 chars and a 200000-char file gives 65536 -
            // 1024 = 64512.
            charBuffer = new char[(int)Math.min(dataFile.length(), VARIABLE_SEARCH_SIZE_MAX) - VARIABLE_SEARCH_SIZE];
            br.read(charBuffer, 0, charBuffer.length - 1);
            String complete = partOne + String.valueOf(charBuffer);
            // still checking bounds, because we might have an encoding problem here
            if (XML_PREFIX.length() > 0 && String.valueOf(complete).trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) {
              // A fresh handler is needed because tagNumber and the collected variables from the
              // first attempt must not carry over.
              xmlHandler = new XMLHandler();
              xmlHandler.setPType(ParseType.VARIABLES);
              xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
              xmlHandler.setPrefix(PROPERTY_PREFIX);
              
              xr = createXMLReader();
              xr.setContentHandler(xmlHandler);
              xr.setErrorHandler(xmlHandler);
              
              try {
                xr.parse ( new InputSource(new StringReader(String.valueOf(complete).trim())));
              } catch (SAXEndException e) {
                // end
              } catch (SAXException e) {
                // Stop immediately
              }
              
              dataPartTooSmall = xmlHandler.isDataPartTooSmall();
              if (!dataPartTooSmall) {
                if (xmlHandler.isRecognizedXFP()) {
                  variables = xmlHandler.getVariables();
                }
                return variables;
              } else {
                // in this case we can return because the free space in the datafile was too small for a clear decision
                variables = new HashMap<String, String>();
                return variables;
              }
            } else {
              // in this case we can return, because it seems to be an encoding error or something else prevented it from working
              return variables;              
            }
          }
        } else {
          // in this case we can just return, because the beginning of the datafile do not look promising for recognition of sapxfp
          return variables;
        }
      } else {
        // the variables hashmap should be filled through the call of the xmlhandler
        return variables;
      }
    } catch (FileNotFoundException e) {
      // Turns the missing file into a checked Exception for the caller; every other failure
      // returns an empty map.
      throw new Exception(e.getMessage());
    } catch (Throwable t) {    
        variables = new HashMap<String, String>();    
        log.error("error during parsing for variables" + t);
        return variables;
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          // nothing to do
        }
      }
    }
  }

  
  /**
   * test if a xml-file can be used as dataType
   */
  public boolean isAccepted() {
    // calculate the size for the charbuffer-size form the length and number of keywords
    BufferedReader br = null;
    try {
      int requiredByteCount = 0;
      for (int i = 0; i < RECOGNITION_KEYWORDS.length; i++) {
        // Each keyword costs its name plus the two angle brackets: 8 + 8 + 8 + 9 = 33 for the four
        // keywords.
        requiredByteCount += RECOGNITION_KEYWORDS[i].length() + 2;
      }
      // With factor 1 and area 128 the part must be at least 33 + 128 = 161 chars after trim;
      // otherwise the file is read instead.
      if (dataPart != null && dataPart.trim().length() >= (requiredByteCount * RECOGNITION_AREA_FACTOR + RECOGNITION_AREA)) {
        // check if the beginning is equal to XML_PREFIX
        if (XML_PREFIX.length() > 0 && dataPart.trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) {
          XMLHandler xmlHandler = new XMLHandler();
          xmlHandler.setPType(ParseType.RECOGNITION);
          xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
          
          XMLReader xr = createXMLReader();
          xr.setContentHandler(xmlHandler);
          xr.setErrorHandler(xmlHandler);
          
          try {
            xr.parse ( new InputSource(new StringReader(dataPart.trim())));
          } catch (SAXEndException e) {
            // end 
            if (xmlHandler.isRecognizedXFP()){
              return true;
            } else {
              return false;
            }              
          } catch (Throwable e) {
            // error 
            if (xmlHandler.isRecognizedXFP()){
              return true;
            } else {
              // Not recognized and failed: the outer catch logs and returns false.
              throw e;
            }
          }
          if (xmlHandler.isRecognizedXFP()) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else if (dataFile != null) {
        if (!dataFile.exists()) {
          throw new FileNotFoundException("File not found : " + dataFile.getAbsolutePath());
        }
        br = new BufferedReader(new FileReader(dataFile));
        char charBuffer[] = new char[requiredByteCount * RECOGNITION_AREA_FACTOR + RECOGNITION_AREA];
        br.read(charBuffer, 0, requiredByteCount * RECOGNITION_AREA_FACTOR + RECOGNITION_AREA - 1);
        // If the file has fewer chars than XML_PREFIX after trim, substring throws, and the result
        // is false via the outer catch.
        if (XML_PREFIX.length() > 0 && String.valueOf(charBuffer).trim().substring(0, XML_PREFIX.length()).equalsIgnoreCase(XML_PREFIX)) {
          XMLHandler xmlHandler = new XMLHandler();
          xmlHandler.setPType(ParseType.RECOGNITION);
          xmlHandler.setRecognitionKeywords(RECOGNITION_KEYWORDS);
          
          XMLReader xr = createXMLReader();
          xr.setContentHandler(xmlHandler);
          xr.setErrorHandler(xmlHandler);
          
          try {
            xr.parse ( new InputSource(new StringReader(String.valueOf(charBuffer).trim())));
          } catch (SAXEndException e) {
            // End
            if (xmlHandler.isRecognizedXFP()){
              return true;
            } else {
              return false;
            }
          } catch (Throwable e) {
            if (xmlHandler.isRecognizedXFP()){
              return true;
            } else {
              throw e;
            }
          }
          if (xmlHandler.isRecognizedXFP()) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
      
    } catch (Throwable t) {      
      log.error("error during accept-Test" + t);
      return false;
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          // nothing to do
        }
      }
    }
  }

  /**
   * Creates a SAX reader that does not resolve external entities or external DTDs
   */
  private static XMLReader createXMLReader() throws SAXException {
    XMLReader xr = XMLReaderFactory.createXMLReader();
    String[] features = new String[] {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
    for (String feature : features) {
      try {
        xr.setFeature(feature, false);
      } catch (SAXException e) {
        // the parser does not support this feature
      }
    }
    return xr;
  }
  
  /**
   * Set the file to work with
   * 
   * @param aDataFile
   */
  public void setDataFile(File aDataFile) {
    // Used only when dataPart is null or too short for a decision.
    dataFile = aDataFile;
  }

  /**
   * Set the datapart to work with
   * 
   * @param aDataPart
   */
  public void setDataPart(String aDataPart) {
    // Checked before the file; the text is trimmed before parsing.
    dataPart = aDataPart;
  }
}
