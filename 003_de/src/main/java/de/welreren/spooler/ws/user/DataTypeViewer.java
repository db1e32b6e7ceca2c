/*
 * Pairs a data type label with the viewer program configured for it, as a serializable bean with a
 * no-argument constructor and property accessors.
 */
package de.welreren.spooler.ws.user;

import java.io.Serializable;

public class DataTypeViewer implements Serializable {
  private static final long serialVersionUID = 1L;

  private String dataType;
  private String programm;

  public DataTypeViewer() {
  }

  /**
   * Stores both values exactly as given, with no trimming and no null check.
   */
  public DataTypeViewer(String aDataType, String aProgramm) {
    dataType = aDataType;
    programm = aProgramm;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String aDataType) {
    dataType = aDataType;
  }

  public String getProgramm() {
    return programm;
  }

  public void setProgramm(String aProgramm) {
    programm = aProgramm;
  }
}
