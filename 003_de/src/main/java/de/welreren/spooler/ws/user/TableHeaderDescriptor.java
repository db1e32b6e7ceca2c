package de.welreren.spooler.ws.user;

import java.io.Serializable;

/**
 * One column of a user's jobs table: its header name and the variable string whose value the
 * column shows.
 */
public class TableHeaderDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  private String variable;

  /**
   * With this constructor both fields stay null until the setters are called.
   */
  public TableHeaderDescriptor() {
  }

  /**
   * Name is the column header; the variable names the value the column shows.
   */
  public TableHeaderDescriptor(String aName, String aVariable) {
    name = aName;
    variable = aVariable;
  }

  public String getName() {
    return name;
  }

  public void setName(String aName) {
    name = aName;
  }

  public String getVariable() {
    return variable;
  }

  public void setVariable(String aVariable) {
    variable = aVariable;
  }
}
