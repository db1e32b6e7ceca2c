package com.lh.spooler.execution;

import com.lh.spooler.ProgramExecutorCallback;

import java.io.File;

/**
 * Task control block. The empty constructor makes free taskstore placeholders, and the full one is
 * a queued job.
 */
public class TCB {

    short number = 0, // fortlaufende Tasknummer
    messagecount, eccount, eclen;
    String name, // Programmname
    started, // Startzeit der Jobanforderung
    stime, // Startzeit der Jobausführung
    finished, // Endzeit der Jobausführung
    errorstr, // Übergebener Fehler
    fehlerdatei, logfile = "", rspdatei, programname,
    errcondition, work_dir, task_dir, filefilter,
    oldfilelist[], newfilelist[], rsplist[];
    StringBuffer messages = new StringBuffer();
    boolean single, oldfiles, rsp;
    boolean spoolerCall; // für direkten Callback
    boolean inuse = false, // Belegt ?
    filelog = false, end[] = new boolean[3]; // Stdout,Stderr,KillEpisode
    boolean abort = false; // für Abbruch
    long fpos = 0; // |-> Stand der Fehlerdatei
    long oldFileListLength[];
    long file_time; // Zeit für Init und Endüberprüfung
    byte watch; // Überwachungsart
    ProgramExecutorCallback interf; // für direkten Callback
    Process p; // gestarteter Prozess

    /**
     * leerer Konstruktor für TaskStore
     */
    public TCB() {
    }

    /**
     * Konstruktor für einen neuen Job
     *
     * @param name
     * @param watch
     * @param single
     * @param errfile
     * @param econdition
     * @param pname
     * @param work_dir
     * @param task_dir
     * @param filefilter
     * @param in
     * @param logfile
     */
    public TCB(String name, byte watch, boolean single, String errfile, String econdition, String pname, String work_dir, String task_dir, String filefilter, ProgramExecutorCallback in, String logfile) {
        // Not synchronized here. It relies on ProgramDaemon.start being synchronized.
        number = ++CBlock.lnumber;
        this.name = name;
        this.watch = watch;
        this.single = single;
        fehlerdatei = work_dir + File.separator + errfile;
        errcondition = econdition;
        programname = pname;
        this.task_dir = task_dir;
        this.work_dir = work_dir;
        this.filefilter = filefilter;
        started = CBlock.getdatum();
        interf = in;
        messagecount = 0;
        eccount = 0;
        finished = "";
        errorstr = "";
        stime = "";

        /*
         * Erzeuge RSP Parameter
         */
        if (watch >= 3) {
            rsp = true;
            rspdatei = work_dir + File.separator + "jetform.rsp";
            errcondition = "Error";
        }
        // Throws NullPointerException if no error condition is given and watch is below 3.
        eclen = (short) errcondition.length();

        this.logfile = work_dir + File.separator + logfile;
        // File logging is on only when a log file name was given. An empty name leaves the path
        // ending in the separator.
        if (!this.logfile.endsWith(File.separator)) {
            filelog = true;
        }
        if (interf != null) {
            spoolerCall = true;
        }
    }

    /**
     * Methode getname()
     *
     * @return name
     */
    public String getname() {
        return (name);
    }

    /**
     * Methode ends()
     *
     * @param s
     */
    public void ends(String s) {
        finished = s;
    }

    /**
     * Methode ise2()
     *
     * @return true|false
     */
    public boolean ise2() {
        if (watch == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Methode toString()
     *
     * @return string
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append("[" + number + "] [" + name + "]\r\n");
        sb.append("CreateTime:" + started + " StartTime:" + stime + " EndTime:" + finished + "\r\n");
        sb.append("Flags <Ac:" + stat(inuse) + ",Wa:" + watch + ",Si:" + stat(single) + ",Fw:" + stat(filelog) + ",Rsp:" + stat(rsp) + ",Sp:" + stat(spoolerCall) + " >\r\n");
        return (sb.toString());
    }

    private static String stat(boolean val) {
        if (val) {
            return ("t");
        } else {
            return ("f");
        }
    }
}
