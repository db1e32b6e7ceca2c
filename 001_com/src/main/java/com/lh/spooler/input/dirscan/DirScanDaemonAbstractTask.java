package com.lh.spooler.input.dirscan;

import com.lh.spooler.JobLocator;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.Files;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Base for a per-file task: it holds the session, and the session is closed only if the task marks
 * itself successful.
 */
public abstract class DirScanDaemonAbstractTask implements Runnable {

    protected Logger log = Logger.getLogger("spooler.dir-scan-daemon.task");
    protected boolean success = false;
    protected Throwable throwable;
    protected DirScanSessionService sessionService;
    protected DirScanSession session;
    protected File scanFile;

    /**
     * Both the service and the session must be set; the work file comes from the session service.
     */
    protected File getWorkFile() throws Exception {
        if (sessionService == null) {
            throw new Exception("no SessionService");
        }
        if (session == null) {
            throw new Exception("no Session");
        }
        return sessionService.getSessionWorkFile(session);
    }

    protected void taskFinished() {
        if ((sessionService != null) && (session != null)) {
            try {
                // On failure the session stays open, so its files remain in the session directory
                // for a restart to recover.
                if (success) {
                    sessionService.closeSession(session);
                } else {
                    log.error("didn't close session due to task error", throwable);
                }
            } catch (Throwable t) {
                log.error("couldn't close session" + session, t);
            }
        }
    }

    /**
     * Records the error on the job, then moves the input into the .oms-error directory next to it,
     * so no further polls pick it up.
     */
    protected void onCreateNewJobError(Throwable aError, File aFile, JobLocator aLocator, String aOriginalFileName) {

        // Each step has its own catch, so a failure to record the error still lets the file be
        // moved.
        try {
            JobHandlerUtil.addJobErrorMessage(aLocator, "can not commit job. reason: " + aError.getMessage());
        } catch (Throwable t) {
            log.error("can not abort job", t);
        }

        try {
            File errorDir = new File(aFile.getParentFile(), DirScanDaemon.OMS_ERROR_DIR);
            // With a locator, the name becomes job-<infoJobID>-<jobID>_<original>; for example
            // info 3 and job 7 give job-3-7_a.txt.
            String newFileName =
            aLocator == null ? aOriginalFileName : "job-" + aLocator.getInfoJobID() + "-"
                    + aLocator.getJobID() + "_" + aOriginalFileName;
            File fileNewLocation = new File(errorDir, newFileName);
            log.error(
                "can not add new job to the spooler. try to move input data: "
                        + aFile.getAbsolutePath() + " --> " + fileNewLocation.getAbsolutePath(),
                aError);

            Files.safeMove(aFile, fileNewLocation);
        } catch (Throwable t) {
            log.error("can not move input data", t);
        }
    }

    /**
     * Get the Value of success.
     * @return Value of success.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Set the Value of success.
     * @param success Value to assign to success.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Get the Value of throwable.
     * @return Value of throwable.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Set the Value of throwable.
     * @param throwable Value to assign to throwable.
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * Get the Value of sessionService.
     * @return Value of sessionService.
     */
    public DirScanSessionService getSessionService() {
        return sessionService;
    }

    /**
     * Set the Value of sessionService.
     * @param sessionService Value to assign to sessionService.
     */
    public void setSessionService(DirScanSessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * Get the Value of session.
     * @return Value of session.
     */
    public DirScanSession getSession() {
        return session;
    }

    /**
     * Set the Value of session.
     * @param session Value to assign to session.
     */
    public void setSession(DirScanSession session) {
        this.session = session;
    }

    /**
     * Get the Value of scanFile.
     * @return Value of scanFile.
     */
    public File getScanFile() {
        return scanFile;
    }

    /**
     * Set the Value of scanFile.
     * @param scanFile Value to assign to scanFile.
     */
    public void setScanFile(File scanFile) {
        this.scanFile = scanFile;
    }
}
