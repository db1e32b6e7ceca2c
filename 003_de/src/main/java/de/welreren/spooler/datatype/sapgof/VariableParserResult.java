package de.welreren.spooler.datatype.sapgof;

import java.io.Serializable;
import java.util.Map;

public class VariableParserResult implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private boolean dataPartTooSmall;
  private Map<String, String> variables;

  /**
   * @return Returns the dataPartTooSmall.
   */
  public boolean isDataPartTooSmall() {
    return dataPartTooSmall;
  }
  /**
   * @param aDataPartTooSmall The dataPartTooSmall to set.
   */
  public void setDataPartTooSmall(final boolean aDataPartTooSmall) {
    this.dataPartTooSmall = aDataPartTooSmall;
  }
  /**
   * @return Returns the variables.
   */
  public Map<String, String> getVariables() {
    return variables;
  }
  /**
   * @param aVariables The variables to set.
   */
  public void setVariables(final Map<String, String> aVariables) {
    this.variables = aVariables;
  }
  
}
