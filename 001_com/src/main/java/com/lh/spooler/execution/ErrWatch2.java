/*
 * Waits for a started process to exit and, in exit-code mode, records its exit code as a task
 * message. Then it hands the task to EndTask unless the slot is marked abort. While waiting, the
 * task is counted in ProgramDaemon's counter, and readyToWatch signals RunTask that the process is
 * handed over.
 */
package com.lh.spooler.execution;

public class ErrWatch2 implements Runnable {
    short number;   // Tasknummer
    /**
     * Must be set by RunTask before this runnable is executed.
     */
    Process p = null;
    boolean mess;
    String str;
    String name;
    String err = "";
    int posk;

    boolean stopMe;  /* flag to stop the current ErrWatch2 */
    boolean readyToWatch; /* flag to notify that the watch is in progress */

    public ErrWatch2(boolean aStartm, int aPosk) {
        mess = aStartm;
        posk = aPosk;
        stopMe = false;
        readyToWatch = false;
    }

    public synchronized void stop() {
        stopMe = true;
    }

    public synchronized boolean isReadyToWatch() {
        return readyToWatch;
    }

    public synchronized boolean isStopped() {
        return stopMe;
    }

    @Override
    public void run() {
        try {
            // Counts the watched processes; the finally block decrements it on every path.
            ProgramDaemon.incrementCounter();
            number = CBlock.taskstore[posk].number;
            name = CBlock.taskstore[posk].name;
            // RunTask polls this flag before starting the stream readers.
            readyToWatch = true;
            int code = p.waitFor();
            p.destroy();
            if (mess) {
                // Code 0 gives "#Exitcode:0", and any other code, for example 3, gives
                // "!Exitcode:3".
                if (code == 0) {
                    str = "#Exitcode:" + code;
                } else {
                    str = "!Exitcode:" + code;
                }
                int m = CBlock.addmessage(number, str, true);
                if (CBlock.task_logging) {
                    StringBuffer logtext = new StringBuffer("Task: " + number + "\r\n" + "Name: " + name + "\r\n");
                    logtext.append(" Message_number:" + m + ", Time: " + CBlock.getdatum() + "\r\n:");
                    logtext.append(str + "\r\n");
                    CBlock.logfile_writer(logtext.toString());
                }
            }
        } catch (Throwable t) {
            err = "ErrWatch2 get ReturnCode failed, Task: " + number + "\r\n" + t.toString();
            CBlock.logfile_writer(err);
        } finally {
            ProgramDaemon.decrementCounter();
        }
        // RunTask's start-failure path sets abort and schedules its own EndTask, so only one
        // EndTask runs for that slot.
        if (!CBlock.taskstore[posk].abort) {
            EndTask edt = new EndTask(number, true, err);
            ProgramDaemon.executeRunnable(edt, "EndTask");
        }
    }
}
