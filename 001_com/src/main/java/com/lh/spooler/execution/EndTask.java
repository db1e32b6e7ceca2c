/*
 * Finishes one task once its process has ended or failed to start. It finds the task's slot in
 * CBlock.taskstore by number and sets end[2]. It then records the finish time, reverses the
 * counters that RunTask raised, notes a start failure and builds the new-file list. It waits until
 * both stream readers have set end[0] and end[1]. Only then does it write the history entry, store
 * a TCBDone in the ring buffer, call the callback and free the slot.
 */
package com.lh.spooler.execution;

import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;

public class EndTask implements Runnable {
    public static Logger log = Logger.getLogger("spooler.program-daemon");
    /**
     * Job number to finish; when isstarted is false, emessage is recorded as the start failure.
     */
    private short nu;
    private boolean isstarted;
    private String emessage;

    public EndTask(short aLnumber, boolean aIsstarted, String aEmessage) {
        nu = aLnumber;
        isstarted = aIsstarted;
        emessage = aEmessage;
    }

    @Override
    public void run() {
        try {
            // Linear search by job number; if no slot matches, the task does nothing.
            for (short i = 0; i < CBlock.max_jobs; i++) {
                if (CBlock.taskstore[i].number != nu) {
                    continue;
                }
                TCB ti = CBlock.taskstore[i];
                // Setting end[2] tells the ErrWatch0 readers to stop polling once no more data is
                // available, so the waits below can end.
                ti.end[2] = true;
                ti.ends(CBlock.getdatum());

                // These decrements balance the increments RunTask made for single jobs and watch-2
                // jobs.
                if (ti.single) {
                    CBlock.sicount((short) -1);
                }
                if (ti.ise2()) {
                    CBlock.errwatch2(nu);
                    CBlock.e2count((short) -1);
                }
                if (ti.filelog) {
                    CBlock.filelogwatch(ti);
                }
                if (ti.rsp) {
                    CBlock.getrsp(ti);
                }
                if (!isstarted) {
                    ti.messages.append("StartFailure\n" + emessage);
                    ti.errorstr = emessage;
                    ti.eccount++;
                }

                // The new list is built against the directory snapshot RunTask took before start.
                if (ti.oldfiles) {
                    ti.newfilelist = CBlock.createlist(ti);
                }

                // Polls every 50 ms with no timeout; on a start failure RunTask sets both flags
                // itself, so these loops exit at once.
                while (!ti.end[0]) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
                while (!ti.end[1]) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }

                logsdone_add(ti);
                // The slot is freed only after the history is written, because RunTask may place a
                // new job in it as soon as inuse is false.
                ti.inuse = false;
                CBlock.jobcounter((short) -1);
                return;
            }
        } catch (Throwable t) {
            log.error("unexpected error in program-daemon", t);
        }
    }

    private static void logsdone_add(TCB ti) {
        if (CBlock.task_logging) {
            // Splits at the first space: "run.sh -x" gives Name "run.sh " and Parm "-x"; with no
            // space, indexOf is -1, so Name is empty and Parm is the whole string.
            int z = ti.name.indexOf(' ') + 1;
            String str = "*\r\nTask: " + ti.number +
                         "\r\nName: " + ti.name.substring(0, z) +
                         "\r\nParm: " + ti.name.substring(z) +
                         "\r\nStart:" + ti.started + " Run:" + ti.stime + "  Ende:" + ti.finished +
                         "  Messages:" + (ti.messagecount) + "/" + ti.eccount +
                         "\r\n*\r\n";
            // Locking on the file name string makes task history writes, including rotation,
            // happen one at a time.
            synchronized (CBlock.taskfile_name) {
                FileWriter fw = null;
                try {
                    // Rotation replaces the last three characters of the name with "bak", for
                    // example "tasks.log" becomes "tasks.bak"; any old backup is deleted first.
                    if ((CBlock.taskFile).length() > CBlock.logfilesize) {
                        String bak = CBlock.taskfile_name.substring(0, CBlock.taskfile_name.length() - 3) + "bak";
                        File bak_file = new File(bak);
                        bak_file.delete();
                        CBlock.taskFile.renameTo(bak_file);
                        CBlock.taskFile = new File(CBlock.taskfile_name);
                    }
                    fw = new FileWriter(CBlock.taskfile_name, true);
                    fw.write(str);
                } catch (Exception e1) {
                    CBlock.logfile_writer("endtask: add Task to HistoryList Failed, Task: " + ti.number + "\r\n" + e1.toString());
                }
                try {
                    fw.close();
                } catch (Exception e) {
                }
            }
        }
        synchronized (CBlock.logsdone) {
            // Ring buffer: the pointer wraps to 0 at logsdonesize, so the oldest TCBDone is
            // overwritten.
            CBlock.logsdone[CBlock.logsdonepointer++] = new TCBDone(ti);
            if (CBlock.logsdonepointer == CBlock.logsdonesize) {
                CBlock.logsdonepointer = 0;
            }
        }

        // The callback runs only when one was passed to the TCB; the reference is then dropped.
        if (ti.spoolerCall) {
            ti.interf.after_execute(ti.number);
        }
        ti.interf = null;
    }
}
