/*
 * Moves an incoming file into a new session folder beside it and later deletes that folder.
 * createSession names the folder from a number drawn from the system service, writes a small info
 * file there and moves the original in under its own name. It records the home, folder name, lock
 * name and work file name in the session's property map. getSessionWorkFile and closeSession
 * rebuild paths from that map alone, so they need a session carrying those keys, as createSession
 * produces.
 */
package com.lh.spooler.input.dirscan;

import com.lh.spooler.Spooler;
import com.lh.util.Files;

import de.welreren.spooler.ws.system.SystemService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DirScanSessionService {
    Logger log = Logger.getLogger("spooler.dir-scan-daemon.session-service");

    /** wird für Ermittlung Session-Nummer verwendet */
    private SystemService systemService = (Spooler.getSpoolerInstance())
                                              .getSystemService();

    public DirScanSession createSession(File aOriginalFile) throws Exception {
        DirScanSession session = null;
        PrintWriter pWriter = null;
        try {
            File home = aOriginalFile.getParentFile();

            // Each call draws a new number, e.g. 42 gives the lock name "session42lock" and the
            // folder "session42lock.dir" next to the original file.
            String uniqueID = String.valueOf(systemService.getNext());
            String sessionLock = "session" + uniqueID + "lock";
            File sessionDir = new File(home, sessionLock + ".dir");

            // mkdir fails if the folder already exists or its parent is missing; no cleanup runs
            // in that case because session is still null.
            if (!sessionDir.mkdir()) {
                throw new Exception("can not create session-dir: " +
                                    sessionDir.getAbsolutePath());
            }

            // workfile == original name
            File workFile = new File(sessionDir, aOriginalFile.getName());

            // session.home holds an absolute path and the other entries hold bare names;
            // getSessionWorkFile and closeSession join them again.
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("session.home", home.getAbsolutePath());
            properties.put("session.dir", sessionDir.getName());
            properties.put("session.lock", sessionLock);
            properties.put("session.workfile", workFile.getName());
            session = new DirScanSession();
            session.setProperties(properties);

            // write session info
            File sessionInfoFile = new File(sessionDir,
                                            sessionLock + "_info.txt");
            // The name and size are written while the original still lies in the scanned
            // directory, before the move below.
            pWriter = new PrintWriter(new FileOutputStream(
                                                   sessionInfoFile));
            pWriter.println("Filename : " + aOriginalFile.getName());
            pWriter.println("Groesse  : " + aOriginalFile.length());
            pWriter.flush();

            // Renaming the file onto its own path serves as a check before the move; a false
            // result aborts the call and removes the session folder.
            if (!aOriginalFile.canRead() || !aOriginalFile.canWrite() ||
                    !aOriginalFile.renameTo(aOriginalFile)) {
                throw new Exception("cannot read or write file " +
                                    aOriginalFile.getAbsolutePath());
            }

            Files.safeMove(aOriginalFile, workFile);

            if (log.isDebugEnabled()) {
                log.debug("created session : " + session);
            }
        } catch (FileNotFoundException e) {
            // Once the session object exists, the writer is closed before closeSession, because
            // the info file lies inside the folder being deleted; this exception is rethrown as
            // is, while any other failure is wrapped.
            if (session != null) {
                try {
                    pWriter.close();
                } catch (Throwable e1) {
                }

                closeSession(session);
            }

            throw e;
        } catch (Throwable t) {
            if (session != null) {
                try {
                    pWriter.close();
                } catch (Throwable e) {
                }

                closeSession(session);
            }

            throw new Exception("can not create session", t);
        } finally {
            // close pWriter
            try {
                // Also runs after the catch blocks; closing an already closed PrintWriter has no
                // effect, and the exception from a null writer is swallowed here.
                pWriter.close();
            } catch (Throwable e) {
            }
        }

        return session;
    }

    public File getSessionWorkFile(DirScanSession aSession) throws Exception {
        if (aSession == null) {
            throw new Exception("no session");
        }

        Map<String, String> properties = aSession.getProperties();

        if (properties == null) {
            throw new Exception("no properties");
        }

        // Rebuilt as home, then folder, then work file name, e.g.
        // /in/session42lock.dir/report.txt; a missing file throws instead of returning a path.
        File workFile = new File(new File(properties.get("session.home"),
                                          properties.get("session.dir")),
                                 properties.get("session.workfile"));

        if (!workFile.exists()) {
            throw new Exception("workFile doesn't exist " +
                                workFile.getAbsolutePath());
        }

        if (log.isDebugEnabled()) {
            log.debug("returning workfile : " + workFile.getAbsolutePath());
        }

        return workFile;
    }

    public void closeSession(DirScanSession aSession) throws Exception {
        if (aSession == null) {
            throw new Exception("no session");
        }

        Map<String, String> properties = aSession.getProperties();

        if (properties == null) {
            throw new Exception("no properties");
        }

        File sessionDir = new File(properties.get("session.home"),
                                   properties.get("session.dir"));

        // A missing folder counts as an error, so closing the same session a second time throws.
        if (!sessionDir.exists()) {
            throw new Exception("sessionDir doesn't exist " +
                                sessionDir.getAbsolutePath());
        }

        // try 20 times * 1 second to delete dir
        int ct = 0;

        // Up to 20 delete attempts, with a one-second pause after each failure, so about 20
        // seconds at most; if all of them fail, the method still returns normally and logs the
        // session as closed.
        while (ct++ < 20) {
            log.debug("delete session trial #" + ct);

            if (Files.delete(sessionDir)) {
                log.debug("session deletion succeeded");

                break;
            } else {
                Thread.sleep(1000);
            }
        }

        log.debug("session closed : " + aSession);
    }

    /**
     * Replaces the service the field took from the spooler singleton at construction; later
     * createSession calls draw their numbers from the new one.
     */
    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }
}
