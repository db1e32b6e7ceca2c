/*
 * Commits a session work file as a spooler job under its own name, with no rename, and only
 * INCOMINGPATHNAME, DIRSCAN_SESSION_PATH and SORTVAR in the variable map. The job locator is
 * fetched with the same retry scheme as DirScanDaemonTask, and the file is deleted after the
 * commit. Failures go through onCreateNewJobError and end in the inherited throwable field, after
 * which the finally block updates the error counter and calls taskFinished.
 */
package com.lh.spooler.input.dirscan;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.DirScanInterfaceJobID;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DirScanDaemonVolTask extends DirScanDaemonAbstractTask {
    public void run() {
        try {
            File file = getWorkFile();

            if (file == null) {
                throw new Exception("no file");
            }

            String originalFileName = file.getName();

            JobLocator locator = null;

            // The non-short-circuit & evaluates all three checks; if any is false, nothing is
            // logged and no exception is raised, so success keeps whatever value it had.
            if (file.canRead() & file.canWrite() & file.isFile()) {
                try {
                    Map<String, String> varMap = new HashMap<String, String>();
                    // cut getName from getPath
                    String pathName = scanFile.getPath();
                    int lastSlashPos = pathName.lastIndexOf(File.separatorChar);
                    // Keeps the path up to and including the last separator, or nothing when the
                    // path has no separator.
                    pathName = pathName.substring(0, lastSlashPos + 1);
                    varMap.put("INCOMINGPATHNAME", pathName);
                    varMap.put("DIRSCAN_SESSION_PATH", file.getParent());
                    varMap.put("SORTVAR", pathName);
                    Exception e = null;
                    
                    // Makes getCreateJobRetries() + 1 attempts; the last exception is kept and
                    // rethrown if no locator was obtained.
                    for (int i = 0; i < (DirScanDaemon.getCreateJobRetries() + 1); i++) {
                        try {
                            locator = Spooler.getSpoolerInstance()
                                             .getJobHandler()
                                             .createJob(new DirScanInterfaceJobID(file.getName()));
                        } catch (Exception ex) {
                            locator = null;
                            e = ex;
                        }

                        if (locator != null) {
                            break;
                        }
                    }

                    if (locator == null) {
                        if (e != null) {
                            throw e;
                        } else {
                            throw new Exception("got no job locator");
                        }
                    }

                    Spooler.getSpoolerInstance().getJobHandler().commitJob(locator,
                                                                           file,
                                                                           varMap);

                    if (file.exists()) {
                        file.delete();
                    }

                    DirScanDaemon.resetErrorsInARowCounter();
                    success = true;
                } catch (Throwable t) {
                    // Receives the work file itself, since there is no renamed copy; locator is
                    // null if no job was created.
                    onCreateNewJobError(t, file, locator, originalFileName);
                    throw new Exception("error committing job", t);
                }
            }
        } catch (Throwable t) {
            success = false;
            throwable = t;
        } finally {
            if (!success) {
                DirScanDaemon.increaseErrorsInARowCounter();
            }

            taskFinished();
        }
    }
}
