/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.resource.spooler;

/**
 * Names a job's data file that a spooler serves over HTTP, as text:
 * PREFIX[spoolerID:]infoJob:spoolJob:file; the spooler ID is optional.
 */
public class SpoolerHTTPResourceLocator {

  public static final String PREFIX = "spooler-http:";

  private final String infoJob, spoolJob, file;
  private String spooler;

  public SpoolerHTTPResourceLocator(String aInfoJob, String aSpoolJob, String aFile) {
    infoJob = aInfoJob;
    spoolJob = aSpoolJob;
    file = aFile;
  }

  public SpoolerHTTPResourceLocator spooler(String aSpoolerID) {
    spooler = aSpoolerID;
    return this;
  }

  @Override
  public String toString() {
    return PREFIX + (spooler == null ? "" : spooler + ":") + infoJob + ":" + spoolJob + ":" + file;
  }
}
