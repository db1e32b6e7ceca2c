/*
 * Each test writes transactions into an InfoJob that Prevayler keeps in a temporary folder. It
 * closes the prevayler and opens the same folder again with the same settings, so every check made
 * after a re-open tests what was restored from disk, not what stayed in memory. twoJobsStore
 * builds the shared starting point: spool job SJ moved through PROCESSING to PRINTED, child SJ2
 * added and set to FAILED, and a variable on SJ. setState and state wrap the transaction and the
 * query, and the trim test passes the closed store to TrimJobData before reading it back.
 */
package com.lh.spooler.prevayler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.ChangeInfoJobStateOperationResult;
import com.lh.spooler.ChangeJobStateOperationResult;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;

import de.welreren.util.job.TrimJobData;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * An info-job store as the job handler keeps it (one prevayler per info-job), written by the
 * handler's transactions into a temp directory and read back after a re-open: the spool-job states,
 * the info-job state that follows its children, and the trim tool.
 */
public class JobStoreTest {

    /**
     * All three locators share the first number; the tests expect CreateNewJob_TX(1, 2, …) to
     * yield SJ and AddJobChild_TX(IJ, 3, …) to yield SJ2, so these values must match the numbers
     * passed there.
     */
    private static final JobLocator IJ = new JobLocator(1L, 1L);
    private static final JobLocator SJ = new JobLocator(1L, 2L);
    private static final JobLocator SJ2 = new JobLocator(1L, 3L);

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so no store carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writing and re-opening both go through here, so a store is read with the settings it was
     * written with; transactions are not deep-copied before they run, and the journal size
     * threshold is 1024 * 100 = 102400 bytes.
     */
    private Prevayler open(File aDir) throws Exception {
        // the settings of JobHandlerPrevayler's info-job prevaylers
        PrevaylerFactory factory = new PrevaylerFactory();
        factory.configurePrevalentSystem(new InfoJob());
        factory.configurePrevalenceDirectory(aDir.getAbsolutePath());
        factory.configureTransactionDeepCopy(false);
        factory.configureJournalFileSizeThreshold(1024 * 100);
        return factory.create();
    }

    private static ChangeJobStateOperationResult setState(Prevayler aPrevayler, JobLocator aJob, Integer aState) throws Exception {
        return (ChangeJobStateOperationResult) aPrevayler.execute(new SetJobState_TX(aJob, aState));
    }

    private static Integer state(Prevayler aPrevayler, JobLocator aJob) {
        // Throws a NullPointerException for an absent job, because find returns null once a job is
        // removed.
        return ((InfoJob) aPrevayler.prevalentSystem()).find(aJob).getState();
    }

    private File twoJobsStore() throws Exception {
        // The folder's name is reused as the job directory name when the trim test moves the
        // store.
        File dir = tmp.newFolder("2001");
        Prevayler p = open(dir);
        assertEquals(SJ, p.execute(new CreateNewJob_TX(1L, 2L, new OMSRemoteInterfaceJobID("a.txt"))));

        // The first change away from CREATENEW also moves the parent info-job, which is reported
        // in the nested result.
        ChangeJobStateOperationResult res = setState(p, SJ, SpoolJob.PROCESSING);
        assertTrue(res.isJobStateUpdated());
        assertEquals(SpoolJob.CREATENEW, res.getOldState());
        assertEquals(SpoolJob.PROCESSING, res.getNewState());
        ChangeInfoJobStateOperationResult ij = res.getChangeInfoJobStateOperationResult();
        assertTrue(ij.isJobStateUpdated());
        assertEquals(IJ, ij.getJob().getJobLocator());
        assertEquals(SpoolJob.PROCESSING, ij.getNewState());

        AddJobChild_TX_Result child = (AddJobChild_TX_Result) p.execute(new AddJobChild_TX(IJ, 3L, null, null));
        assertEquals(SJ2, child.getChildLocator());
        setState(p, SJ, SpoolJob.PRINTED);
        setState(p, SJ2, SpoolJob.FAILED);
        p.execute(new SetJobVariable_TX(SJ, "CUSTOMER", "acme"));
        // Closed here so that callers can open the folder again or move it.
        p.close();
        return dir;
    }

    @Test(timeout = 20000)
    public void statesAreKeptAndTheInfoJobTakesTheWorstChild() throws Exception {
        File dir = twoJobsStore();

        // Re-opening replays what twoJobsStore wrote.
        Prevayler p = open(dir);
        InfoJob ij = (InfoJob) p.prevalentSystem();
        assertEquals(SpoolJob.PRINTED, state(p, SJ));
        assertEquals(SpoolJob.FAILED, state(p, SJ2));
        // red beats green
        assertEquals(SpoolJob.FAILED, ij.getState());
        assertEquals("acme", ij.find(SJ).getVar("CUSTOMER"));

        // a finished job keeps its state
        ChangeJobStateOperationResult res = setState(p, SJ, SpoolJob.PROCESSING);
        // PRINTED is final, so the request to go back to PROCESSING is refused and no info-job
        // change is reported.
        assertFalse(res.isJobStateUpdated());
        assertNull(res.getChangeInfoJobStateOperationResult());
        assertEquals(SpoolJob.PRINTED, state(p, SJ));

        // without the failed job the info-job is printed again
        ChangeInfoJobStateOperationResult removed = (ChangeInfoJobStateOperationResult) p.execute(new RemoveJobFromParent_TX(SJ2));
        // The info-job's state is recomputed from the remaining child: FAILED before the removal,
        // PRINTED after.
        assertTrue(removed.isJobStateUpdated());
        assertEquals(SpoolJob.FAILED, removed.getOldState());
        assertEquals(SpoolJob.PRINTED, removed.getNewState());
        p.close();

        // Opened once more to show that the removal was stored as well.
        p = open(dir);
        assertNull(((InfoJob) p.prevalentSystem()).find(SJ2));
        assertEquals(SpoolJob.PRINTED, ((InfoJob) p.prevalentSystem()).getState());
        p.close();
    }

    @Test(timeout = 20000)
    public void aRepeatedJobIsReprocessedAndReprinted() throws Exception {
        File dir = tmp.newFolder("2002");
        Prevayler p = open(dir);
        p.execute(new CreateNewJob_TX(1L, 2L, new OMSRemoteInterfaceJobID("a.txt")));
        p.execute(new SetRepeatJobData_TX(SJ, 2, 3, "", false));
        // With repeat data set, the same requests map to their repeat states: PROCESSING becomes
        // REPROCESSING and PRINTED becomes REPRINTED.
        assertEquals(SpoolJob.REPROCESSING, setState(p, SJ, SpoolJob.PROCESSING).getNewState());
        assertEquals(SpoolJob.REPRINTED, setState(p, SJ, SpoolJob.PRINTED).getNewState());
        assertEquals("2", ((InfoJob) p.prevalentSystem()).find(SJ).getVar("STARTPAGE"));
        p.close();

        p = open(dir);
        assertEquals(SpoolJob.REPRINTED, state(p, SJ));
        // The info-job follows its only child into REPRINTED.
        assertEquals(SpoolJob.REPRINTED, ((InfoJob) p.prevalentSystem()).getState());
        p.close();
    }

    @Test(timeout = 20000)
    public void trimJobDataLeavesOneSnapshotWithTheSameJobs() throws Exception {
        File dir = twoJobsStore();
        // The temporary root serves as the base directory the tool scans.
        File base = dir.getParentFile();
        // the tool expects <base>/<idx>/<job>
        File idx = new File(base, "idx_1");
        idx.mkdirs();
        File job = new File(idx, dir.getName());
        // Moves the store to base/idx_1/2001, the layout the tool walks.
        assertTrue(dir.renameTo(job));

        TrimJobData.main(new String[] { base.getAbsolutePath() });

        String[] files = job.list();
        // After trimming, only one file is left, and it must be a snapshot.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].endsWith(".snapshot"));
        // The store opens from that snapshot alone and holds the same states as before.
        Prevayler p = open(job);
        assertEquals(SpoolJob.PRINTED, state(p, SJ));
        assertEquals(SpoolJob.FAILED, ((InfoJob) p.prevalentSystem()).getState());
        p.close();
    }
}
