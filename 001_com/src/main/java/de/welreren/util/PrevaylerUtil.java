package de.welreren.util;

import java.io.File;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.implementation.PrevaylerDirectory;
import org.prevayler.util.SnapshotScheduler;

public class PrevaylerUtil {

  //--- constants -----------------------------------------------------------------------------

  // ... log4j related ...
  public static final Logger    log = Logger.getLogger("util.prevayler");

  //--- static methods ------------------------------------------------------------------------

  /**
   * Remove prevayler logs files.
   * <p/>
   * If there is no snapshot file nothing is removed. If there is a snapshot file, files older than the
   * latest snapshot are removed, except the last journal log started before it (like <code>1_2.001</code>
   * journal file and <code>1_2.snapshot</code> snapshot file) and files starting with <code>ij-filterable</code>.
   */
  @SuppressWarnings("IfStatementWithoutBraces")
  public static void trimTransactionLogs(final String aDir) throws Exception {

    PrevaylerDirectory  prevaylerDir = new PrevaylerDirectory(aDir);
    File                latestSnapshot = prevaylerDir.latestSnapshot();

    // ... for not started prevayler in this directory snapshot is null. And we need do nothing in this case.
    if(latestSnapshot != null) {

      // Lists the snapshot's own directory, which holds both snapshot and journal files.
      File[]              childs = new File(latestSnapshot.getParent()).listFiles();

      // ... if the parent directory of prevayler can't be listed we need do nothing.
      if(childs != null) {
        long                lastSnapshotVersion = PrevaylerDirectory.snapshotVersion(latestSnapshot);
        long                prevLogVersion = -1;

        for(int i = 0; i < childs.length; i++) {
          File      child = childs[i];
          // Presumably returns a negative value for non-journal files, so they never become the
          // kept journal.
          long      logVersion = PrevaylerDirectory.journalVersion(child);

          // Finds the newest journal that starts before the snapshot; it may hold transactions
          // after the snapshot and must be kept, e.g. snapshot 5 keeps journal 3 when journals are
          // 1 and 3.
          if(logVersion > prevLogVersion && logVersion < lastSnapshotVersion) {
            prevLogVersion = logVersion;
          }
        }

        if(prevLogVersion > -1) {
          for(int i = 0; i < childs.length; i++) {
            File    child = childs[i];
            String  fileName = child.getName();

            // ... if number log version less than log version, inspected on upper "for" statement, than delete the file.
            if(!fileName.startsWith("ij-filterable")) {
              // A file whose name does not parse is skipped and never deleted.
              long          currentVersion = -2; // don't match filter with -1

              try { currentVersion = Long.parseLong(fileName.substring(0, fileName.indexOf("."))); }
              catch(Exception e) {
                log.warn("can't parse current file verison data: [" + child.getAbsolutePath() + "]", e);
                continue;
              }

              // The snapshot itself and anything newer are kept.
              if(currentVersion < lastSnapshotVersion && currentVersion != prevLogVersion) {
                child.delete();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Create anonymous prevayler snapshot listener.
   *
   * @param aSnapshotTakenRunnable snapshot finished handler
   * @return prevayler snapshot listener
   */
  public static SnapshotScheduler.Listener createPrevaylerSnapshotListener(final Runnable aSnapshotTakenRunnable) {
    return new SnapshotScheduler.Listener() {
      public void snapshotError(final Prevayler prevayler, final Error error, final long prevaylerDate,
                                final long systemDate) {
        log.error("shapshot error", error);
      }

      public void snapshotException(final Prevayler prevayler, final Exception exception, final long prevaylerDate,
                                    final long systemDate) {
        log.error("shapshot exception", exception);
      }

      public void snapshotShutdown(final Prevayler prevayler, final long prevaylerDate,
                                   @SuppressWarnings("UnusedParameters") final long systemDate) {
        ;
      }

      public void snapshotStarted(final Prevayler prevayler, final long prevaylerDate,
                                  @SuppressWarnings("UnusedParameters") final long systemDate) {
        ;
      }

      public void snapshotTaken(@SuppressWarnings("UnusedParameters") final Prevayler prevayler, final long prevaylerDate,
                                @SuppressWarnings("UnusedParameters") final long systemDate) {
        // Runs only after a successful snapshot, so trimming never deletes logs the snapshot does
        // not yet cover.
        aSnapshotTakenRunnable.run();
      }
    };
  }

  /**
   * Schedule prevayler snapshot job. Trim logs on finish each snapshot procedure.
   *
   * @param aTimer scheduling timer
   * @param aPeriod snapshot procedure period
   * @param aPrevayler prevayler
   * @param aPrevaylerDir prevayler data dir
   * @return the scheduled snapshot task
   */
  @SuppressWarnings("HardCodedStringLiteral")
  public static SnapshotScheduler scheduleSnapshotTask(Timer aTimer, long aPeriod, Prevayler aPrevayler, final String aPrevaylerDir) {
    SnapshotScheduler.Listener  listener;

    // prevayler-based scheduler agent - clean logs when snapshot taken
    listener = createPrevaylerSnapshotListener(new Runnable() {
      public void run() {
        try { PrevaylerUtil.trimTransactionLogs(aPrevaylerDir); }
        catch(Exception e) {
          log.error("cant' trim prevayler logs", e);
        }
      }
    });

    // A zero delay takes a snapshot as soon as the timer runs, then every period.
    SnapshotScheduler           scheduler = new SnapshotScheduler(aPrevayler, listener);
    aTimer.scheduleAtFixedRate(scheduler, 0, aPeriod);
    return scheduler;
  }
}
