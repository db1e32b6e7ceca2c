/*
 * Restores persisted print jobs from a log directory and then tracks them until each one is
 * reported printed. run() first loads an optional MStore from Mcount.bin and parses each ".job"
 * file with restore(). A printed job goes to the done list. A job whose data file is complete gets
 * a new lfn in remapping(). Every other valid job is kept in importInputJobDAO. run() then loops,
 * applying state records from the static jstates buffer through set_state() and set_jobstate(),
 * answering requests queued by get_info() through deliver_info(), and calling timecheck() about
 * once a minute. The static x* fields and external_job are shared between a get_info() caller and
 * this thread; the loop ends when no pending jobs remain, or when exit is set while no states are
 * waiting.
 */
package com.lh.xom;

import com.lh.xom.dao.InputJobDAO;
import com.lh.xom.queue.StringQueue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;

public class XOMSImport extends Thread {
    /**
     * Imported jobstates
     */
    public static StringBuffer jstates = new StringBuffer();

    /**
     * Indicates, if the importloop is running
     */
    public static boolean inuse = false;

    /**
     * Import variables:
     */
    private File sapdir;

    private File ldir;

    /**
     * File names inside ldir; run() only handles names ending in "job" and ignores the rest.
     */
    private String[] import_list;

    private XOMSJob oj;

    private String f_name;

    private String logpath;

    /**
     * When true, restored jobs are not written back with jstore and their job files are kept.
     */
    private boolean restart;

    /**
     * Controls whether source job, data and state files are deleted after import, and whether
     * remapping() may rename a data file instead of copying it.
     */
    private boolean delete;

    private InputJobDAO importInputJobDAO;

    private int i;

    private int start;

    private int length;

    /**
     * Holds the length of import_list during migration, then the number of jobs in
     * importInputJobDAO; set_jobstate() decrements it for each job that becomes printed, and the
     * main loop runs while it is above zero.
     */
    private int jcounter;

    /**
     * Counts main-loop passes; 600 passes make one minute only while the loop sleeps 100ms on each
     * pass, that is, while jstates is empty.
     */
    private int timecounter = 0;

    private int lfn;

    private int x;

    private int y;

    private String str;

    private String codes;

    private String status;

    /**
     * The four numeric codes parsed from one state record in set_state().
     */
    private byte[] cod = new byte[4];

    /**
     * Get_info Variables:
     */
    private static volatile boolean external_job = false;

    /**
     * Request filter: an empty string selects non-poll mode, "DUMP" selects a full dump, and any
     * other value is matched against each job's group name.
     */
    private static String xrmg;

    private static String xprinter;

    /**
     * Request slot checked with XOMSGetCommand.isTbuf_interupted() to stop a listing early.
     */
    private static short xindex;

    /**
     * Slot of XOMSGetCommand.oms_tbuf that receives the reply text.
     */
    private static short xnewindex;

    /**
     * Reset to 0 by get_info() and incremented for each job written into the reply.
     */
    private static int xcount;

    /**
     * Initialize XomsImport variables
     */
    public XOMSImport(File asapdir, File aldir, String[] aimport_list, boolean adelete, boolean arestart) {
        sapdir = asapdir;
        ldir = aldir;
        import_list = aimport_list;
        // inuse becomes true when the object is built, before the thread starts, and run() clears
        // it only when the loop has finished.
        inuse = true;
        delete = adelete;
        restart = arestart;
    }

    public void run() {
        XOMSX.doLog("#XomsImport started");
        // The same recwatch slot is set again when run() finishes.
        XOMSConfig.recwatch[2 * XOMSServer.r3_MaxConnections] = true;
        jcounter = import_list.length;
        System.out.println("XomsImport started");
        // Ends with a separator so that file names from import_list can be appended directly.
        logpath = ldir.getAbsolutePath() + File.separator; // comfortable globalize
        // strlen records the length of the "<sapdir>/sap" prefix so that each job's data file name
        // can be rebuilt from it later by truncating to this length.
        StringQueue str = new StringQueue(sapdir.getAbsolutePath() + File.separator + "sap"); // pathbuffer
        int strlen = str.length();
        StringQueue str1 = new StringQueue(128); // logfilename buffer
        importInputJobDAO = new InputJobDAO(); // imported jobs
        f_name = XOMSServer.sapFilepath + File.separator + "log" + File.separator + "tmp"; // Filepath for work/temp files

        File tempdir = new File(f_name);
        if (!tempdir.isDirectory()) { // make dirs if not exist
            tempdir.mkdirs();
        }
        MStore mStore = null;
        // Mcount.bin is read only when it exists and is non-empty; if it is absent or cannot be
        // read, mStore stays null and restored mcount values are kept as they are.
        File logfile = new File(logpath + "Mcount.bin");
        if (logfile.exists() && logfile.length() > 0) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(logfile));
                mStore = (MStore) in.readObject();
                if (delete) {
                    logfile.delete();
                }
            } catch (Exception e) { // also: FileNotFoundException
                XOMSX.doLog("#XomsImport: ReadMcountFile *Failed*\r\n" + e.toString());
            }
            // The close is wrapped on its own, so that a close error, or a null stream after a
            // failed open, is ignored.
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        /**
         * migrate jobfiles: reassign job ids and check consistency
         */
        for (i = 0; i < jcounter; i++) {
            // Each job file is handled in its own try, so one bad file does not stop the others;
            // on any exception that file is deleted even when delete is false.
            try {
                if (import_list[i].endsWith("job")) {
                    logfile = new File(logpath + import_list[i]); // create job-file object
                    oj = restore(logpath + import_list[i]); // create job-object
                    // restore() returns lfn 0 for an invalid file; such jobs, and jobs that
                    // already have a final report, are only deleted (when delete is set).
                    if ((oj.getLfn() != 0) && (!oj.isFinalreport())) {
                        // The age is reset so that the 15-minute timeout in timecheck() counts
                        // from the import.
                        oj.setAge((short) 0);
                        oj.setLocked(false);
                        if (mStore != null && oj.isCallback()) {
                            // For callback jobs the stored mcount is replaced by the value MStore
                            // returns for this lfn and old count.
                            oj.setMcount(mStore.getM(oj.getLfn(), oj.getMcount()));
                        }

                        // A printed job is counted against its group, is moved to the done list,
                        // and is not added to importInputJobDAO, although it still gets a log name
                        // and jstore below.
                        if (oj.isPrinted()) {
                            // printed jobs go straight to the done list
                            if (oj.isCallback()) {
                                // A group index of 0 or more increments that group's counter; a
                                // negative index registers the callback target and group name with
                                // RMGAlloc instead.
                                oj.setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(oj.getRmgname()));
                                if (oj.getRmgNum() >= 0) {
                                    XOMSCom.getRMGDAO().increaseGroupCounter(oj.getRmgNum());
                                } else {
                                    RMGAlloc.add(oj.getCallbackTarget(), oj.getRmgname());
                                }
                            }
                            XOMSCom.getJobDoneDAO().donejob_add(oj);
                        } else {
                            // The data file name is the sap prefix plus the lfn with ".prt",
                            // left-filled with '0' to 14 characters.
                            str.setLength(strlen); // truncate string to path/dir
                            str.appendlfilled('0', 14, oj.getLfn() + ".prt"); // datafile name
                            File f = new File(str.toString()); // Create sap-dir + afn_-dataobject for test
                            // A missing data file leaves the job's old file name in place, and the
                            // job still goes to the import list below.
                            if (f.isFile()) { // test for existence
                                oj.setFilename(str.toString()); // Data filename
                                // Only an exact size match counts as a complete transfer;
                                // remapping() then stores and lists the job itself, so continue
                                // skips the import-list and jstore steps.
                                if (oj.getFsize() == f.length()) { // FileSize test (enforcement)
                                    remapping(oj); // Remap JobID and Filenames to current
                                    if (delete) {
                                        logfile.delete();
                                    }
                                    continue;
                                }
                                // On a size mismatch a state record is queued, e.g.
                                // "j57\n...\n4\n4\n2\n1\n\0" for lfn 57; its first code 4 is above
                                // 3, so set_jobstate() later marks the job printed and moves it to
                                // the done list.
                                oj.setJoberror(true);
                                // append jobstatus to Jobstatebuffer, codes are 4 4 2 1
                                jstates.append("j" + oj.getLfn() + "\nNetwork Error during Filetransfer\n4\n4\n2\n1\n\0");
                                if (delete) {
                                    f.delete();
                                }
                            }
                        }
                        // str1 is reused for every job, so it is cleared with deleteAll after the
                        // log name is built.
                        str1.append(tempdir.getAbsolutePath() + File.separator + "afn_"); // make dirpath+Fileprefix
                        str1.appendlfilled('0', 10, Integer.toString(oj.getLfn())); // append zero-padded lfn
                        str1.append(".job"); // append filesuffix:
                        oj.setLogname(new File(str1.toString())); // log-filename:
                        str1.deleteAll(); // clear logfilename
                        if (!oj.isPrinted()) {
                            importInputJobDAO.add(oj);
                        }
                        // With restart set, the job file is left as it is and not rewritten.
                        if (!restart) {
                            XOMSCom.getFileJobDAO().jstore(oj, "import2");
                            if (delete) {
                                logfile.delete();
                            }
                        }
                    } else {
                        if (delete) {
                            logfile.delete();
                        }
                    }
                }
            } catch (Exception e) {
                String s = XOMSX.handle_exception(e);
                XOMSX.doLog("XomsImport, RestoreLastStatus_failed " + f_name + ", Job lost\r\n" + s);
                logfile.delete();
            }
        }
        // xoms_jobstate.bin is read as a whole and passed to the job-states DAO, not to the
        // jstates buffer.
        try {
            f_name = ldir.getAbsolutePath() + File.separator + "xoms_jobstate.bin";
            logfile = new File(f_name);
            if (logfile.exists() && logfile.length() > 0) {
                RandomAccessFile raf = new RandomAccessFile(logfile, "r");
                byte[] bb = new byte[(int) raf.length()];
                raf.readFully(bb);
                f_name = new String(bb);
                // Every 'J' in the whole content is turned into 'j', not only the record markers.
                XOMSCom.getJobStatesDAO().appendJobStates(f_name.replace('J', 'j'));
                raf.close();
                if (delete) {
                    logfile.delete();
                }
            }
        } catch (Exception e) {
            // A leading "java." is cut from the message, so "java.io.IOException: x" is logged as
            // "io.IOException: x".
            String s = e.toString();
            if (s.startsWith("java.")) {
                s = s.substring(5);
            }
            XOMSX.doLog("XomsImport Imported Jobstates verify Error!\r\n" + s);
            if (delete) {
                logfile.delete();
            }
        }
        // everything is imported, start loop...
        jcounter = importInputJobDAO.size();
        // If no job was kept for tracking, jcounter is 0 and the loop is skipped entirely.
        while (jcounter > 0) {
            if (jstates.length() > 0) { // jobstates existent
                set_state();
            } else {
                // exit is only checked while no states are waiting, so pending states are always
                // applied first.
                if (XOMSServer.exit) {
                    break;
                }

                try {
                    Thread.sleep(100); // wait for import jobstates (also used for sleep)
                } catch (InterruptedException e) {
                }
            }
            // get_info: deliver JobInformations to requester
            if (external_job) {
                // external_job is set by get_info(); deliver_info() answers the request and clears
                // it.
                deliver_info();
            }

            timecounter++; // 1 minute check / increment jobage
            if (timecounter == 600) { // 1 minute events
                timecheck();
                timecounter = 0;
            }
        }
        // Clears any state records that arrive after the loop ends, so they are dropped.
        jstates.setLength(0); // Exiting Import-thread state buffer
        inuse = false;
        XOMSConfig.recwatch[2 * XOMSServer.r3_MaxConnections] = true;
        XOMSX.doLog("#XomsImport stopped, JC=" + jcounter);
    }

    /**
     * restore last known state
     */
    private XOMSJob restore(String filename) {
        XOMSJob oj = new XOMSJob();
        // lfn 0 marks the job as invalid for the caller, and the file is deleted at the end of
        // this method.
        oj.setLfn(0); // default lfn, if job is invalid
        File f = new File(filename);
        // z is the index just after the last separator, so s becomes the first character of the
        // file name, which selects the file format.
        int z = 1 + filename.lastIndexOf(File.separatorChar);
        if (!f.isFile()) {
            XOMSX.doLog("RestoreLastStatus isFileStateFailed " + filename);
            return oj; // stop processing, this is an invalid object
        }
        String s = filename.substring(z, z + 1);
        String t = "true";
        if (!f.isFile()) {
            s = "Job: " + filename + ", NotFound!";
        } else if (!f.canRead()) {
            s = "Job: " + filename + ", ReadAccess failed!";
        } else if (f.length() < 256) {
            s = "Job: " + filename + ", Invalid FileSize: " + f.length() + " !";
        }

        if (s.startsWith("A") || s.startsWith("a")) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(filename, "r");
                // The whole file is read into one buffer, and getNext('\n') then walks it line by
                // line.
                StringQueue sq = new StringQueue((int) raf.length());
                sq.setLength((int) raf.length());
                raf.readFully(sq.getBytes()); // read complete file as a whole
                // read until end of file flag (or EOF)
                do {
                    s = sq.getNext('\n').trim();
                    // A "[death]" line returns before the delete step at the end of this method,
                    // so the file is left to the caller, which deletes it only when delete is set.
                    if (s.equals("[death]")) {
                        raf.close();
                        return oj; // death flagged Invalid jobfile, dump (job is not recoverable)
                    }
                } while (!s.equals("#") && !s.equals(""));
                // process string buffer here.
                sq.getNext('\n'); // skip reserved line
                // Fields are read by position, one line each; every value starts after a
                // 5-character key and is trimmed, so the order of these lines sets the file
                // layout.
                oj.setMcount(Integer.parseInt(sq.getNext('\n').substring(5).trim()));
                oj.setLfn(Integer.parseInt(sq.getNext('\n').substring(5).trim()));
                oj.setAge(Short.parseShort(sq.getNext('\n').substring(5).trim()));
                oj.setFsize(Long.parseLong(sq.getNext('\n').substring(5).trim()));
                oj.setSapSpoolID(sq.getNext('\n').substring(5).trim());
                oj.setRmgname(sq.getNext('\n').substring(5).trim());
                oj.setRmgNum(Short.parseShort(sq.getNext('\n').substring(5).trim()));
                oj.setLomsPrinter(sq.getNext('\n').substring(5).trim());
                oj.setLomsPrinterName(sq.getNext('\n').substring(5).trim());
                oj.setFilename(sq.getNext('\n').substring(5).trim());
                oj.setCallbackTarget(sq.getNext('\n').substring(5).trim());
                oj.setFilehost(sq.getNext('\n').substring(5).trim());
                oj.setTime(sq.getNext('\n').substring(5).trim());
                oj.setJobstateCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
                oj.setAreaCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
                oj.setResultCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
                oj.setClassCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
                oj.setEnter(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
                // A flag is true only when its value is exactly "true".
                oj.setFilesubmit(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setJoberror(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setPrinted(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setFinalreport(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setCallback(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setChangedStatus(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setDelete(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setLocked(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setJobsubmit(sq.getNext('\n').substring(5).trim().equals(t));
                oj.setLogname(new File(sq.getNext('\n').substring(5).trim()));
                short extra;
                // A count above zero is followed by that many extra-parameter lines.
                if ((extra = Short.parseShort(sq.getNext('\n').substring(5).trim())) > 0) {
                    oj.initExtraParam(extra);
                    oj.setExtraParamLength(extra);
                    for (z = 0; z < extra; z++) {
                        oj.setExtraParam(z, sq.getNext('\n').substring(5).trim());
                    }
                }
                // length of the job state block at the end of the file
                int length = Integer.parseInt(sq.getNext('\n').substring(5).trim());
                // The job state block is the last length bytes of the file; e.g. with a 1000-byte
                // file and length 200, bytes 800 to 1000 are copied into a queue with 128 bytes of
                // spare room.
                oj.setJobstate(new StringQueue(length + 128));
                // copy last <length> bytes to jobstate
                oj.getJobstate().append(sq.getBytes(), sq.length() - length, sq.length());
            } catch (Exception e) {
                XOMSX.doLog("RestoreLastStatusFailed, Job: " + filename + " lost!\r\n" + e.getMessage());
                // Any parse error marks the job invalid, so its file is deleted below.
                oj.setLfn(0);
            }
            // If opening the file failed, raf is null and the close error is ignored.
            try {
                raf.close();
            } catch (Exception e) {
            }
        } else if (s.startsWith("L") || s.startsWith("l")) {
            XOMSX.doLog("RestoreLastStatus UnsupportedFileFormat, Job: " + filename + " deleted!\r\n");
            oj.setLfn(0);
        } else {
            oj.setLfn(0); // default lfn, if job is invalid
            XOMSX.doLog("RestoreLastStatusFailed:" + s + " " + filename);
        }

        // Invalid job files are deleted here whether or not delete is set.
        if (oj.getLfn() == 0) {
            try {
                f.delete();
            } catch (Exception e) {
            }
        }
        return oj;
    }

    /**
     * timecheck is for jobage incrementation, and timeout monitoring check
     */
    private void timecheck() {
        XOMSCom3 xc3;
        // Runs about once a minute from run(); each unprinted job ages by one step per call.
        for (int k = 0; k < importInputJobDAO.size(); k++) {
            oj = importInputJobDAO.get(k);
            if (oj.isPrinted()) {
                continue;
            }
            // At age 15 the job is looked up with an XOMSCom3 command 4 for its lfn, and this
            // thread waits up to 5 seconds on the command's threadlog monitor.
            if (oj.incrementAge((short) 1) >= 15) { // Timeout 15 min
                xc3 = new XOMSCom3(4, oj.getLfn(), "");
                xc3.exec();
                synchronized (xc3.threadlog) {
                    try {
                        xc3.threadlog.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
                // A lookup that succeeded and is no longer active decides the case: if the job
                // exists its age is reset to 0, and if it does not, an error state is queued.
                if (xc3.get_success() && !xc3.is_active()) {
                    if (xc3.get_status()) { // job is existent
                        oj.setAge((short) 0);
                    } else {
                        // The queued record carries codes 4 1 2 1; because the first code is above
                        // 3, set_jobstate() later moves the job to the done list and lowers
                        // jcounter.
                        oj.setJoberror(true);
                        // append jobstatus to Jobstatebuffer, codes are 4 1 2 1
                        jstates.append("j" + oj.getLfn() + "\nCould not found Job in Spooler, Lfn: " + oj.getLfn()
                                + "\n4\n1\n2\n1\n\0");
                        XOMSX.doLog("<OmsImport: Could not found Job in Spooler, Lfn: " + oj.getLfn() + " , ID "
                                + XOMSServer.getFileMarker() + " , (" + oj.getFilehost() + ")\r\n" + "SAP-Spoolid="
                                + oj.getSapSpoolID() + " , RMG=" + oj.getRmgname() + " , SAP-Printer="
                                + oj.getLomsPrinterName() + " , created at " + oj.getTime() + "\r\n" + "PrintFlag="
                                + oj.isPrinted() + " CancelFlag=" + oj.isDelete() + " ErrorFlag=" + oj.isJoberror()
                                + " FileFlag=" + oj.isFilesubmit() + " AccessFlag=" + oj.isLocked() + " time="
                                + oj.getAge() + "\r\n" + oj.getStates());
                    }
                } else {
                    XOMSX.doLog("GetJobInfo call failed!, lfn=" + oj.getLfn());
                    // Lowering the age from 15 to 13 makes the next two calls reach 14 and then
                    // 15, so a failed lookup is retried two minutes later.
                    oj.decrementAge((short) 2);
                    // decrement the age to keep the job present in the system.
                    // if the job age increments over 15 min, another getjob is attempted
                }
            }
        }
    }

    /**
     * set_state applys all imported jobstates to import-list
     */
    private void set_state() {
        // jstates holds records ended by '\0'; length is taken once, so records appended during
        // this call stay in the buffer for the next call.
        i = 0;
        start = 0;
        length = jstates.length();
        while (i < length) {
            i = start;
            while ((i < jstates.length()) && (jstates.charAt(i) != '\0')) {
                i++;
            }
            // i++ steps past the '\0', so the next record starts right after it.
            str = jstates.substring(start, i++);
            try {
                x = str.indexOf('\n'); // x is set to the next newline
                // For "j123\nText\n4\n4\n2\n1\n", x is 4, lfn is 123, status becomes "Text\r", and
                // codes becomes "4\n4\n2\n1\n"; the loop below then parses 4, 4, 2 and 1 into cod.
                lfn = Integer.parseInt(str.substring(1, x++)); // convert Job ID from string to int
                y = str.indexOf('\n', x); // y is set to the next newline
                status = str.substring(x, y++) + "\r"; // status is set to substring until newline
                codes = str.substring(y);
                x = y;
                for (int k = 0; k < 4; k++) {
                    y = str.indexOf('\n', x);
                    // cod is set to substring until the next newline
                    cod[k] = Byte.parseByte(str.substring(x, y++));
                    // y set to the next position again
                    x = y;
                }
            } catch (Exception e) {
                String sub = jstates.toString().replace('\n', ' ');
                XOMSX.doLog("xomsimport.setjobstate():" + e.toString() + "\r\n:" + sub.replace('r', 'n'));
            }
            // The state passed on puts the codes before the status text, giving
            // "4\n4\n2\n1\nText\r" in the example.
            set_jobstate(lfn, codes + status, cod);
            start = i;
        }
        // Only the part that was parsed is removed, so text appended in the meantime is kept.
        jstates.delete(0, length); // gelöscht wird der ganze Empfangene batch.
    }

    /**
     * set_jobstate adds current jobstate to lfn
     */
    private void set_jobstate(int lfn, String status, byte[] cod) {
        boolean found = false;
        // The first job with a matching lfn is used; states for an unknown lfn are dropped.
        for (int k = 0; k < importInputJobDAO.size(); k++) {
            oj = importInputJobDAO.get(k);
            // search correct index
            if (oj.getLfn() == lfn) {
                found = true;
                // Jobs with a final report or already printed ignore further states.
                if (oj.isFinalreport() || oj.isPrinted()) {
                    status = status.replace('\n', ' ');
                    break;
                }
                // now set the skeleton codes
                oj.setJobstateCode(cod[0]);
                oj.setAreaCode(cod[1]);
                oj.setResultCode(cod[2]);
                oj.setClassCode(cod[3]);
                oj.getJobstate().append(status);
                // A first code above 3 marks the job printed; it is then counted against its group
                // like printed jobs in run(), moved to the done list, and jcounter is lowered,
                // which can end the main loop.
                if (cod[0] > 3) { // printed job
                    oj.setPrinted(true);
                    // decrease global jobcounter
                    if (oj.isCallback()) {
                        oj.setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(oj.getRmgname()));
                        if (oj.getRmgNum() >= 0) {
                            XOMSCom.getRMGDAO().increaseGroupCounter(oj.getRmgNum());
                        } else {
                            RMGAlloc.add(oj.getCallbackTarget(), oj.getRmgname());
                        }
                    }
                    XOMSCom.getJobDoneDAO().donejob_add(oj);
                    jcounter--;
                }
                // Every applied state increments the enter counter, marks the status as changed
                // for deliver_info(), and rewrites the job file.
                oj.incrementEnter();
                oj.setChangedStatus(true);
                XOMSCom.getFileJobDAO().jstore(oj, "import1");
                break;
            }
        }

        if (!found) {
            status = status.replace('\n', ' ');
        }
    }

    /**
     * remapping() assigns the job a new lfn and moves its data file
     */
    private void remapping(XOMSJob oj) {
        // The job gets a fresh id from the server; its log name under sapLogpath uses the plain
        // lfn without padding, and its group number is reset to -1.
        oj.setLfn(XOMSServer.getNextID());

        // remap log-filename
        oj.setLogname(new File(XOMSServer.sapLogpath + File.separator + "afn_" + oj.getLfn() + ".job"));
        oj.setRmgNum((short) -1); // reset(!) group number

        XOMSCom.getFileJobDAO().jstore(oj, "remapping"); // store the job file

        // The destination data file name is built from the new lfn in the server's sap file path.
        StringQueue str = new StringQueue(XOMSServer.sapFilepath + File.separator + "sap"); // pathbuffer
        str.appendlfilled('0', 14, oj.getLfn() + ".prt"); // datafile name
        File tempdat = new File(str.toString());
        File datafile = new File(oj.getFilename());
        boolean copyFailed = false;

        // try to rename the data file; copy it if renaming is not allowed or fails
        while (!delete || !datafile.renameTo(tempdat)) {
            try {
                RandomAccessFile raf = new RandomAccessFile(datafile, "r");
                long dlen = raf.length();
                // The file is copied in 32786-byte chunks, and the last chunk is cut to the
                // remaining size: for 50000 bytes, the second pass has counter 65572 and bufsize
                // 50000 - 65572 + 32786 = 17214, making 50000 bytes in all.
                int bufsize = 32786;
                byte[] neoms_tbuf = new byte[bufsize];
                long counter = 0;
                BufferedOutputStream boutput = new BufferedOutputStream(new FileOutputStream(tempdat), bufsize * 2);
                do {
                    counter += bufsize;
                    if (counter > dlen) {
                        bufsize = (int) (dlen - counter + bufsize);
                    }
                    raf.readFully(neoms_tbuf, 0, bufsize);
                    boutput.write(neoms_tbuf, 0, bufsize);
                } while (counter < dlen);
                raf.close();
                boutput.close();
                if (delete) {
                    datafile.delete();
                }
                oj.setFilename(str.toString()); // Data filename
            } catch (Exception e) {
                String s = e.toString();
                if (s.startsWith("java.")) {
                    s = s.substring(5);
                }
                XOMSX.doLog("XomsImport.remapping *failed* (DataFile) < LFN:" + oj.getLfn() + " >\r\n"
                        + "Sourcepath:" + datafile.getAbsolutePath() + " Destination:" + str.toString() + "\r\n"
                        + "Originate Host(s):" + oj.getFilehost() + "\r\n" + s);
                // After a failed copy the job keeps its old data file name but is still added to
                // the job list below.
                copyFailed = true;
            }
            break;
        }
        // add to the job list, or to the input list if that fails
        if (!copyFailed) {
            oj.setFilename(str.toString());
        }
        // When the job list does not accept the job, it goes to the global input list; it is
        // recorded as obtained in either case.
        if (!XOMSCom.getJobDAO().addjob(oj)) {
            XOMSCom.getInputJobDAO().add(oj);
        }
        XOMSCom.getObtainedJobDAO().add(oj.getLfn(), true);
    }

    /**
     * deliver_info returns requested lists to client.
     */
    private void deliver_info() {
        // The reply is built from importInputJobDAO using the filter values that get_info()
        // stored.
        StringQueue sb = new StringQueue(2048);
        boolean iflag = false;
        boolean poll = true;
        if (xrmg.equals("")) {
            poll = false;
        }
        if (xrmg.equals("DUMP")) {
            iflag = true;
        }

        for (int k = 0; k < importInputJobDAO.size(); k++) {
            oj = importInputJobDAO.get(k);
            // In DUMP mode every imported job is written out in a verbose multi-line block.
            if (iflag) {
                sb.append("JOB ID: " + XOMSServer.getFileMarker() + oj.getLfn() + "  (server:lfn)\r\n" + "Sap-SpoolID: "
                        + oj.getSapSpoolID() + " jobage:" + oj.getAge() + " min\r\n" + "ChangedFlag:" + oj.isChangedStatus()
                        + " FileFlag:" + oj.isFilesubmit() + " ErrFlag:" + oj.isJoberror() + " DelFlag:" + oj.isDelete()
                        + " PrintFlag:" + oj.isPrinted() + " FinalReportFlag:" + oj.isFinalreport() + "\r\n" + "JobSize:"
                        + oj.getFsize() + " CBTarget:" + oj.getCallbackTarget() + " HostPrinter:" + oj.getLomsPrinter()
                        + "\r\nOriginate Host(s): " + oj.getFilehost() + "\r\n" + "<single states (Flags: JARC)>\r\n");

                sb.append(oj.getStates());
                sb.append("\r\n--->\r\n");
                xcount++;
            } else {
                if (xcount >= 0) {
                    // An interrupted request slot sets iflag and ends the listing early.
                    if (XOMSGetCommand.isTbuf_interupted(xindex)) {
                        iflag = true;
                        break;
                    }
                    // A job whose status has not changed since import is not listed, but it sets
                    // iflag.
                    if (!oj.isChangedStatus()) {
                        iflag = true;
                    } else {
                        // Poll mode lists only non-callback jobs whose group and printer both
                        // match; non-poll mode checks only the printer and writes a longer line
                        // that adds the group, server marker with lfn, size and fixed fields.
                        if (poll) {
                            if (oj.isCallback()) {
                                continue;
                            }
                            if (!oj.getRmgname().equals(xrmg)) {
                                continue;
                            }
                            if (!oj.getLomsPrinter().equals(xprinter)) {
                                continue;
                            }
                            sb.append(oj.getSapSpoolID() + " " + oj.getJobstateCode() + " " + oj.getClassCode() + " "
                                    + oj.getAreaCode() + " " + oj.getResultCode() + " " + xcount + " ");
                        } else {
                            if (!oj.getLomsPrinter().equals(xprinter)) {
                                continue;
                            }
                            sb.append(oj.getSapSpoolID() + " " + oj.getJobstateCode() + " " + oj.getClassCode() + " "
                                    + oj.getAreaCode() + " " + oj.getResultCode() + " " + xcount + " " + oj.getRmgname()
                                    + " " + XOMSServer.getFileMarker() + oj.getLfn() + " " + oj.getFsize() + " " + 5 + " <> <> ");
                        }
                        sb.appendState(oj.getlaststate(false));

                        xcount++;
                    }
                }
            }
        }
        // An empty listing starts with '#', so a request with no matches and no unchanged jobs
        // returns "#0\nfalse".
        if (xcount == 0) {
            sb.append('#');
        }
        // return current list, count of actual listed Jobs and iflag
        sb.append(xcount + "\n" + iflag);
        XOMSGetCommand.oms_tbuf[xnewindex] = sb.toString();
        // The flag is cleared only after the reply is stored, so a waiting get_info() caller moves
        // on only once oms_tbuf holds the answer.
        external_job = false;
    }

    /**
     * get_info requests a job information listing from the import thread
     */
    public static synchronized void get_info(String rmg, String printerdev, short index, short newindex) {
        // wait until the previous request has been delivered
        if (external_job) {
            // Being synchronized, only one caller at a time waits here, polling every 50ms until
            // the import loop has answered the previous request.
            while (external_job) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
        xrmg = rmg;
        xprinter = printerdev;
        xindex = index;
        xnewindex = newindex;
        xcount = 0;
        // external_job is set last, so the import thread sees a complete set of request values;
        // the request is only served while run() is still looping.
        external_job = true;
    }
}
