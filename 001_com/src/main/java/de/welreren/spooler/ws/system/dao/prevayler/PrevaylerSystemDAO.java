/*
 * Persists a counter, reached through next, reset and interval, by keeping a RAMSystemDAO as a
 * Prevayler prevalent system under prevaylerBase. start opens the store. If that throws, it reads
 * the counters left by an OMS 3.5 installation from the job-handler GUID store and the
 * ../etc/system store, renames those stores with a .migrated suffix, reopens the store, and resets
 * the counter above the larger legacy value when the current one is lower. On each start it then
 * snapshots, trims old journals and schedules a snapshot every ten minutes. setFactory and
 * setPrevaylerBase must be called first.
 */
package de.welreren.spooler.ws.system.dao.prevayler;

import com.lh.spooler.Config;
import com.lh.spooler.prevayler.GUIDGenerator;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.system.SystemDAO;
import de.welreren.spooler.ws.system.dao.ram.RAMSystemDAO;
import de.welreren.util.PrevaylerUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

//--- interface implementation --------------------------------------------------------------

public class PrevaylerSystemDAO implements SystemDAO {

  //--- fields --------------------------------------------------------------------------------

                public static Log   log = LogFactory.getLog("spooler.ws.system.prevayler-system-dao");

                private SpoolerFactory factory;

                /**
                 * This has no default, so it must be set before start.
                 */
                private String      prevaylerBase;

                private Prevayler   prevayler;
                private SystemDAO   core;


  //--- accessor ------------------------------------------------------------------------------

  /**
   * Set base directory of prevayler portable object storage.
   *
   * @param aPrevaylerBase
   */
  public void setPrevaylerBase(String aPrevaylerBase) {
    prevaylerBase = aPrevaylerBase;
  }

  /**
   * Set spooler system.
   *
   * @param aFactory
   */
  public void setFactory(SpoolerFactory aFactory) {
    factory = aFactory;
  }

  // --- service methods -----------------------------------------------------------------------

  /**
   * Start prevayler based persistent counters.
   */
  public void start() throws Exception {
    try {
      prevayler = getPrevaylerFactory().create();
      core = (SystemDAO)prevayler.prevalentSystem();
    }
    catch(Exception e) {
      // The prevayler is non-null here only if create succeeded and the cast failed. It is closed
      // before the directory is reopened below.
      if(prevayler != null) prevayler.close();

      OMS35CountersToken  token;

      // Passing false reads the unsuffixed legacy locations. When a store is absent, its value
      // stays 0 and its directory stays null.
      token = readOMS35SystemCounters(false);

      // A null directory is skipped, so only the stores that were found get renamed.
      renameMigratedFiles(token.jobHandlerGUIDPrevaylerDir);
      renameMigratedFiles(token.systemIDPrevaylerDir);

      // If this second create also throws, start fails.
      prevayler = getPrevaylerFactory().create();
      core = (SystemDAO)prevayler.prevalentSystem();

      // For example, GUID 41 and system 57 give 57. A negative maximum is clamped to 0.
      long  maxLegacyValue = Math.max(token.jobHandlerGUID, token.systemID);
            maxLegacyValue = maxLegacyValue < 0 ? 0 : maxLegacyValue;

      // The current value is probed through the same journaled Next_TX transaction that callers
      // use.
      long  currentValue = next();

      if(currentValue < maxLegacyValue) {
        log.info("migrating oms-3.5 counters: system[" + token.systemID + "] guid[" + token.jobHandlerGUID + "]");

        // With a maximum of 57, the counter is reset to 58 and next is called again only to log
        // the resulting value.
        reset(maxLegacyValue + 1);
        currentValue = next();

        log.info("oms-3.5 counters migrated: system[" + token.systemID + "] guid[" + token.jobHandlerGUID + "] -> current[" + currentValue + "]");
      }
      else {
        log.info("oms-3.5 counters skipped: system[" + token.systemID + "] guid[" + token.jobHandlerGUID + "] -> current[" + currentValue + "]");
      }
    }

    // This snapshot captures the restored or migrated state. The trim then removes journals older
    // than it, keeping the last one started before it.
    prevayler.takeSnapshot();
    cleanPrevaylerDir(prevaylerBase);
    PrevaylerUtil.scheduleSnapshotTask(factory.getSpooler().getSystemTimer(), 10*60*1000L, prevayler, prevaylerBase);

    log.info("started: prevayler-base[" + prevaylerBase + "]");
  }

  /**
   * Stop prevayler based persistent counters.
   */
  public void stop() {
    if(prevayler != null) {
      try {
        prevayler.takeSnapshot();
        prevayler.close();
      }
      catch(Exception e) {
        log.error("can't close prevayler", e);
      }
    }

    log.info("stopped");
  }

  /**
   * Clean prevayler directory.
   *
   * @param aDirName
   */
  private void cleanPrevaylerDir(String aDirName) {
    // Errors are logged and swallowed, so a failed trim does not stop start.
    try { PrevaylerUtil.trimTransactionLogs(aDirName); }
    catch(Exception e) {
      log.error("can't clean prevayler-dir: [" + aDirName + "]", e);
    }
  }

  /**
   * Get the configured prevayler factory.
   *
   * @return
   */
  protected PrevaylerFactory getPrevaylerFactory() {
    RAMSystemDAO        systemService;
    PrevaylerFactory    factory;

    systemService = new RAMSystemDAO();
    // Value 0 and interval 1000 apply only when prevaylerBase holds no saved state.
    systemService.setValue(0L);
    systemService.setInterval(1000L);

    factory = new PrevaylerFactory();

    factory.configurePrevalentSystem(systemService);
    factory.configurePrevalenceDirectory(prevaylerBase);

    factory.configureTransactionDeepCopy(false);
    // The journal rolls over at 100 * 1024 = 102400 bytes.
    factory.configureJournalFileSizeThreshold(100 * 1024);

    return factory;
  }

  // --- spooler system - system service  ------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public long interval() throws Exception {
    // The value is read straight from the prevalent system, without a transaction.
    return core.interval();
  }

  /** {@inheritDoc} */
  @Override
  public long next() throws Exception {
    // The transaction result is cast to Long and unboxed.
    return (Long)prevayler.execute(new Next_TX());
  }

  /** {@inheritDoc} */
  @Override
  public void reset(long aInitialValue) throws Exception {
    prevayler.execute(new Reset_TX(aInitialValue));
  }

  // --- oms-3.5 migration ---------------------------------------------------------------------

  /**
   * Read OMS 3.5 Job Handler GUID generator.
   *
   * @param aToken
   * @param aMigrated
   * @return
   * @throws Exception
   */
  private OMS35CountersToken readOMS35JobHandlerGUID(OMS35CountersToken aToken, boolean aMigrated) throws Exception {
    factory.getSpooler().getConfig();
    String  homeDirName = Config.getProperties().getProperty("spooler.job-handler.home", "");
            // A missing or blank property falls back to the absolute path of the working
            // directory.
            homeDirName = homeDirName.trim().length() == 0 ? new File("").getAbsolutePath() : homeDirName;
            homeDirName = aMigrated ? homeDirName + ".migrated" : homeDirName;

    // The legacy store is expected at <home>/data/id.
    File    prevaylerDir = new File(new File(homeDirName, "data"), "id");

    if(prevaylerDir.exists()) {
      String    prevaylerPath = prevaylerDir.getAbsolutePath();

      log.info("reading job-handler-guid -> prevayler[" + prevaylerPath + "]");

      long          maxValue = 0;
      Prevayler     prevayler = null;

      try {
        PrevaylerFactory    factory;

        factory = new PrevaylerFactory();

        factory.configureTransactionDeepCopy(false);
        factory.configurePrevalentSystem(new GUIDGenerator());
        factory.configurePrevalenceDirectory(prevaylerPath);

        prevayler = factory.create();

        GUIDGenerator         guid;

        guid = (GUIDGenerator)prevayler.prevalentSystem();

        Map<String, Long>        map;

        map = guid.getIDMap();

        // The largest ID in the map wins. An empty map leaves 0.
        for(Long  next:map.values()) {
          if(next > maxValue) maxValue = next;
        }
      }
      finally {
        // The legacy Prevayler is closed even when reading fails, and the exception then
        // propagates to start.
        if(prevayler != null) prevayler.close();
      }

      // These are set only when the directory exists. Otherwise the token keeps 0 and null.
      aToken.jobHandlerGUID = maxValue;
      aToken.jobHandlerGUIDPrevaylerDir = prevaylerDir;
    }

    return aToken;
  }

  /**
   * Read OMS 3.5 System service counters.
   *
   * @param aToken
   * @param aMigrated
   * @return
   * @throws Exception
   */
  private OMS35CountersToken readOMS35SystemService(OMS35CountersToken aToken, boolean aMigrated) throws Exception {
    de.welreren.spooler.dao.system.prevayler.PrevaylerSystemDAO    legacyDAO = null;

    try {
      // This path is relative to the working directory.
      String        fileName = "../etc/system";

      fileName = aMigrated ? fileName + ".migrated" : fileName;

      if(new File(fileName).exists()) {
        // This legacy DAO is a different class from another package that shares this simple name.
        legacyDAO = new de.welreren.spooler.dao.system.prevayler.PrevaylerSystemDAO(fileName);
        legacyDAO.start();

        // The ID of the locator that getNext returns is used as the legacy system value.
        ObjectLocator   locator = legacyDAO.getNext();

        aToken.systemID = locator.getID();
        aToken.systemIDPrevaylerDir = new File(fileName);
      }
    }
    catch(Throwable e) {
      // A failure reading the legacy system store aborts the migration, so the new counter is
      // never reset from the GUID value alone.
      throw new Exception("can't read oms-3.5 system counters", e);
    }
    finally {
      // The legacy DAO is stopped in all cases, including after a failure.
      if(legacyDAO != null) legacyDAO.stop();
    }

    return aToken;
  }

  /**
   * Read OMS 3.5 prevayler based counters.
   *
   * @return
   * @throws Exception
   */
  private OMS35CountersToken readOMS35SystemCounters(boolean aMigrated) throws Exception {
    OMS35CountersToken    token;

    token = new OMS35CountersToken();

    // The GUID store is read first and the system store second. An exception from either one
    // aborts the whole read.
    token = readOMS35JobHandlerGUID(token, aMigrated);
    token = readOMS35SystemService(token, aMigrated);

    return token;
  }

  /**
   * Mark an OMS35 prevayler related file as migrated by appending
   * the <code>.migrated</code> suffix to its name.
   *
   * @param aFile
   */
  private void renameMigratedFiles(File aFile) {
    if(aFile == null) return;

    // The new name stays in the same parent directory. For example, data/id becomes
    // data/id.migrated.
    aFile.renameTo(new File(aFile.getParentFile(), aFile.getName() + ".migrated") );
  }

  // --- inner classes -------------------------------------------------------------------------

  /**
   * Hold id generator counters discovered in old OMS 3.5 installation.
   */
  private static class OMS35CountersToken {
    /**
     * These fields default to 0 and null when no legacy store was found.
     */
    public   long     systemID;
    public   File     systemIDPrevaylerDir;
    public   long     jobHandlerGUID;
    public   File     jobHandlerGUIDPrevaylerDir;
  }
}
