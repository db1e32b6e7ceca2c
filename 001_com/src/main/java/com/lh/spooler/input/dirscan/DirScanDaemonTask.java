/*
 * Turns one work file from a directory-scan session into a spooler job. The file is first renamed
 * inside its session folder to "in" plus its extension. A variable map is then built from the
 * inherited scan file and the session folder, and a job locator is requested from the spooler's
 * job handler with a bounded number of attempts. The renamed file is committed to that job and
 * then deleted, while any failure passes through onCreateNewJobError and ends in the inherited
 * throwable field. The finally block raises the daemon's errors-in-a-row counter unless success is
 * set, and it calls taskFinished on every path.
 */
package com.lh.spooler.input.dirscan;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.DirScanInterfaceJobID;
import com.lh.spooler.util.SpoolerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DirScanDaemonTask extends DirScanDaemonAbstractTask {
    public void run() {
        try {
            File file = getWorkFile();

            if (file == null) {
                throw new Exception("no file");
            }

            String originalFileName = file.getName();

            if (file.canRead() && file.canWrite() && file.isFile()) {
                // rename to processable filename

                String aName = file.getName();
                // Keeps only the extension, from the last dot on: "report.PDF" gives "in.PDF", and
                // a name without a dot gives just "in".
                String newFileName = "in" +
                                     ((aName.lastIndexOf(".") >= 0)
                                      ? aName.substring(aName.lastIndexOf(".")) : "");
                File renamedFile = new File(file.getParentFile(), newFileName);
                boolean renamed = false;


                // Up to ten rename attempts; after each failure the target becomes a random number
                // from 0 to 9999, then "_", then the name, e.g. "4711_in.PDF", so a name already
                // taken can be avoided on the next try.
                for (int i = 0; i < 10; i++) {
                    if (file.renameTo(renamedFile)) {
                        renamed = true;
                        break;
                    } else {
                        renamedFile = new File(file.getParentFile(),
                                               ((int) (Math.random() * 10000)) + "_" +
                                               newFileName);
                    }
                }

                if (renamed) {
                    Map<String, String> varMap = new HashMap<String, String>();

                    // paste into variable map
                    // INCOMINGNAME           - full name of file copied into spooler (/aaa/bbb/dirscan1.dir/output8239.txt) 
                    // INCOMINGFILENAME       - name of file copied into spooler (output8239.txt)
                    // JOBPRINTER             - full name of file without clustername (bbb.dirscan1.dir.output)
                    // INCOMINGPATHNAME       - path of origin file (/aaa/bbb/) 
                    // DIRSCAN_SESSION_PATH   - session path (/aaa/bbb/session1.dir) 
                    // INCOMINGSIZE           - size of file copied into spooler
                    // SORTVAR                - must be equal for sort of files 
                    
                    varMap.put("INCOMINGNAME", "" + scanFile.getAbsolutePath());
                    String baseName = SpoolerUtil.parseBaseName(scanFile.getAbsolutePath());
                    varMap.put("INCOMINGFILENAME", scanFile.getName());
                    varMap.put("JOBPRINTER", baseName);
                    varMap.put("SHOWNAME", baseName);
                    varMap.put("BASENAME", baseName);
                    // cut getName from getPath
                    String pathName = scanFile.getPath();
                    // With no separator in the path, lastSlashPos is -1 and the result is empty;
                    // otherwise the separator is kept, e.g. "/aaa/bbb/x.txt" gives "/aaa/bbb/".
                    int lastSlashPos = pathName.lastIndexOf(File.separatorChar);
                    pathName = pathName.substring(0, lastSlashPos + 1);
                    varMap.put("INCOMINGPATHNAME", pathName);
                    // file still names the pre-rename path, because renameTo does not change a
                    // File object, so its parent is the session folder.
                    varMap.put("DIRSCAN_SESSION_PATH", file.getParent());
                    varMap.put("SORTVAR", pathName);
                    // The size is read from the renamed file, which is the one committed below.
                    varMap.put("INCOMINGSIZE", String.valueOf(renamedFile.length()));
                    JobLocator locator = null;
                    
                    try {
                        Exception e = null;
                        
                        // Makes getCreateJobRetries() + 1 calls in all, e.g. 2 retries give 3
                        // calls; e keeps the last thrown exception, and the job ID is built from
                        // the work file's name as it was before the rename.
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
                        
                        // If no attempt threw but none returned a locator either, the generic "got
                        // no job locator" error is raised.
                        if (locator == null) {
                            if (e != null) {
                                throw e;
                            } else {
                                throw new Exception("got no job locator");
                            }
                        }
                        
                        Spooler.getSpoolerInstance()
                               .getJobHandler()
                               .commitJob(locator, renamedFile, varMap);
                        
                        if (renamedFile.exists()) {
                            renamedFile.delete();
                        }
                    } catch (Throwable t) {
                        // locator is still null here when createJob never succeeded; the wrapped
                        // exception then reaches the outer catch, which records it.
                        onCreateNewJobError(t, renamedFile, locator, originalFileName);
                        throw new Exception("error committing job", t);
                    }

                    // Reached only after a committed job, so the consecutive-error count starts
                    // again from zero.
                    DirScanDaemon.resetErrorsInARowCounter();
                    success = true;
                } else {
                    log.warn("skip file in session folder: can't rename file: " +
                             file.getAbsolutePath());
                }
            } else {
                log.error(file + "lesen " + file.canRead() + " schreiben " +
                          file.canWrite());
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
