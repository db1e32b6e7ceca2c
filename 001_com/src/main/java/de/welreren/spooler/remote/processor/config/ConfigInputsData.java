/*
 * Carries the spooler's input settings as an immutable value: OMS listener, LPD listener, SAP
 * connection, directory scanning and keep-order options. One constructor reads every value from a
 * Config. The other takes the values directly, for example from a client request. applyToConfig
 * writes a snapshot back into a Config, saves it, and returns a fresh snapshot read from that
 * Config. Directory-scan entries are held as lists of two strings. Two private helpers convert
 * them to and from the two-column Object array used by Config.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;

import java.util.ArrayList;
import java.util.List;

public class ConfigInputsData {

  private final boolean omsActive;
  private final int omsPort;

  private final boolean lpdActive;
  private final int lpdPort;
  private final int lpdTimeout;

  private final boolean sapActive;
  private final String sapClient;
  private final String sapUserName;
  private final String sapPassword;
  private final String sapHost;
  private final String sapSystemNo;
  private final String sapRealOms;
  private final boolean bcxomAcceptingNewJobs;

  private final boolean directoryScanActive;
  private final int directoryScanInterval;
  /**
   * Each inner list is one two-string row from the Config directory table, in the table's column
   * order.
   */
  private final List<List<String>> directoryScanDirectories;

  private final boolean keepOrderActive;
  private final String keepOrderSortVariables;
  private final boolean keepOrderForAllValues;
  private final String keepOrderSpecificValues;

  /**
   * Passes the Config values in the parameter order of the full constructor, so adding a setting
   * means extending both argument lists in step. The directory table is turned into lists first.
   */
  public ConfigInputsData(Config aConfig) {
    this(
        aConfig.isUPSIn_activ(),
        aConfig.getUPSIn_Port(),
        aConfig.isLPDactiv(),
        aConfig.getLPDPort(),
        aConfig.getLPDTimeout(),
        aConfig.isSAPactiv(),
        aConfig.getSAPMandant(),
        aConfig.getSAPUser(),
        aConfig.getSAPPassword(),
        aConfig.getSAPHostName(),
        aConfig.getSAPSystemNo(),
        aConfig.getROMS(),
        aConfig.getIsBCXOMAcceptingNewJobs(),
        aConfig.isDirectoryScan(),
        aConfig.getScanTime(),
        parseDirectoriesArray(aConfig.getDirectory()),
        aConfig.isLogicalQueueActive(),
        aConfig.getSortVarsString(),
        aConfig.isAllQueueNamesValid(),
        aConfig.getValidQueueNames()
        );
    }

  /**
   * Writes every field into aConfig, saves it, and then builds a new snapshot from aConfig. The
   * returned object therefore shows what the Config holds after saving, not simply this object's
   * own values. The keep-order values are written through the setsingular* setters.
   */
  public ConfigInputsData applyToConfig(Config aConfig) {
    aConfig.setUPSIn_activ(omsActive);
    aConfig.setUPSIn_Port(omsPort);

    aConfig.setLPDactiv(lpdActive);
    aConfig.setLPDPort(lpdPort);
    aConfig.setLPDTimeout(lpdTimeout);

    aConfig.setSAPactiv(sapActive);
    aConfig.setSAPMandant(sapClient);
    aConfig.setSAPUser(sapUserName);
    aConfig.setSAPPassword(sapPassword);
    aConfig.setSAPHostName(sapHost);
    aConfig.setSAPSystemNo(sapSystemNo);
    aConfig.setROMS(sapRealOms);
    aConfig.setIsBCXOMAcceptingNewJobs(bcxomAcceptingNewJobs);

    aConfig.setDirectoryScan(directoryScanActive);
    aConfig.setScanTime(directoryScanInterval);
    // If any directory entry does not have exactly two elements, this throws. By that point the
    // setters above have already changed aConfig, but save is skipped.
    aConfig.setDirectory(parseDirectoriesList(directoryScanDirectories));

    aConfig.setsingularActiv(keepOrderActive);
    aConfig.setSortVarsString(keepOrderSortVariables);
    aConfig.setsingularAll(keepOrderForAllValues);
    aConfig.setsingularQueues(keepOrderSpecificValues);

    // Saving must happen before the read-back below, so that the returned snapshot matches the
    // persisted state.
    aConfig.save();

    return new ConfigInputsData(aConfig);
  }



  /**
   * Copies the first two elements of each row as Strings and ignores any further columns. A row
   * with fewer than two elements throws ArrayIndexOutOfBoundsException, and a non-String value
   * throws ClassCastException. An empty array yields an empty list. Example:
   * {{"in","a"},{"out","b"}} becomes [["in","a"],["out","b"]].
   */
  private static List<List<String>> parseDirectoriesArray(Object[][] aDirectoriesArray) {
    List<List<String>> result = new ArrayList<>();
    for (Object[] element : aDirectoriesArray) {
      List<String> entry = new ArrayList<>();
      entry.add((String) element[0]);
      entry.add((String) element[1]);
      result.add(entry);
    }
    return result;
  }


  /**
   * Builds an array with one row of two columns per entry. Example: two entries yield a 2x2 array
   * filled in list order. Any entry that is not exactly two elements aborts the conversion.
   */
  private static Object[][] parseDirectoriesList(List<List<String>> aDirectoriesList) {
    Object[][] result = new Object[aDirectoriesList.size()][2];
    int idx = 0;
    for (List<String> entry : aDirectoriesList) {
      if (entry.size() != 2)
        throw new IllegalArgumentException("entry[" + entry + "] should have exactly 2 elements");
      result[idx][0] = entry.get(0);
      result[idx][1] = entry.get(1);
      idx++;
    }
    return result;

  }


  /**
   * Stores each argument unchanged, with no range or null checks. Ports, timeouts and the interval
   * are taken as given.
   */
  public ConfigInputsData(boolean aOmsActive, int aOmsPort,
      boolean aLpdActive, int aLpdPort, int aLpdTimeout,
      boolean aSapActive, String aSapClient, String aSapUserName,
      String aSapPassword, String aSapHost, String aSapSystemNo,
      String aSapRealOms, boolean aBCXOMAccepingNewJobs, boolean aDirectoryScanActive,
      int aDirectoryScanInterval,
      List<List<String>> aDirectoryScanDirectories,
      boolean aKeepOrderActive, String aKeepOrderSortVariables,
      boolean aKeepOrderForAllValues, String aKeepOrderSpecificValues) {
    super();

    omsActive = aOmsActive;
    omsPort = aOmsPort;
    lpdActive = aLpdActive;
    lpdPort = aLpdPort;
    lpdTimeout = aLpdTimeout;
    sapActive = aSapActive;
    sapClient = aSapClient;
    sapUserName = aSapUserName;
    sapPassword = aSapPassword;
    sapHost = aSapHost;
    sapSystemNo = aSapSystemNo;
    sapRealOms = aSapRealOms;
    bcxomAcceptingNewJobs = aBCXOMAccepingNewJobs;
    directoryScanActive = aDirectoryScanActive;
    directoryScanInterval = aDirectoryScanInterval;
    directoryScanDirectories = aDirectoryScanDirectories;
    keepOrderActive = aKeepOrderActive;
    keepOrderSortVariables = aKeepOrderSortVariables;
    keepOrderForAllValues = aKeepOrderForAllValues;
    keepOrderSpecificValues = aKeepOrderSpecificValues;
  }

  public boolean isOmsActive() {
    return omsActive;
  }

  public int getOmsPort() {
    return omsPort;
  }

  public boolean isLpdActive() {
    return lpdActive;
  }

  public int getLpdPort() {
    return lpdPort;
  }

  public int getLpdTimeout() {
    return lpdTimeout;
  }

  public boolean isSapActive() {
    return sapActive;
  }

  public boolean isBCXOMAcceptingNewJobs() {
    return bcxomAcceptingNewJobs;
  }

  public String getSapClient() {
    return sapClient;
  }

  public String getSapUserName() {
    return sapUserName;
  }

  public String getSapPassword() {
    return sapPassword;
  }

  public String getSapHost() {
    return sapHost;
  }

  public String getSapSystemNo() {
    return sapSystemNo;
  }

  public String getSapRealOms() {
    return sapRealOms;
  }

  public boolean isDirectoryScanActive() {
    return directoryScanActive;
  }

  public int getDirectoryScanInterval() {
    return directoryScanInterval;
  }

  public List<List<String>> getDirectoryScanDirectories() {
    return directoryScanDirectories;
  }

  public boolean isKeepOrderActive() {
    return keepOrderActive;
  }

  public String getKeepOrderSortVariables() {
    return keepOrderSortVariables;
  }

  public boolean isKeepOrderForAllValues() {
    return keepOrderForAllValues;
  }

  public String getKeepOrderSpecificValues() {
    return keepOrderSpecificValues;
  }
}
