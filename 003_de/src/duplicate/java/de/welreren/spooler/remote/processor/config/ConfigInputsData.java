/*
 * Carries the input-related settings of the spooler's global Config as one immutable value, so
 * remote handlers can send them to a client and apply edited ones back. The Config constructor
 * reads thirteen values through getters and turns the directory table from an Object[][] into a
 * list of string pairs. applyToConfig does the reverse: it writes every field through setters,
 * saves, and returns a fresh instance read back from the same Config. The two private converters
 * keep the table's shape consistent in both directions.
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
  private final boolean bcxomAcceptingNewJobs;
  private final boolean directoryScanActive;
  private final int directoryScanInterval;
  /**
   * Each inner list is one directory entry holding exactly two strings, one for each of the two
   * columns of the Object[][] that Config uses.
   */
  private final List<List<String>> directoryScanDirectories;
  private final boolean keepOrderActive;
  private final String keepOrderSortVariables;
  private final boolean keepOrderForAllValues;
  private final String keepOrderSpecificValues;


  /**
   * Delegates to the field constructor, so values read from Config and plain values passed in fill
   * the fields in one place.
   */
  public ConfigInputsData(final Config aConfig) {
    this(aConfig.isUPSIn_activ(),
        aConfig.getUPSIn_Port(),
        aConfig.isLPDactiv(),
        aConfig.getLPDPort(),
        aConfig.getLPDTimeout(),
        aConfig.getIsBCXOMAcceptingNewJobs(),
        aConfig.isDirectoryScan(),
        aConfig.getScanTime(),
        parseDirectoriesArray(aConfig.getDirectory()),
        aConfig.isLogicalQueueActive(),
        aConfig.getSortVarsString(),
        aConfig.isAllQueueNamesValid(),
        aConfig.getValidQueueNames());
  }

  /**
   * The setters run in field order and save() comes after all of them, so the complete set is
   * written in one save. The returned object is built anew from Config, so it holds what Config
   * reports after saving rather than this instance's values.
   */
  public ConfigInputsData applyToConfig(final Config aConfig) {
    aConfig.setUPSIn_activ(omsActive);
    aConfig.setUPSIn_Port(omsPort);
    aConfig.setLPDactiv(lpdActive);
    aConfig.setLPDPort(lpdPort);
    aConfig.setLPDTimeout(lpdTimeout);
    aConfig.setIsBCXOMAcceptingNewJobs(bcxomAcceptingNewJobs);
    aConfig.setDirectoryScan(directoryScanActive);
    aConfig.setScanTime(directoryScanInterval);
    aConfig.setDirectory(parseDirectoriesList(directoryScanDirectories));
    aConfig.setsingularActiv(keepOrderActive);
    aConfig.setSortVarsString(keepOrderSortVariables);
    aConfig.setsingularAll(keepOrderForAllValues);
    aConfig.setsingularQueues(keepOrderSpecificValues);
    aConfig.save();
    return new ConfigInputsData(aConfig);
  }
  
  /**
   * Takes the first two elements of each row, cast to String. A row shorter than two throws
   * ArrayIndexOutOfBoundsException, and any extra columns are dropped. An empty array yields an
   * empty list.
   */
  private static List<List<String>> parseDirectoriesArray(Object[][] aDirectoriesArray) {
    List<List<String>> result = new ArrayList<List<String>>();
    for (Object[] element : aDirectoriesArray) {
      List<String> entry = new ArrayList<String>();
      entry.add((String) element[0]);
      entry.add((String) element[1]);
      result.add(entry);
    }
    return result;
  }
  
  /**
   * Sizes the result from the list and fills it row by row in list order; for example [["x","y"]]
   * becomes a 1x2 array whose row 0 holds "x" and "y".
   */
  private static Object[][] parseDirectoriesList(List<List<String>> aDirectoriesList) {
    Object[][] result = new Object[aDirectoriesList.size()][2];
    int idx = 0;
    for (List<String> entry : aDirectoriesList) {
      // Rejecting any other size here stops a short entry from leaving a null column and stops a
      // long entry from losing its extra values without notice.
      if (entry.size() != 2) {
        throw new IllegalArgumentException("entry[" + entry + "] should have exactly 2 elements");
      }
      result[idx][0] = entry.get(0);
      result[idx][1] = entry.get(1);
      idx++;
    }
    return result;
  }
  

  /**
   * The directory list is stored by reference, not copied, so later changes the caller makes to it
   * show through getDirectoryScanDirectories.
   */
  public ConfigInputsData(final boolean aOmsActive,
                          final int aOmsPort,
                          final boolean aLpdActive,
                          final int aLpdPort,
                          final int aLpdTimeout,
                          final boolean aBCXOMAccepingNewJobs,
                          final boolean aDirectoryScanActive,
                          final int aDirectoryScanInterval,
                          final List<List<String>> aDirectoryScanDirectories,
                          final boolean aKeepOrderActive,
                          final String aKeepOrderSortVariables,
                          final boolean aKeepOrderForAllValues,
                          final String aKeepOrderSpecificValues) {
    omsActive = aOmsActive;
    omsPort = aOmsPort;
    lpdActive = aLpdActive;
    lpdPort = aLpdPort;
    lpdTimeout = aLpdTimeout;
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
  public boolean isBCXOMAcceptingNewJobs() {
    return bcxomAcceptingNewJobs;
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
