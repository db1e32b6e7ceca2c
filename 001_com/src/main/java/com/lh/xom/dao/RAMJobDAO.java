/*
 * Holds the job pool: an array sized to the limit in ini, whose first jpool_size slots are in use,
 * with jpool_count of them holding live jobs. A slot whose job has its final report set counts as
 * free. addjob and addPreparedJob fill the first such slot, addjob can also grow the used range by
 * one, and compress shrinks it from the end. ini must run before any slot access.
 */
package com.lh.xom.dao;

import com.lh.xom.XOMSCom;
import com.lh.xom.XOMSJob;
import com.lh.xom.XOMSX;

public class RAMJobDAO {

    /**
     * Number of leading slots in use; existsJob, addjob and compress only look at these.
     */
    private int jpool_size; // Jobpool Size
    private int jpool_limit;
    private int jpool_defaultsize = 250;
    private int jpool_count;         // Anzahl Jobs im Jobpool
    private XOMSJob[] jpool; // Jobpool

    private boolean busy;

    public synchronized void setJPoolDefaultSize(int aSize) {
        jpool_defaultsize = aSize;
    }

    public synchronized int getJPoolDefaultSize() {
        return jpool_defaultsize;
    }

    public synchronized void setJPoolSize(int aSize) {
        jpool_size = aSize;
    }

    public synchronized int increaseJPoolSize(int aIncrement) {
        jpool_size += aIncrement;
        return jpool_size;
    }

    public synchronized int getJPoolSize() {
        return jpool_size;
    }

    public synchronized void setJPoolLimit(int aLimit) {
        jpool_limit = aLimit;
    }

    public synchronized int getJPoolLimit() {
        return jpool_limit;
    }

    public synchronized void increaseJPoolCount(int aIncrement, String owner) {
        jpool_count += aIncrement;
    }

    public synchronized int getJPoolCount() {
        return jpool_count;
    }

    /**
     * Raises the limit to at least the default size and starts with the default size in use. For
     * example, default 250 and limit 100 give a 250-slot array, all in use, holding fresh empty
     * jobs.
     */
    public synchronized void ini() {
        if (jpool_limit < jpool_defaultsize) {
            jpool_limit = jpool_defaultsize;
        }
        jpool_size = jpool_defaultsize;

        jpool = new XOMSJob[jpool_limit];
        for (int k = 0; k < jpool_limit; k++) {
            jpool[k] = new XOMSJob();
        }
        jpool_count = 0;
    }

    public synchronized XOMSJob getJob(int aIndex) {
        return jpool[aIndex];
    }

    /**
     * Searches the whole array, past the used range and including finished jobs, and returns the
     * first match or null.
     */
    public synchronized XOMSJob getJobByLFN(int aLFN) {
        for (XOMSJob next : jpool) {
            if (next.getLfn() == aLFN) {
                return next;
            }
        }
        return null;
    }

    public synchronized int getJobIndexByLFN(int aLFN) {

        int i = 0;
        for (XOMSJob next : jpool) {
            if (next.getLfn() == aLFN) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private synchronized void setJob(int aIndex, XOMSJob aJob) {
        jpool[aIndex] = aJob;
    }

    public synchronized XOMSJob[] getJobs() {
        return jpool;
    }

    /**
     * The state's first line is dropped, the second is the message text, and the lines up to the
     * last '\n' form the code block. For example, "x\nPrinted\n5\n2\n1\n3\n" gives the text
     * "Printed" and the codes "5\n2\n1\n3". Plain jobs get only "Printed\r"; callback jobs get the
     * code block, then the timestamp, a tab and the text. The LFN must be in the pool.
     */
    public void setJobState(String state, int aLFN) {
        XOMSJob job = getJobByLFN(aLFN);
        state = state.substring(1 + state.indexOf('\n'));
        int y = state.indexOf('\n');
        String jobstatus = XOMSX.date(true) + "\t" + state.substring(0, y) + "\r";
        String statecode = state.substring(y + 1, state.lastIndexOf('\n'));

        if (!job.isCallback()) {
            job.getJobstate().append(jobstatus.substring(1 + jobstatus.indexOf('\t')));
        } else {
            job.getJobstate().appendLine(statecode);
            job.getJobstate().append(jobstatus);
        }
    }

    /**
     * Only unfinished jobs in the used range count as duplicates.
     */
    public boolean existsJob(XOMSJob aJob) {
        for (int i = 0; i < getJPoolSize(); i++) {
            if (!getJob(i).isFinalreport() && getJob(i).getLfn() == aJob.getLfn())// Job in Pool existiert
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks down from the top of the used range, replacing finished jobs with empty ones and
     * shrinking the size, until it reaches an unfinished job, whose permission key is handed back.
     * busy is true while this runs.
     */
    public void compress() {

        // drop finished jobs from the end of the pool
        busy = true;
        int jpos = getJPoolSize();
        while (jpos-- > 0) {
            short key = getJob(jpos).getpermission(false);
            if (!getJob(jpos).isFinalreport()) {
                getJob(jpos).resetpermission(key);
                break;
            }
            setJob(jpos, new XOMSJob());
            increaseJPoolSize(-1);
        }
        busy = false;
    }

    /**
     * Counts the job in its RMG group when it is a callback job with an RMG number and is either
     * printed or has a class within the group level. This runs for accepted and rejected jobs
     * alike.
     */
    private void checkCallback(XOMSJob aJob) {
        if (aJob.isCallback() && aJob.getRmgNum() >= 0) {
            if (aJob.isPrinted() || XOMSCom.getRMGDAO().getGroupLevel(aJob.getRmgNum()) >= aJob.getClassCode()) {
                XOMSCom.getRMGDAO().increaseGroupCounter(aJob.getRmgNum());
            }
        }
    }

    /**
     * Returns true for an accepted job and for a duplicate, which is only logged; false means the
     * pool was full or input jobs are still waiting.
     */
    public boolean addjob(XOMSJob aJob) {
        synchronized (this) {
            InputJobDAO inputJobDAO = XOMSCom.getInputJobDAO();
            if (existsJob(aJob)) {
                XOMSX.doLog("XomsManager, Job " + aJob.getLfn() + " already present, skipped\r\n" + aJob.toString(false));
                return true;
            }

            // max Jobpoolanzahl ist überschritten
            if (getJPoolCount() >= getJPoolLimit() || !inputJobDAO.isEmpty()) {
                checkCallback(aJob);
                return false;
            }

            // Reuse comes first: the first finished slot in the used range takes the job with
            // permission 0. If none is found, the code falls through to growing the range.
            if (getJPoolCount() < getJPoolSize()) {
                for (int i = 0; i < getJPoolSize(); i++) {
                    short key = getJob(i).getpermission(false);
                    if (!getJob(i).isFinalreport()) {
                        getJob(i).resetpermission(key);
                    } else {
                        setJob(i, aJob);
                        getJob(i).resetpermission((short) 0);
                        checkCallback(getJob(i));
                        increaseJPoolCount(1, "AddJob0");
                        return true;
                    }
                }
            }

            // max Jobpoolgröße überschritten
            if (getJPoolSize() + 1 > getJPoolLimit()) {
                checkCallback(aJob);
                return false;
            }

            // add new Job to Pool (RAM-Increase)
            int jpos = getJPoolSize();

            setJob(jpos, aJob);
            getJob(jpos).resetpermission((short) 0);
            increaseJPoolSize(1);
            increaseJPoolCount(1, "AddJob1");

            checkCallback(getJob(jpos));
            return true;
        }
    }

    private int getFirstFinalJobIndex() {
        for (int i = 0; i < getJPoolSize(); i++) {
            if (getJob(i).isFinalreport()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places a job only when count is below size, in the first finished slot. A job with LFN 0 or
     * below is stored as already finished and not counted, yet reported as added.
     */
    public synchronized boolean addPreparedJob(XOMSJob aJob) {
        boolean added = false;
        if (getJPoolCount() < getJPoolSize()) {
            int index = getFirstFinalJobIndex();
            if (index == -1) return false;
            added = true;
            setJob(index, aJob);
            aJob.setLocked(false);

            if (aJob.getLfn() <= 0) { // invalid job
                aJob.setFinalreport(true);
                return true;
            }

            increaseJPoolCount(1, "job-dao");
            checkCallback(aJob);
        }
        return added;
    }

    /**
     * True only while compress runs.
     */
    public boolean isBusy() {
        return busy;
    }

    public void disableBusy() {
        busy = false;
    }
}
