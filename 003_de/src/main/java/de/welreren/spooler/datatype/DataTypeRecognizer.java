package de.welreren.spooler.datatype;

import java.util.Map;

/**
 * facility to check if a datatype can be used and to get its variables from the inputrecord
 */
public interface DataTypeRecognizer {

  /**
   * method to check, if this datatype should be used on the inputrecord or not
   * @return true, if the datatype is accepted
   */
  public boolean isAccepted();
  
  /**
   * method to find out the variables, which are stored inside the dataorigin
   * @return a Map with Strings as key and values. each key/value pair corresponds to a variable
   * @throws Exception
   */
  public Map<String, String> getVariables() throws Exception;
}
