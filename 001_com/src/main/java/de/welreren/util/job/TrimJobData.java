/*
 * Compacts each job's Prevayler store under a base directory by visiting every job folder two
 * levels down. For each one it opens the store with an InfoJob as the prevalent system, which
 * loads the saved state, then takes a snapshot, closes the store, and deletes the files numbered
 * below the newest snapshot. main takes the base directory from the first argument, or uses
 * data/job relative to the working directory. A job that throws is logged and skipped, so one bad
 * store does not stop the run, and only jobs trimmed without an exception are counted.
 */
package de.welreren.util.job;

import com.lh.spooler.InfoJob;

import java.io.File;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.implementation.PrevaylerDirectory;

public class TrimJobData {

    protected static final Logger log = Logger.getLogger("spooler.migration.trim-job-data.3_2");
    
    public static void main(String[] args) throws Exception {
        
        // The base holds index directories, and each of those holds one directory per job store,
        // which trimAllJobs walks in that order.
        File jobDir = args.length > 0 ? new File(args[0]) : new File("data", "job");
        new TrimJobData().trimAllJobs(jobDir);
    }
    
    
    public void trimAllJobs(File aJobBase) throws Exception {
        
        log.info("trim job data started: " + aJobBase.getAbsolutePath());
        // listFiles returns null when the path is not a readable directory, so a missing base
        // trims nothing and reports 0, and plain files at either level are skipped the same way.
        File[] idxDirs = aJobBase.listFiles();
        int cnt = 0;
        if (idxDirs != null) {
            for (int i = 0; i < idxDirs.length; i++) {
                File idxDir = idxDirs[i];
                
                File[] jobDirs = idxDir.listFiles();
                if (jobDirs != null) {
                    for (int j = 0; j < jobDirs.length; j++) {
                        File jobDir = jobDirs[j];
                        try {
                        trimJob(jobDir);
                        cnt++;
                        // Progress is logged after every 100 successful jobs, e.g. at 100, 200 and
                        // 300.
                        if (cnt % 100 == 0)
                            log.info(cnt + "  jobs compressed");
                        } catch (Exception e) {
                            log.error("can't trim job-data: " + jobDir.getAbsolutePath(), e);
                        }
                    }
                }
            }
        }
        log.info("trim job data complete: " + aJobBase.getAbsolutePath() + "  [" + cnt + "]  jobs compressed");
    }
    
    
    public void trimJob(File aPrevayerBase) throws Exception {
        
        Prevayler prevayler = null;
        try {
            prevayler = getInfoJobPrevaylerFactory(aPrevayerBase.getAbsolutePath()).create();
            InfoJob infoJob = (InfoJob)prevayler.prevalentSystem();
            // The snapshot holds the loaded state, so older files become redundant. The store is
            // closed before cleaning to release its files, and it is nulled so the finally block
            // does not close it a second time.
            prevayler.takeSnapshot();
            prevayler.close();
            prevayler = null;
            cleanPrevaylerDir(aPrevayerBase.getAbsolutePath());
        } finally {
            // prevayler is still set here only when create, takeSnapshot or close threw, and in
            // that case the directory cleanup is skipped.
            if (prevayler != null)
                prevayler.close();
        }
    }
    
    
    private void cleanPrevaylerDir(String aDirName) {

        try {
            PrevaylerDirectory prevaylerDir = new PrevaylerDirectory(aDirName);
            File latestSnapshot = prevaylerDir.latestSnapshot();
            if (latestSnapshot != null) {
                // Only the folder holding the newest snapshot is cleaned.
                File[] childs = new File(latestSnapshot.getParent()).listFiles();
                if (childs != null) {
                    long lastSnapshotVersion = PrevaylerDirectory.snapshotVersion(latestSnapshot);
                    for (int i = 0; i < childs.length; i++) {
                        File   child = childs[i];
                        String fileName = child.getName();
                        // The name up to the first dot is parsed as a version. A name with no dot
                        // or no leading number keeps -2 and is deleted as older. For example,
                        // 41.journal is removed when the latest snapshot is 42, while the snapshot
                        // itself is kept because its version is equal.
                        long   currentVersion = -2;
                        try {
                            currentVersion = Long.parseLong(fileName.substring(0, fileName.indexOf(".")));
                        } catch (Exception ignore) { }
                        
                        if (currentVersion < lastSnapshotVersion) {
                            if (log.isDebugEnabled()) log.debug("*** tx\\snapshot file to delete: " + child.getAbsolutePath());
                            child.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so trimJob still counts the job.
            log.error("can't clean prevayler-dir: [" + aDirName + "]", e);
        }
    }
    
    
    private PrevaylerFactory getInfoJobPrevaylerFactory(String aPrevaylerBase) {

        PrevaylerFactory factory = new PrevaylerFactory();
        // The fresh InfoJob is only the initial state; the stored files replace it when create
        // loads the directory.
        factory.configurePrevalentSystem(new InfoJob());
        factory.configurePrevalenceDirectory(aPrevaylerBase);
        // Transaction deep copy is off.
        factory.configureTransactionDeepCopy(false);
        return factory;
    }
}
