/*
 * Serializable pair of a file reference, taken from an href attribute, and its content type, which
 * the parser defaults to "text" when absent.
 */
package com.lh.spooler;

import java.io.Serializable;

public class ReportWriterResponseFile implements Serializable{
  private static final long serialVersionUID = 1L;

  private String fileName;
  private String contentType;

  public ReportWriterResponseFile() {
    super();
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String aFileName) {
    fileName = aFileName;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String aContentType) {
    contentType = aContentType;
  }

}
