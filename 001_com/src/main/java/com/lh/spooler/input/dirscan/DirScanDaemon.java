/*
 * Polls configured directories on its own thread and queues one task per matching file on an
 * executor, each with a new session. start builds a session service, loads config and launches the
 * thread; run, when scanning is enabled, first moves files from leftover session directories back
 * to their scan directory, then loops, scanning every directory and sleeping scanTime seconds, or
 * 30 seconds while scanning is off or the serial check fails. Config changes only raise a flag
 * that is acted on at the next pass. The executor is single-threaded while the logical queue is
 * active, a fixed pool otherwise.
 */
package com.lh.spooler.input.dirscan;

import com.lh.spooler.Config;
import com.lh.spooler.DataChangedEvent;
import com.lh.spooler.DataChangedListener;
import com.lh.spooler.SpoolerInt;
import com.lh.util.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/*
 * Dir Scan Daemon
 *
 */
public class DirScanDaemon implements Runnable {

    public static int KB_64 = 64 * 1024;

    /**
     * Synchronized on the class, so increments from concurrent threads are not lost; the counter
     * is static and shared by every daemon instance.
     */
    public static synchronized void increaseErrorsInARowCounter() {
        ERRORS_IN_A_ROW_COUNTER++;
    }

    public static synchronized void resetErrorsInARowCounter() {
        ERRORS_IN_A_ROW_COUNTER = 0;
    }

    static Logger log = Logger.getLogger("spooler.dir-scan-daemon");

    /**
     * Configured pool sizes outside 1 to 250 fall back to 10 in getThreadPoolSize.
     */
    private final static int THREAD_POOL_SIZE_DEFAULT = 10;
    private final static int THREAD_POOL_SIZE_MAX = 250;
    /**
     * restartSessions leaves any session directory containing an entry of this name untouched, and
     * onCreateNewJobError moves failed input into a directory of this name inside the input file's
     * directory.
     */
    static final String OMS_ERROR_DIR = ".oms-error";
    public static final String DIRSCAN_SESSION_PATH_KEY = "DIRSCAN_SESSION_PATH";
    //restart parameter definitions
    static final int CREATEJOB_RETRIES_DEFAULT = 10;
    private DirScanSessionService sessionService;
    private int threadPoolSize = getThreadPoolSize();
    SpoolerInt spooler;

    boolean dirScanFlag = false;
    /**
     * Starts true, so the executor built by the field initializer below is a single-thread one
     * until refreshValues reads the logical-queue setting.
     */
    boolean singleThread = true;
    int sleepTime;
    boolean configChanged = false;
    long[] changedDates;
    /**
     * Rows of [directory path, filename filter], as read by run and readin.
     */
    Object[][] directorys;
    Config config;
    //threadpool
    ExecutorService execServiceActual = getExecutor();
    private static long ERRORS_IN_A_ROW_COUNTER = 0;
    private Thread t;
    /**
     * Set by stop; run checks it before the restart pass and before each loop pass.
     */
    private boolean stopMe;

    /**
     * Errors from jbInit are logged and swallowed, so construction does not fail on them.
     */
    public DirScanDaemon(SpoolerInt _spooler) {
        spooler = _spooler;

        try {
            jbInit();
        } catch (Exception e) {
            log.error("init error", e);
        }
    }

    /**
     * Starten des Threads
     */
    public synchronized void start() {
        // Does nothing while a thread exists. refreshValues runs before the thread starts so that,
        // after a stop, a shut-down executor is replaced before any file is queued.
        if (t == null) {
            t = new Thread(this);
            t.setName("Dirscan");
            stopMe = false;
            sessionService = new DirScanSessionService();
            refreshValues();
            t.start();
        }
    }

    /**
     * Stoppen des Threads
     */
    public synchronized void stop() {
        if (t != null) {
            // The interrupt ends a pending sleep in run early; the loop then sees stopMe and
            // exits.
            stopMe = true;
            try {
                t.interrupt();
            } catch (Exception e) {
            }

            t = null;
        }

        if (execServiceActual != null) {
            try {
                // shutdown lets queued tasks finish; a later start gets a new executor from
                // refreshValues.
                execServiceActual.shutdown();
            } catch (Throwable t) {
                log.warn(t);
            }
        }
    }

    /**
     * Parses the property as an int, so a non-numeric value throws NumberFormatException; for
     * example "300" or "0" gives 10, and "25" gives 25.
     */
    private synchronized int getThreadPoolSize() {
        int threadPoolSize = Integer.parseInt(Config.getProperty("spooler.dirscan.thread-pool.size",
                String.valueOf(THREAD_POOL_SIZE_DEFAULT)));

        if ((threadPoolSize > THREAD_POOL_SIZE_MAX) || (threadPoolSize < 1)) {
            threadPoolSize = THREAD_POOL_SIZE_DEFAULT;
        }

        return threadPoolSize;
    }

    /**
     * Negative retry counts clamp to 0, so "-3" gives 0; an absent property gives 10.
     */
    static int getCreateJobRetries() {
        int retries = Integer.parseInt(Config.getProperty("spooler.dirscan.createjob.retries",
                String.valueOf(CREATEJOB_RETRIES_DEFAULT)));
        if (retries < 0) {
            retries = 0;
        }
        return retries;
    }

    /**
     * Shuts down the old executor, which still runs its queued tasks, and builds a new one from
     * the logical-queue flag and the current threadPoolSize, which refreshValues sets first.
     */
    private synchronized void switchExecutor() {
        if (execServiceActual != null) {
            execServiceActual.shutdown();
        }
        singleThread = config.isLogicalQueueActive();
        if (singleThread) {
            execServiceActual = Executors.newSingleThreadExecutor();
        } else {
            execServiceActual = Executors.newFixedThreadPool(threadPoolSize);
        }
    }

    /**
     * Creates the executor lazily; only the field initializer calls it, while singleThread is
     * still true.
     */
    private synchronized ExecutorService getExecutor() {
        if (execServiceActual == null) {
            if (singleThread) {
                execServiceActual = Executors.newSingleThreadExecutor();
            } else {
                execServiceActual = Executors.newFixedThreadPool(threadPoolSize);
            }
        }
        return execServiceActual;
    }

    /**
     * Reads the scan settings once; the listener only sets configChanged, so the reload happens
     * later on the daemon thread.
     */
    private void jbInit() throws Exception {
        config = spooler.getConfig();
        dirScanFlag = spooler.getConfig()
            .isDirectoryScan();
        directorys = spooler.getConfig()
            .getDirectory();
        sleepTime = spooler.getConfig()
            .getScanTime();
        changedDates = new long[directorys.length];
        config.addDataChangedListener(new com.lh.spooler.DataChangedListener() {

            public void dataChanged(DataChangedEvent e) {
                config_dataChanged(e);
            }
        });
    }

    /**
     * Run Methode des Threads
     */
    public void run() {
        if (!stopMe) {
            //restart behaviour:
            //find "crashed" sessions
            //and proceed after data errors.
            if (dirScanFlag && config.isSernoOK()) {
                if (configChanged) {
                    refreshValues();
                    configChanged = false;
                }
                // One restart pass per run: a failure in one directory is logged and the next
                // directory is still handled.
                for (int i = 0; i < directorys.length; i++) {
                    File file = new File(directorys[i][0].toString());
                    if (file.isDirectory()) {
                        try {
                            restartSessions(file);
                        } catch (Exception e) {
                            log.error("restart sessions failed", e);
                        }
                    }
                }
            }
            // restart behaviour end. 
        }

        while (!stopMe) {
            if ((dirScanFlag) && (config.isSernoOK())) {
                if (configChanged) {
                    refreshValues();
                    configChanged = false;
                }

                for (int i = 0; i < directorys.length; i++) {
                    File file = new File(directorys[i][0].toString());
                    if (file.isDirectory()) {
                        // Column 1 holds the filename filter; "*.vol" selects the vol branch in
                        // readin.
                        readin(file, directorys[i][1].toString());
                    }
                }

                try {
                    // sleepTime is in seconds, so 5 gives a 5000 ms pause between passes.
                    Thread.sleep(sleepTime * 1000);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Config is still reloaded while idle, so turning scanning on is picked up without
                // a restart.
                if (configChanged) {
                    refreshValues();
                    configChanged = false;
                }

                try {
                    // Warteschleife wenn keine Konfiguration für Verzeichisscannen vorhanden ist
                    Thread.sleep(30000);
                } catch (java.lang.Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Finds subdirectories whose lower-cased names start with "session" and end with "lock.dir";
     * for each one that has no .oms-error entry, it moves the plain files back into the scan
     * directory, then deletes the session directory and a sibling whose name drops the final four
     * characters.
     */
    private void restartSessions(File aScanDirectory) throws Exception {
        // restart all session Files in a directory, delete the session file at the end.
        File[] sessionDirList = aScanDirectory.listFiles(new FilenameFilter() {

            /**
             * Annahme von Files im Filter
             * @param dir Directory
             * @param name String
             * @return boolean
             */
            public boolean accept(File dir, String name) {
                return (new File(dir, name).isDirectory() && (name.toLowerCase().endsWith("lock.dir")) && (name.toLowerCase()
                    .startsWith("session")));
            }
        });

        for (File sessionDir : sessionDirList) {
            File omsError = new File(sessionDir, OMS_ERROR_DIR);
            if (!omsError.exists()) {
                File[] fileList = sessionDir.listFiles(new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        // Keeps non-directory entries, except names that, in lower case, both
                        // start with "session" and end with "txt".
                        return (((!name.toLowerCase()
                                     .endsWith("txt")) || (!name.toLowerCase()
                                                              .startsWith("session"))) && (!new File(dir, name).isDirectory()));
                    }
                });
                for (File file : fileList) {
                    try {
                        // A failed move is logged and the remaining files are still moved.
                        Files.safeMove(file, new File(aScanDirectory, file.getName()));
                    } catch (Exception e) {
                        log.error("restart of session file failed" + file);
                    }
                }
                int ct = 0;
                // ct++ < 20 admits ct values 1 to 20, so there are at most 20 delete attempts,
                // with a 1 s pause after each failure.
                while (ct++ < 20) {
                    log.debug("delete session trial #" + ct);
                    if (Files.delete(sessionDir)) {
                        log.debug("session deletion succeeded");
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }
                // Runs whether or not the loop deleted the directory; for example session7lock.dir
                // gives session7lock.
                Files.delete(new File(sessionDir.getAbsolutePath()
                        .substring(0, sessionDir.getAbsolutePath().length() - 4)));
            }
        }
    }

    /**
     * Einlesen von Files aus einem Directory mit entsprechendem Filter
     * @param dir File
     * @param fname String
     */
    private void readin(File dir, String fname) {
        // A filter equal to "*.vol", ignoring case, uses volFilter and DirScanDaemonVolTask; any
        // other filter is applied to the full listing by getFileList and uses DirScanDaemonTask.
        if (!fname.toLowerCase()
                  .equals("*.vol")) {
            File[] list = dir.listFiles();

            if ((list != null) && (list.length >= 1)) {
                // Files by filename
                list = getFileList(list, fname);

                if (list.length < 1) {
                    return;
                }
                try {
                    // If sorting throws, the files are queued in listing order.
                    QuickFileSorter.sort(list);
                } catch (Exception e) {
                    //unable to sort list. do not sort.
                    log.warn("unable to sort file list", e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("In " + dir + " " + list.length + " Files gefunden");
                }
                DirScanDaemonAbstractTask scanTask = null;
                for (int j = 0; j < list.length; j++) {
                    try {
                        // Each file gets its own session before its task is built; the task
                        // carries the shared session service, the session and the file.
                        DirScanSession session = sessionService.createSession(list[j]);
                        if (log.isDebugEnabled()) {
                            log.debug("adding File : " + list[j].getAbsolutePath() +
                                      (singleThread ? " to Single-Thread-Pool" :
                                       " to Multi-Thread-Pool") + ", Session Number : " + session);
                        }
                        scanTask = new DirScanDaemonTask();
                        scanTask.setSessionService(sessionService);
                        scanTask.setSession(session);
                        scanTask.setScanFile(list[j]);
                        // Once the executor is shut down, execute throws
                        // RejectedExecutionException, which the Exception handler below logs.
                        execServiceActual.execute(scanTask);
                    } catch (FileNotFoundException e) {
                        // A FileNotFoundException is only logged as a warning, and the loop goes
                        // on with the next file.
                        log.warn(e.getMessage(), e);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            File[] list = dir.listFiles(new volFilter());

            // listFiles returns null on an I/O error; as in the branch above, nothing is queued then.
            if ((list != null) && (list.length >= 1)) {
                try {
                    QuickFileSorter.sort(list);
                } catch (Exception e) {
                    //unable to sort list. do not sort.
                    log.warn("unable to sort finter list", e);
                }
                DirScanDaemonAbstractTask scanTask = null;
                for (int j = 0; j < list.length; j++) {
                    try {
                        DirScanSession session = sessionService.createSession(list[j]);
                        if (log.isDebugEnabled()) {
                            log.debug("adding File : " + list[j].getAbsolutePath() +
                                      (singleThread ? " to Single-Thread-Pool" :
                                       " to Multi-Thread-Pool") + ", Session Number : " + session);
                        }
                        scanTask = new DirScanDaemonVolTask();
                        scanTask.setSessionService(sessionService);
                        scanTask.setSession(session);
                        scanTask.setScanFile(list[j]);
                        execServiceActual.execute(scanTask);
                    } catch (FileNotFoundException e) {
                        log.warn(e.getMessage(), e);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Werte aktualisieren
     */
    private void refreshValues() {
        // Re-reads all scan settings from the spooler's config; called from start and from run
        // whenever configChanged is set.
        dirScanFlag = spooler.getConfig()
            .isDirectoryScan();
        directorys = spooler.getConfig()
            .getDirectory();
        sleepTime = spooler.getConfig()
            .getScanTime();
        changedDates = new long[directorys.length];
        //refresh thread count
        threadPoolSize = getThreadPoolSize();
        log.debug("Thread-Pool-Size : " + threadPoolSize);
        // The executor is replaced when the logical-queue setting differs from the current
        // mode or when it has been shut down.
        if ((singleThread != config.isLogicalQueueActive()) || (execServiceActual == null)
                || execServiceActual.isShutdown()) {
            switchExecutor();
        }
        log.debug("Single Thread : " + singleThread);
        if (singleThread) {
            log.debug("Thread-Pool-Size : " + 1);
        } else {
            log.debug("Thread-Pool-Size : " + threadPoolSize);
        }
        // Clearing the flag here too means a change flagged before start is not applied a second
        // time at the first pass.
        configChanged = false;
    }

    /**
     * Verarbeitung der Config Änderung
     * @param e DataChangedEvent
     */
    void config_dataChanged(DataChangedEvent e) {
        // May run on the thread that fires the event; it only sets the flag, leaving the reload to
        // run.
        configChanged = true;
    }

    /**
     * Keeps the entries that DirScanFileFilter accepts for aFilter, in their input order, and
     * returns an empty array when none match.
     */
    private File[] getFileList(File[] aFilesList, String aFilter) {
        List<File> returnFiles = new ArrayList<>();
        DirScanFileFilter filter = new DirScanFileFilter();

        filter.setFilter(aFilter);
        for (File file : aFilesList) {
            if (filter.accept(file)) {
                returnFiles.add(file);
            }
        }
        return returnFiles.toArray(new File[0]);
    }
}
