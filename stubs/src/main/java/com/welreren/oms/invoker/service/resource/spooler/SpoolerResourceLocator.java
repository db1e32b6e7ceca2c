/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.resource.spooler;

/**
 * Names a file in a job's home directory on a spooler, as text:
 * PREFIX[spoolerID:]jobHome/file; the spooler ID is optional.
 */
public class SpoolerResourceLocator {

  public static final String PREFIX = "spooler:";

  private final String home, file;
  private String spooler;

  public SpoolerResourceLocator(String aHome, String aFile) {
    home = aHome;
    file = aFile;
  }

  public SpoolerResourceLocator spooler(String aSpoolerID) {
    spooler = aSpoolerID;
    return this;
  }

  @Override
  public String toString() {
    return PREFIX + (spooler == null ? "" : spooler + ":") + home + "/" + file;
  }
}
