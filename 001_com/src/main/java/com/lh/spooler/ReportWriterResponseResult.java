/*
 * Serializable outcome of a response: a numeric return code plus priority, locale and message
 * strings. The parser fills it from the result element, or with 0, "info", "en_US" and "OK" when
 * that element is absent.
 */
package com.lh.spooler;

import java.io.Serializable;

public class ReportWriterResponseResult implements Serializable{
  private static final long serialVersionUID = 1L;

  private int returnCode;
  private String priority;
  private String locale;
  private String message;

  public ReportWriterResponseResult() {
    super();
  }

  public int getReturnCode() {
    return returnCode;
  }

  public void setReturnCode(int aReturnCode) {
    returnCode = aReturnCode;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String aPriority) {
    priority = aPriority;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String aLocale) {
    locale = aLocale;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String aMessage) {
    message = aMessage;
  }

}
