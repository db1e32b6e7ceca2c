/*
 * A single thread started by ProgramDaemon that moves queued jobs into task slots and starts their
 * processes. After a one-second delay it fills the slot and history arrays with empty entries.
 * Then it loops forever: while fewer jobs are active than allowed, it takes pending jobs in order,
 * skips single jobs whose program is already running, and puts each job in the first free slot. It
 * snapshots the working directory and resolves the command. Each start gets an ErrWatch2 for the
 * exit code and two ErrWatch0 readers for stdout and stderr; failures are passed to EndTask.
 */
package com.lh.spooler.execution;

import com.lh.spooler.ProgramDaemonCommandLineParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunTask extends Thread {

    /**
     * Used only to enable Windows parameter quoting in "eoms-1.3-winquotes" mode.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    String name;
    String lw = "";
    String wdir;
    TCB ti = null; // TCB Zeiger
    TCB t;
    boolean cmd = false;
    boolean konsole, exitvalue;
    boolean doppel;
    /**
     * i indexes jobs_pending and posk is the chosen slot; both carry over from the setup section
     * to the start section.
     */
    int i, posk;
    byte watch;
    private final String parseMode;
    private final String shellCommand;

    public RunTask(String aParseMode, String aShellCommand) {
        parseMode = aParseMode;
        shellCommand = aShellCommand;
    }

    @Override
    public void run() {
        wait_on(1000);

        // TCB init
        for (int k = 0; k < CBlock.max_jobs; k++) {
            // Every slot holds an empty TCB with inuse false, so slot scans never see null.
            CBlock.taskstore[k] = new TCB();
        }
        for (int k = 0; k < CBlock.logsdonesize; k++) {
            CBlock.logsdone[k] = new TCBDone();
        }

        for (;;) {

            // Each pass scans the pending queue from the head.
            i = 0;
            while (CBlock.active_jobs < CBlock.max_active_jobs) {
                try {
                    if (i < CBlock.jobs_pending.size()) {
                        t = (TCB) CBlock.jobs_pending.get(i);
                    } else {
                        break;
                    }
                    // Singlemask
                    doppel = false;
                    // The slot scan runs only while a single job is active; a duplicate stays
                    // queued and i moves on to the next pending job.
                    if (t.single && CBlock.sicounter > 0) {
                        for (int k = 0; k < CBlock.max_jobs; k++) {
                            ti = CBlock.taskstore[k];
                            if (ti.inuse && ti.single && t.programname.equals(ti.programname)) {
                                i++;
                                doppel = true;
                                break;
                            }
                        }
                    }
                    if (doppel) {
                        continue;
                    }
                    // initialisieren

                    t.inuse = true;

                    posk = 0;
                    while (posk < CBlock.max_jobs) {
                        if (!CBlock.taskstore[posk].inuse) {
                            CBlock.taskstore[posk] = t;
                            break;
                        }
                        posk++;
                    }

                    // Removing the job shifts later indices, so the scan restarts at 0.
                    CBlock.jobs_pending.removeElementAt(i);
                    i = 0;

                    // Watch-Unterscheidung ( 0,4 sind per konsole, 1 per Exitcode )
                    konsole = false;
                    exitvalue = false;
                    // Watch 0 and 4 log console output, watch 1 records the exit code, and other
                    // values (2, 3) do neither.
                    if (t.watch == 0 || t.watch == 4) {
                        konsole = true;
                    } else if (t.watch == 1) {
                        exitvalue = true;
                    }
                    // Resets the counter that TCB increments for job numbers, so numbering
                    // restarts at 1 after 32000.
                    if (CBlock.lnumber > 32000) {
                        CBlock.lnumber = 0;
                    }
                    if (t.ise2()) {
                        // For watch-2 jobs, records the error file position from CBlock.lastpos
                        // before the process starts.
                        t.fpos = CBlock.lastpos(t.fehlerdatei, t.number);
                    }
                    if (t.ise2()) {
                        CBlock.e2count((short) 1);
                    }
                    if (t.single) {
                        CBlock.sicount((short) 1);
                    }
                    if (t.work_dir == null || !t.work_dir.equals("")) {
                        File wdir = new File(t.work_dir);
                        if (wdir.isDirectory()) {
                            // The snapshot keeps names and sizes (-1 for directories) for
                            // EndTask's new-file list; file_time is set 1 ms before now.
                            t.oldfilelist = wdir.list();
                            if (t.oldfilelist != null) {
                                t.oldFileListLength = new long[t.oldfilelist.length];
                                for (int idx = 0; idx < t.oldfilelist.length; idx++) {
                                    File currentFile = new File(wdir, t.oldfilelist[idx]);
                                    t.oldFileListLength[idx] = currentFile.isDirectory() ? -1 : currentFile.length();
                                }
                            } else {
                                t.oldFileListLength = null;
                            }
                            t.oldfiles = true;
                            t.file_time = System.currentTimeMillis() - 1;
                        } else {
                            t.oldfiles = false;
                            // A missing working directory only adds a message, and oldfiles stays
                            // false, so no new-file list is built.
                            CBlock.addmessage(t.number, "working directory " + t.work_dir + " does not exist!", true);
                        }
                    }
                    if (t.task_dir.equals("")) {
                        name = t.name;
                    } else {
                        // The command is prefixed with the task directory, for example "/opt/t"
                        // and "run.sh x" give "/opt/t/run.sh x" on Unix.
                        name = t.task_dir + File.separator + t.name;
                    }
                    wdir = t.work_dir;
                    if (wdir.equals("")) {
                        // An empty working directory falls back to the system temporary directory.
                        wdir = System.getProperty("java.io.tmpdir");
                    }
                    if (wdir == null) {
                        wdir = System.getProperty("user.dir");
                    }
                    // Balanced by the decrement in EndTask when the job finishes.
                    CBlock.jobcounter((short) 1);
                } catch (Exception e) {
                    String er = CBlock.handle_exception(e);
                    CBlock.logfile_writer("Runtask: JobInitialization failed, Job " + t.number + " " + t.name + "\r\n" + er);
                    // A job that failed before it got a slot stays queued, as a doppel does. A job
                    // in a slot is ended as a failed start, so the start section below never runs
                    // with the previous job's slot, command or directory. EndTask lowers the active
                    // count, so it is raised here as the finished setup would have done.
                    if (!t.inuse) {
                        i++;
                        continue;
                    }
                    CBlock.jobcounter((short) 1);
                    t.end[0] = true;
                    t.end[1] = true;
                    ProgramDaemon.executeRunnable(new EndTask(t.number, false, er), "EndTask");
                    continue;
                }

                // Starten und Überwachen
                ErrWatch2 e2 = null;
                try {
                    CBlock.taskstore[posk].stime = CBlock.getdatum();

                    e2 = new ErrWatch2(exitvalue, posk);
                    // Locking on the slot's name lets threads waiting on it be woken once the
                    // process exists.
                    synchronized (CBlock.taskstore[posk].name) {
                        e2.p = getProcess(name, parseMode, new File(wdir));
                        CBlock.taskstore[posk].name.notifyAll();
                        t.p = e2.p;
                    }
                    ProgramDaemon.executeRunnable(e2, "ErrWatch2");

                    // Waits in 20 ms steps until ErrWatch2 has taken the process or has been
                    // stopped.
                    while (!e2.isReadyToWatch() && !e2.isStopped()) {
                        Thread.sleep(20);
                    }

                    BufferedInputStream in = new BufferedInputStream(e2.p.getInputStream());
                    BufferedInputStream err = new BufferedInputStream(e2.p.getErrorStream());
                    // Each reader gets its own end index (0 stdout, 1 stderr), which EndTask waits
                    // on.
                    ErrWatch0 e0 = new ErrWatch0(in, t.number, t.name, (byte) 0, posk, konsole);
                    ErrWatch0 e1 = new ErrWatch0(err, t.number, t.name, (byte) 1, posk, konsole);
                    ProgramDaemon.executeRunnable(e0, "ErrWatch0");
                    ProgramDaemon.executeRunnable(e1, "ErrWatch0");

                    Thread.yield();
                } catch (Exception e) {
                    // abort keeps ErrWatch2 from scheduling a second EndTask; the end flags are
                    // set because the readers may never have started.
                    CBlock.taskstore[posk].abort = true;
                    String er = CBlock.handle_exception(e);
                    CBlock.logfile_writer("RunTask: StartFailure on Job " + t.number + " command:" + name + "\r\n" + er);
                    t.end[0] = true;
                    t.end[1] = true;
                    if (e2 != null) {
                        e2.stop();
                    }
                    synchronized (CBlock.taskstore[posk].name) {
                        CBlock.taskstore[posk].name.notifyAll();
                    }
                    EndTask edt = new EndTask(t.number, false, er);
                    ProgramDaemon.executeRunnable(edt, "EndTask");
                } finally {
                    // The stop flag is set on every path, success or failure.
                    if (e2 != null) {
                        e2.stop();
                    }
                }
            }
            wait_on(100);
            // Trims spare queue capacity: capacity 70 with 9 pending gives 70/10 = 7, which is
            // more than 6, so the queue is trimmed; capacity 60 gives 6, so it is not.
            if (CBlock.jobs_pending.capacity() / (CBlock.jobs_pending.size() + 1) > 6) {
                CBlock.jobs_pending.trimToSize();
            }
        }
    }

    /*
     * -------------------------------------------------------------------------
     * private functions ...
     * -------------------------------------------------------------------------
     */
    private Process getProcess(String aCommand, String aParseMode, File aWorkDir) throws Exception {
        // Mode "eoms-1.2" passes the whole string to Runtime.exec, which splits it on whitespace;
        // the other modes build an explicit argument list.
        if ("eoms-1.2".equalsIgnoreCase(aParseMode)) {
            return Runtime.getRuntime().exec(aCommand, null, aWorkDir);
        }
        ProcessBuilder builder = new ProcessBuilder(parseParams(aCommand, aParseMode));
        return builder.directory(aWorkDir).start();
    }

    private List<String> parseParams(String aCommand, String aParseMode) throws Exception {
        // Matching is case-sensitive here, and an unknown mode makes the start fail through the
        // catch in run.
        switch (aParseMode) {
            case "eoms-1.3":
            case "eoms-1.3-winquotes": {
                // Quoting is used only when both the mode asks for it and the JVM runs on Windows.
                boolean useParamsQuoting = aParseMode.equalsIgnoreCase("eoms-1.3-winquotes") && OS_NAME.startsWith("Windows");
                return ProgramDaemonCommandLineParser.parse(aCommand, useParamsQuoting);
            }
            case "eoms-1.3-shell": {
                return createShellArguments(aCommand);
            }
            default: throw new IllegalArgumentException("unknown parser mode " + aParseMode);
        }
    }

    private List<String> createShellArguments(String aCommandString) {
        if (shellCommand == null) {
            throw new IllegalStateException("shell command string can't be null");
        }
        List<String> arguments = new ArrayList<>();
        // The shell command is split at each whitespace character and the job's command is added
        // as one final argument: "/bin/sh -c" with "ls -l" gives ["/bin/sh", "-c", "ls -l"].
        Collections.addAll(arguments, shellCommand.split("\\s"));
        arguments.add(aCommandString);
        return arguments;
    }

    /**
     * An interruption only ends the sleep early; it is not passed on.
     */
    private void wait_on(int times) {
        try {
            Thread.sleep(times);
        } catch (InterruptedException e) {
        }
    }
}
