/*
 * Accepts names ending in ".response" in any letter case; the directory is ignored.
 */
package com.lh.spooler;

import java.io.File;
import java.io.FilenameFilter;

public class ReportWriterResponseFilenameFilter implements FilenameFilter {

  public boolean accept(File aDir, String aName) {
    return aName.toLowerCase().endsWith(".response");
  }

}
