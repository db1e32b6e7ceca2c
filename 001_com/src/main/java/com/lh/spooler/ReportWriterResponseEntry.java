/*
 * Serializable result of parsing one response file, filled by ReportWriterResponseParser through
 * the setters. It holds the variables, the output files in document order, the log files and the
 * result block.
 */
package com.lh.spooler;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportWriterResponseEntry implements Serializable{
  private static final long serialVersionUID = 1L;

  private Map<String, String> variables;
  private List<ReportWriterResponseFile> files;
  /**
   * ReportWriterResponseFile does not override equals or hashCode, so this set keeps every entry,
   * even two with the same file name.
   */
  private Set<ReportWriterResponseFile> logFiles;
  private ReportWriterResponseResult result;

  public ReportWriterResponseEntry() {
    super();
  }

  public Map<String, String> getVariables() {
    return variables;
  }

  public void setVariables(Map<String, String> aVariables) {
    variables = aVariables;
  }

  public List<ReportWriterResponseFile> getFiles() {
    return files;
  }

  public void setFiles(List<ReportWriterResponseFile> aFiles) {
    files = aFiles;
  }

  public Set<ReportWriterResponseFile> getLogFiles() {
    return logFiles;
  }

  public void setLogFiles(Set<ReportWriterResponseFile> aLogs) {
    logFiles = aLogs;
  }

  public ReportWriterResponseResult getResult() {
    return result;
  }

  public void setResult(ReportWriterResponseResult aResult) {
    result = aResult;
  }

}
