package de.welreren.spooler.datatype.sapgof;

import de.welreren.spooler.datatype.DataTypeRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * implements the DataTypeRecognizer for the SAPGOF-format
 */
public class SAPGOFDataTypeRecognizer implements DataTypeRecognizer {

  private static final Logger log = Logger.getLogger("spooler.datatype.sapgof");

  /** 
   * keyword at the start of SAPGOF data
   * */
  private static final String RECOGNITION_KEYWORD = "*MAJOR=";

  // defaults of the service
  private static final String LINE_START_KEY = "*";
  private static final String KEY_END = "=";
  private static final String PROPERTY_PREFIX = "SAPGOF_";

  /** this factor is used for a fast first test on the keyword */
  private static final int RECOGNITION_AREA_FACTOR = 3;

  /** the size of data for the first search with default-Variable-Start and -End */
  private static final int VARIABLE_SEARCH_SIZE = 1024;

  /** the max size of data for variable loading */
  private static final int VARIABLE_SEARCH_SIZE_MAX = 65536;
  
  private File dataFile;
  private String dataPart;

  /**
   * parse the variables from datainput  
   * @return a Map with variables - if anything went wrong, it is an empty Map 
   * @throws Exception
   */
  public Map<String, String> getVariables() throws Exception {
    Map<String, String> variables = new HashMap<String, String>();
    BufferedReader br = null;
    try {
      // first we try with the given data part (to speed up the process)
      boolean dataPartTooSmall = true;
      // A blank data part is skipped and the file is read directly.
      if ((this.dataPart != null) && (this.dataPart.trim().length() != 0)) {
        try {
          final VariableParserResult vpr = new VariableParser().parseVariables(
            this.dataPart, LINE_START_KEY, KEY_END, PROPERTY_PREFIX, RECOGNITION_KEYWORD);
          dataPartTooSmall = vpr.isDataPartTooSmall();
          variables = vpr.getVariables();
        } catch (Throwable e) {
          // in this case we ignore the dataPart 
        }
        // Only a complete variable block in the data part lets us return without touching the
        // file.
        if (!dataPartTooSmall)
          // the first match before - so restart is not necessary
          return variables; 
      }

      // go to the File
      if (dataPartTooSmall) {
        // if we are here and the dataFile isn't defined, we are stuck with no file and a too small datapart
        if (dataFile == null)
          throw new FileNotFoundException("no file is there (if datapart is given, it is too small)");
        if (!dataFile.exists()) {
          throw new FileNotFoundException("File not found : " + dataFile.getAbsolutePath());
        } else {
          br = new BufferedReader(new FileReader(dataFile));
          // read default part of the file
          char[] charBuffer = new char[VARIABLE_SEARCH_SIZE];
          // bytes_read can be -1 or less than 1024. Unfilled chars stay '\0' and still go to the
          // parser.
          final int bytes_read = br.read(charBuffer, 0, VARIABLE_SEARCH_SIZE);
          // try to parse from first part of the file 
          try {
            final VariableParserResult vpr = new VariableParser().parseVariables(
              String.valueOf(charBuffer), LINE_START_KEY, KEY_END, PROPERTY_PREFIX, RECOGNITION_KEYWORD);
            dataPartTooSmall = vpr.isDataPartTooSmall();
            variables = vpr.getVariables();
          } catch (Throwable e) {
            // in this case we ignore the dataFile 
          }
          if (dataPartTooSmall) {
            // second try with full data
            if (bytes_read == VARIABLE_SEARCH_SIZE) {
              final String partOne = String.valueOf(charBuffer);
              charBuffer = new char[(int)Math.min(dataFile.length(), VARIABLE_SEARCH_SIZE_MAX) 
                                    - VARIABLE_SEARCH_SIZE];
              // One char less than the buffer is read, so the last position stays '\0'.
              br.read(charBuffer, 0, charBuffer.length - 1);
              final String complete = partOne + String.valueOf(charBuffer);
              try {
                final VariableParserResult vpr = new VariableParser().parseVariables(
                  complete, LINE_START_KEY, KEY_END, PROPERTY_PREFIX, RECOGNITION_KEYWORD);
                dataPartTooSmall = vpr.isDataPartTooSmall();
                variables = vpr.getVariables();
              } catch (Throwable e) {
                // in this case we ignore the dataFile 
              }
            }
          } else {
            // the first match before - so restart is not necessary
            return variables;
          }
        }
      }
    } catch (FileNotFoundException e) {
      // Missing-file errors are rethrown as a plain Exception with the same message. Every other
      // failure yields an empty map.
      throw new Exception(e.getMessage());
    } catch (Throwable t) {
      variables = new HashMap<String, String>();
      log.error("error during parsing for variables");
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
    }
    return variables;
  }

  /**
   * checks, if the data part or the defined file of the object can be parsed by this service
   * @return true, if this is a SAPGOF-dataobject
   */
  public boolean isAccepted() {
    boolean result = false;
    BufferedReader br = null;
    try {
      // The data part wins when its trimmed length can hold the keyword. The file is used only
      // otherwise.
      if (this.dataPart != null && dataPart.trim().length() >= RECOGNITION_KEYWORD.length()) { 
        if (dataPart.trim().indexOf(RECOGNITION_KEYWORD) == 0) {
          result = true;
        }
      } else if (dataFile != null) {
        if (!dataFile.exists()) {
          throw new FileNotFoundException("File not found : " + dataFile.getAbsolutePath());
        } else {
          br = new BufferedReader(new FileReader(dataFile));
          // first, try test with read of 3 times the length of the keyword
          final char[] charBuffer = new char[RECOGNITION_KEYWORD.length() * RECOGNITION_AREA_FACTOR];
          // Unread positions stay '\0'. trim() removes them because they are below space.
          br.read(charBuffer, 0, (RECOGNITION_KEYWORD.length() * RECOGNITION_AREA_FACTOR) - 1);
          if (String.valueOf(charBuffer).trim().indexOf(RECOGNITION_KEYWORD) == 0) {
            result = true;
          }
        }
      }
    } catch (Throwable t) {
      result = false;
      log.error("error during accept-Test");
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
    }
    return result;
  }

  public void setDataFile(final File aDataFile) {
    this.dataFile = aDataFile;
  }

  public void setDataPart(final String aDataPart) {
    this.dataPart = aDataPart;
  }

}
