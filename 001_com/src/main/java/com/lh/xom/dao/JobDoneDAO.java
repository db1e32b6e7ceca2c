/*
 * Keeps finished jobs, wrapped as XOMSJobDone, until they are reported and removed. Polling
 * clients get non-callback entries for one RMG name and printer as text through donejob_getpoll,
 * while donejob_getcb writes callback entries for one RMG number into a JCo table, one row per
 * message. Both methods only add the LFNs they reported to the caller's jobsDone list and leave
 * the list itself unchanged. Freed slots stay in place until trim cuts them off the end, and all
 * list access goes through this object's monitor.
 */
package com.lh.xom.dao;

import com.lh.xom.XOMSGetCommand;
import com.lh.xom.XOMSJob;
import com.lh.xom.XOMSJobDone;
import com.lh.xom.XOMSX;
import com.lh.xom.queue.StringQueue;
import com.sap.conn.jco.JCoTable;

public class JobDoneDAO {

    private java.util.List<XOMSJobDone> doneJobs = new java.util.ArrayList<XOMSJobDone>(); // Queue with information for all jobs currently waiting to be sent to SAP
    /**
     * Must be set through setRmgDAO before donejob_getcb runs, since that method reads group
     * levels from it.
     */
    private RMGDAO rmgDAO;

    public synchronized void reset() {
        doneJobs = new java.util.ArrayList<XOMSJobDone>();
    }

    /**
     * For a callback entry, stores mc minus the previous mcount and drops that many leading
     * characters of its state. For example, old mcount 10 and mc 25 give mcount 15 and the state
     * from index 15 on. Returns false if the LFN is unknown or the entry is not a callback job.
     */
    public boolean refresh(int lfn, int mc) {
        XOMSJobDone doneJob = getDoneJobByLFN(lfn);
        if (doneJob != null && doneJob.isCB()) {
            doneJob.setMcount(mc - doneJob.getMcount());
            doneJob.setJobstate(doneJob.getJobstate().substring(doneJob.getMcount()));
            return true;
        }
        return false;
    }

    /**
     * Cuts only trailing free slots: [used, free, used, free, free] keeps the first three, and the
     * inner free slot stays, so indexes of kept entries don't shift. A list that is all free
     * becomes empty.
     */
    public synchronized void trim() {
        int pos = doneJobs.size() - 1;
        while (pos >= 0 && doneJobs.get(pos).isJobSlotFree()) {
            --pos;
        }
        java.util.List<XOMSJobDone> hq = new java.util.ArrayList<XOMSJobDone>();
        for (int i = 0; i < pos + 1; i++) {
            hq.add(doneJobs.get(i));
        }
        doneJobs = hq;
    }

    public synchronized void donejob_add(XOMSJob aJob) {
        doneJobs.add(new XOMSJobDone(aJob));
    }

    public synchronized int[] donejob_getpoll(StringQueue sb, String xrmg, String printerdev, short index,
                                              java.util.List<Integer> jobsDone) {

        int[] result = {0, 0}; // poll_offset, donejobs-count for this RMG/printerdev
        int k;
        for (XOMSJobDone next : doneJobs) {
            // Stops early when XOMSGetCommand reports this index as interrupted; what was written
            // so far stays, with its LFNs in jobsDone.
            if (XOMSGetCommand.isTbuf_interupted(index)) {
                break;
            }

            k = next.getLFN();
            if (k < 0) { continue; }
            // Callback jobs are reported through donejob_getcb instead.
            if (next.isCB()) {
                continue;
            }
            if (!next.getRMGName().equals(xrmg)) {
                continue;
            }
            if (!next.getLOMSDrucker().equals(printerdev)) {
                continue;
            }

            result[0]++;
            result[1]++;
            // Each entry is its spool ID, four codes and its 1-based position in this poll, each
            // followed by a space, and then the state text.
            sb.append(next.getSAPSpoolID() + " " + next.getJobstate_cod() + " " + next.getClass_cod() + " " +
                      next.getArea_cod() + " " + next.getResult_cod() + " " + result[0] + " ");
            sb.appendState(next.getJobstate());
            jobsDone.add(k); // store for remove
        }
        return result;
    }

    public synchronized int donejob_getcb(JCoTable tabell, short rmg_num, boolean redirect,
                                          java.util.List<Integer> jobsDone, String info) {
        // add is true when the current table row was filled and the next message needs a new row;
        // false means the last appended row is still unused and gets reused.
        boolean add = true;
        int ppos, count = 0;
        // Taken once, so all messages in this call that carry no timestamp of their own share it.
        String time = XOMSX.date(true);

        for (XOMSJobDone next : doneJobs) {

            int k = next.getLFN();
            if (k < 0) { continue; }
            if (!next.isCB()) {
                continue;
            }
            if (next.getRMGNum() != rmg_num) {
                continue;
            }

            try {
                // The LFN is listed before any row is written, so the outer catch can take it back
                // as the last element.
                jobsDone.add(k); // store for remove
                count++;

                // With redirect, only the text after the last '\n' is used, so earlier code blocks
                // are dropped.
                String str = redirect ?
                             next.getJobstate().substring(next.getJobstate().lastIndexOf('\n') + 1) :
                             next.getJobstate();

                int x = 0, y = 0;
                // Each '\r'-terminated piece is one message; text after the last '\r' is not sent.
                while ((y = str.indexOf('\r', x)) > 0) {
                    String mess = str.substring(x, y);
                    x = y + 1;

                    if (add) {
                        tabell.appendRow();
                    }

                    byte[] cod = new byte[4];
                    int cpos = 0;
                    int end = 0;
                    // A message with a '\n' past position 0 carries its own codes: four
                    // '\n'-terminated bytes (state, area, result, class), then the text after the
                    // last '\n'. For example, "5\n2\n1\n3\nPrinted" gives JOBSTATE 5, AREACODE 2,
                    // RESULTCODE 1, CLASSCODE 3 and the text "Printed"; since 5 > 3, the class
                    // used for filtering becomes 0.
                    if ((end = mess.lastIndexOf('\n')) > 0) {
                        try {
                            int z = 0;
                            for (int va = 0; va < 4; va++) {
                                cpos = mess.indexOf('\n', z);
                                cod[va] = Byte.parseByte(mess.substring(z, cpos++));
                                z = cpos;
                            }

                            mess = mess.substring(end + 1);
                            tabell.setValue("JOBSTATE", "" + cod[0]);
                            tabell.setValue("CLASSCODE", "" + cod[3]);
                            tabell.setValue("AREACODE", "" + cod[1]);
                            tabell.setValue("RESULTCODE", "" + cod[2]);
                            if (cod[0] > 3)// keine OK-Message
                            {
                                cod[3] = 0;
                            }
                        } catch (Exception ex) {
                            String s = XOMSX.handle_exception(ex);
                            XOMSX.doLog("JobCallback: set SapOperationCodes *Failed*\r\n" + "LFN:" + next.getLFN() + ", mess:" +
                                    mess.replace('\n', '#') + s + "Job:\r\n" + next.toString());
                            // A message that fails to parse is appended to str with its newlines
                            // turned into spaces, so the loop meets it again as a plain message
                            // that uses the job's own codes; the current row stays unused for it.
                            if (!mess.endsWith("#")) {
                                str += mess.replace('\n', ' ') + "#\r";
                            }
                            add = false;
                            continue;
                        }
                    } else {
                        tabell.setValue("JOBSTATE", "" + next.getJobstate_cod());
                        tabell.setValue("CLASSCODE", "" + next.getClass_cod());
                        tabell.setValue("AREACODE", "" + next.getArea_cod());
                        tabell.setValue("RESULTCODE", "" + next.getResult_cod());
                        // The same rule as for parsed codes: states above 3 are filtered with
                        // class 0.
                        cod[3] = next.getJobstate_cod() > 3 ? 0 : next.getClass_cod();
                    }

                    // show Message
                    if (rmgDAO.getGroupLevel(rmg_num) >= cod[3]) {
                        tabell.setValue("SPOOLID", next.getSAPSpoolID());
                        // A tab after position 0 splits "timestamp\ttext"; without one, the whole
                        // message is the text.
                        if ((ppos = mess.indexOf('\t')) > 0) {
                            tabell.setValue("MSGTEXT", mess.substring(ppos + 1));
                            tabell.setValue("TIMESTAMP", mess.substring(0, ppos));
                        } else {
                            tabell.setValue("MSGTEXT", mess);
                            tabell.setValue("TIMESTAMP", time);
                        }
                        String qpos = Integer.toString(count);
                        // count is cut to its first four digits, so 12345 becomes "1234".
                        if (qpos.length() > 4) {
                            qpos = qpos.substring(0, 4);
                        }
                        tabell.setValue("QUEUEPOS", qpos);
                        tabell.setValue("PPAGES", "2");
                        tabell.setValue("WAITTIME", "0");

                        add = true;
                    } else {
                        add = false;
                    }

                }
            } catch (Exception e) {
                // on exception delete the last entry in array jobsDone
                jobsDone.remove(jobsDone.size() - 1);
                // The job is neither counted nor listed for removal, though any rows already
                // written for it stay in the table.
                --count;
                add = false;

                XOMSX.doLog(info + "\r\ncreate JobEntry in SapTable *Failed*\r\n" + XOMSX.handle_exception(e) + "\r\nJob:\r\n" +
                      next.toString());
                // With no '\n' left in its state, later calls treat its messages as plain ones
                // that use the job's own codes.
                next.setJobstate(next.getJobstate().replace('\n', '#'));
            }
        }

        if (!add)// EntryJob in jptab exists but incomplete
        {
            // Removes the trailing row that was appended but never filled.
            tabell.deleteRow();
        }

        return count;
    }

    public int getDoneJobsCount() {
        return getDoneJobs().size();
    }

    /**
     * A freed slot stays in doneJobs, hidden from getDoneJobs and the counts, until trim drops it
     * from the end.
     */
    public void cancelJob(XOMSJobDone aDoneJob, boolean aMarkJob) {
        if (aMarkJob) {
            aDoneJob.jmark();
        }
        aDoneJob.setJobSlotFree();
    }

    /**
     * Returns the first match, including entries whose slot is already free.
     */
    public synchronized XOMSJobDone getDoneJobByLFN(int aLFN) {
        for (XOMSJobDone next : doneJobs) {
            if (next.getLFN() == aLFN) {
                return next;
            }
        }
        return null;
    }

    public synchronized int getDoneJobIndexByLFN(int aLFN) {
        int i = 0;
        for (XOMSJobDone next : doneJobs) {
            if (next.getLFN() == aLFN) {
                return i;
            }
            i++;
        }
        return -1;
    }


    /**
     * Returns a new list holding only occupied slots; changes to the list don't reach doneJobs,
     * but the elements are shared.
     */
    public synchronized java.util.List<XOMSJobDone> getDoneJobs() {
        java.util.List<XOMSJobDone> result = new java.util.ArrayList<XOMSJobDone>();
        for (XOMSJobDone next : doneJobs) {
            if (!next.isJobSlotFree()) {
                result.add(next);
            }
        }
        return result;
    }

    public java.util.List<Integer> getDoneJobsLFNs() {
        java.util.List<Integer> result = new java.util.ArrayList<Integer>();
        for (XOMSJobDone next : getDoneJobs()) {
            result.add(next.getLFN());
        }
        return result;
    }

    public void setRmgDAO(RMGDAO aRmgDAO) {
        rmgDAO = aRmgDAO;
    }
}
