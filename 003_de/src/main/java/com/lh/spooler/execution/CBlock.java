/*
 * Holds the daemon's shared static state for running jobs and answers queries about them:
 * taskstore holds the control blocks of running jobs, looked up by job number, while logsdone
 * holds records of finished jobs that lookups fall back to once a slot is no longer in use. Text
 * read from error files, log files and response files flows through addmessage into each task's
 * message buffer, where exit-code lines and a configured error condition raise the error count.
 * createlist compares a job's working directory with an earlier listing to find new files,
 * filtered by a simple wildcard pattern. Operational problems are appended to a size-rotated error
 * log by logfile_writer, whose first call also stamps a start banner into both log files.
 */
package com.lh.spooler.execution;

import com.lh.spooler.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * the fields of this class are package-accessable so that other
 * instances of the same package may use its contained "global"
 * variables
 */

public class CBlock {

    public static Logger log = Logger.getLogger("spooler.program-daemon");

    private static final String CR = "\r\n";

    /**
     * Bounds applied by the static initializer to the configured done-jobs log size.
     */
    private static short max_logsdonesize = 1000;
    private static short min_logsdonesize = 100;
    /**
     * Number of slots in logsdone; every lookup over finished jobs scans this many entries.
     */
    static short logsdonesize = 100;
    static int   logsdonepointer = 0;

    static Vector jobs_pending = new Vector(250);

    static short lnumber=0;
    static short e2counter=0;
    static short sicounter=0;
    static String  logfile_name="errlog.log";
    static String	taskfile_name="tasklst.log";
    /**
     * logFile is replaced by a fresh File after rotation in logfile_writer, while the writes
     * themselves open the files by name.
     */
    static File   logFile = new File(logfile_name);
    static File		taskFile = new File(taskfile_name);
    /**
     * Shared scratch buffer for one log entry; it is filled and emptied inside logfile_writer's
     * lock.
     */
    static StringBuffer logtext = new StringBuffer(128);
    /**
     * Rotation threshold for the error log in bytes, 512 KiB.
     */
    static long   logfilesize = 512*1024;
    static boolean task_logging = true;
    /**
     * Set once the first logfile_writer call has written the start banner.
     */
    static boolean ini = false;

    static short max_active_jobs = 25;
    static short max_jobs = 100;
    static short active_jobs =0;
    /**
     * Fixed at 100 slots; lookups scan up to max_jobs slots and dereference each one until a
     * match, so each slot is expected to hold a TCB.
     */
    static TCB taskstore[]   = new TCB[max_jobs];
    /**
     * Created here with the default size, then replaced by the static initializer, which runs
     * after these field initializers because it comes later in the class.
     */
    static TCBDone logsdone[] = new TCBDone[logsdonesize];

    private static int messageCounter = 1;

    /**
     * Each setting keeps its default if parsing fails, because the exception is swallowed; a
     * configured active-jobs value of 70000 does not fit a short, so max_active_jobs stays 25.
     */
    static
    {
        try {
            Short hs;
            hs = new Short(Config.getProperty("spooler.program-daemon.active-jobs", "25"));
            max_active_jobs = hs.shortValue();
            // Never allow more active jobs than taskstore has slots.
            if (max_active_jobs > max_jobs) max_active_jobs = max_jobs;
        } catch (Exception e) {}

        try {
            Short hs;
            hs = new Short(Config.getProperty("spooler.program-daemon.done-jobs-log-size", "100"));
            logsdonesize = hs.shortValue();
            // Clamp to 100..1000, so a configured 2000 becomes 1000 and 10 becomes 100.
            if (logsdonesize > max_logsdonesize) logsdonesize=max_logsdonesize;
            if (logsdonesize < min_logsdonesize) logsdonesize=min_logsdonesize;
            // Reallocated only when parsing succeeds, so the array length always equals
            // logsdonesize.
            logsdone = new TCBDone[logsdonesize];
        } catch (Exception e) {}
    }

    /**
     * Renders the throwable's stack trace as text, turning tabs into line breaks and dropping a
     * leading "java.", so "java.io.IOException: x" starts as "io.IOException: x".
     */
    public static String handle_exception(Throwable t)
    {
        ByteArrayOutputStream bis = new java.io.ByteArrayOutputStream(256);
        PrintStream printStream = new  PrintStream(bis);
        t.printStackTrace(printStream);

        String trace = bis.toString().replace('\t','\n');
        if (trace.startsWith("java."))
            trace = trace.substring(5);

        try { bis.close(); } catch (Exception ex1) {}
        printStream.close();

        return trace;
    }

    /**
     * Synchronized on the class, as addmessage is, so concurrent counter updates do not
     * interleave.
     */
    static synchronized void jobcounter(short s)
    {
        active_jobs += s;
    }
    static synchronized void e2count(short s)
    {
        e2counter += s;
    }
    static synchronized void sicount(short s)
    {
        sicounter += s;
    }

    /**
     * Post-increment, so the first value returned is 1; within this class it is called from inside
     * logfile_writer's lock.
     */
    public static int getmc()
    {
        return messageCounter++;
    }

    /**
     * Looks only at the first slot whose number matches; if that slot is not in use the search
     * stops and false is returned, and true means destroy was called on its process without
     * throwing.
     */
    public static boolean abort(short jnumber)
    {
        for (short i=0 ; i < max_jobs; i++) {
            if (taskstore[i].number != jnumber)
                continue;
            if (!taskstore[i].inuse)
                break;
            try {
                taskstore[i].p.destroy();
                return true;
            } catch (Exception e0) {
                return false;
            }
        }
        return false;
    }
    /**
     *
     * @param jnumber
     * @param mes
     * @param errsearch
     * @return -2 if message was empty, -1 if message was not empty but task not
     *         found, otherwise messagecounter of found task
     */
    public static synchronized int addmessage(short jnumber, String mes, boolean errsearch)
    {
        // An empty message is rejected before the lookup; the task is then matched by number
        // alone, whether or not its slot is in use.
        if (mes.length() == 0) return -2;
        boolean found = false;
        TCB task = null;
        for(short i = 0 ; i < max_jobs; i++) {
            if (taskstore[i].number == jnumber) {
                task = taskstore[i];
                found = true;
                break;
            }
        }
        if (!found)
            return -1;

        int vlen = task.messages.length();
        // Caps the buffer: past 5000 chars it is replaced by a cut marker plus its last 1000 chars
        // before the new text is added, so a 5200-char buffer keeps chars 4200..5199.
        if (vlen > 5000) {
            String h = task.messages.toString();
            task.messages =  new StringBuffer("***** CUT *****\n");
            task.messages.append(h.substring(vlen - 1000));
        }

        // idx marks where the new text begins, after any cut, so only the appended part is
        // scrubbed.
        int idx = task.messages.length();
        task.messages.append(mes);

        // Replaces control characters other than tab, LF and CR with spaces; running the body once
        // before the test is fine because mes is non-empty, so idx is a valid index.
        do {
            char znc;
            if (((znc = task.messages.charAt(idx))<' ') && (znc != '\t') && (znc != '\n') && (znc != '\r'))
                task.messages.setCharAt(idx, ' ');
            idx++;
        } while (idx < task.messages.length());

        // Messages of one or two characters are stored but neither counted nor checked for errors.
        if (mes.length() > 2) {
            final String EXITCODE = "!Exitcode:";

            task.messagecount++;
            // An exit-code report always counts as an error, whatever errsearch says, and skips
            // the condition search.
            if (mes.startsWith(EXITCODE)) {
                ++task.eccount;
                task.errorstr += mes + "\r\n";
                return task.messagecount;
            }
            // A zero eclen turns the search off; on a hit the whole message, not just the matched
            // text, is added to errorstr.
            if ((task.eclen != 0) && errsearch) {
                // The bound mes.length() - eclen includes the last start position, so an error
                // condition ending exactly at the end of the message is found; only one match
                // is counted per message.
                for (int i=0; i <= mes.length() - task.eclen; i++) {
                    if (mes.startsWith(task.errcondition, i)) {
                        ++task.eccount;
                        task.errorstr += mes + "\r\n";
                        break;
                    }
                }
            }
        }
        return task.messagecount;
    }

    /**
     * Looks up a finished job under the logsdone array's lock, returning its response lines when
     * rsp is true and otherwise its new-file list; null when no retained record has that number.
     */
    public static String [] getfiles(short jnumber, boolean rsp)
    {
        synchronized (logsdone) {
            for (short i=0; i < logsdonesize; i++) {
                if (jnumber == logsdone[i].number) {
                    if (rsp)
                        return logsdone[i].rsplist;
                    return logsdone[i].newfilelist;
                }
            }
            return null;
        }
    }

    /**
     * Answers from the live task if the first slot with that number is in use, otherwise from the
     * finished-job records through endedtask0.
     */
    public static int gettaskmcounter(short jnumber, boolean err)
    {
        TCB task = null;
        for (short i=0; i < max_jobs; i++) {
            if (taskstore[i].number != jnumber)
                continue;
            if (taskstore[i].inuse)
                task = taskstore[i];
            break;
        }
        if (task != null) {
            if (err)
                return task.eccount;
            return task.messagecount;
        }

        return endedtask0(jnumber, err);
    }

    /**
     * Same lookup as gettaskmcounter; a live task with zero counted messages or errors yields a
     * fixed notice instead of its buffer, even if short messages were stored.
     */
    public static String getmes(short jnumber, boolean err)
    {
        TCB task = null;
        for (short i=0; i < max_jobs; i++) {
            if (taskstore[i].number != jnumber)
                continue;
            if (taskstore[i].inuse)
                task = taskstore[i];
            break;
        }
        if (task == null)
            return endedtask1(jnumber, err);
        if (err) {
            if (task.eccount == 0)
                return "0 errors available\n";
            return task.errorstr;
        }
        if (task.messagecount == 0)
            return "0 messages available\n";
        return task.messages.toString();
    }

    /**
     * -29999 signals that no finished-job record has this number.
     */
    public static int endedtask0(short jnumber, boolean err)
    {
        for(short i=0; i < logsdonesize;i++) {
            if (jnumber != logsdone[i].number)
                continue;
            if (err)
                return logsdone[i].eccount;
            return logsdone[i].messagecount;
        }

        return -29999;
    }
    /**
     * Summary of a finished job: name, start and stop times, then the error or message count
     * followed by the stored text.
     */
    public static String endedtask1(short jnumber, boolean err)
    {
        for(short i=0; i < logsdonesize;i++) {
            if (jnumber != logsdone[i].number)
                continue;
            String zw = logsdone[i].name + "\r\nstart/stop:" + logsdone[i].started + " " + logsdone[i].finished;
            if (err)
                return zw + " errors:" + logsdone[i].eccount + "\r\n" + logsdone[i].errorstr;
            return zw + " messages:" + logsdone[i].messagecount + "\r\n" + logsdone[i].messages;
        }

        return "Task ended a long time ago, no further Information available\n";
    }

    /**
     * Formats the current local time as " DD.MM.YYYY HH.MM.SS" with a leading space and every
     * field except the year padded to two digits.
     */
    public static String getdatum()
    {
        StringBuffer zw = new StringBuffer();
        GregorianCalendar greg = new GregorianCalendar();
        String sub = ""+ greg.get(Calendar.DATE);
        if (sub.length() == 1)
            zw.append(" 0" + sub);
        else
            zw.append(" " + sub);
        // Calendar months are zero-based, hence the +1.
        sub = "" + (greg.get(Calendar.MONTH) + 1);
        if (sub.length() == 1)
            zw.append(".0" + sub);
        else
            zw.append("." + sub);
        zw.append("." + greg.get(Calendar.YEAR));
        // HOUR runs 0..11, and adding 12 after noon gives 0..23, so 3 PM becomes 15 and 12:30 PM,
        // where HOUR is 0, becomes 12.
        int hour = greg.get(Calendar.HOUR);
        if (greg.get(Calendar.AM_PM) != 0)
            hour += 12;
        sub = "" + hour;
        if (sub.length() == 1)
            zw.append(" 0" + sub);
        else
            zw.append(" " + sub);
        sub = "" + greg.get(Calendar.MINUTE);
        if (sub.length() == 1)
            zw.append(".0" + sub);
        else
            zw.append("." + sub);
        sub = "" + greg.get(Calendar.SECOND);
        if (sub.length() == 1)
            zw.append(".0" + sub);
        else
            zw.append("." + sub);

        return zw.toString();
    }

    /**
     * Collects newly appended text from the error files of in-use e2 tasks into the messages of
     * job jnumber; jnumber 0 reads from every such task, otherwise only from the task with that
     * number.
     */
    public static void errwatch2(short jnumber)
    {
        boolean flag = false;
        TCB task = null;
        for (short i=0; i < max_jobs; i++) {
            task = taskstore [i];
            if (! task.ise2() || ! task.inuse)
                continue;
            // The start marker is written at the first in-use e2 task, before the job filter, so
            // it appears even when no task matches jnumber.
            if (!flag) {
                addmessage(jnumber, "******* LOG DATA START *******\r\n", true);
                flag = true;
            }

            if ((jnumber != 0) && (jnumber != task.number))
                continue;
            File efile = new File(task.fehlerdatei);
            if (! efile.isFile())
                continue;

            try {
                RandomAccessFile ef = new RandomAccessFile(efile, "r");
                long f = ef.length();
                // fpos records how far the file has been read; only bytes past it are read and it
                // is then advanced, so a later call returns only newer output, and a file that
                // shrank below fpos yields nothing.
                if (f > task.fpos) {
                    ef.seek(task.fpos);
                    byte fback[] = new byte[(int) (f - task.fpos)];
                    ef.readFully(fback);
                    task.fpos = f;
                    // The text goes to job jnumber, while failures below are reported on the
                    // watched task's own number.
                    addmessage(jnumber, "File:" + efile.getAbsolutePath() + ":\r\n" +
                            (new String(fback)) + "\r\n:end", true);
                }
                ef.close();
            } catch (Exception e) {
                String s = e.toString();
                addmessage(task.number, "errwatch2:" + s, true);
                logfile_writer (task.name + " Failure errwatch2, Job:" + task.number + " File:"
                        + efile.getAbsolutePath() + CR + s);
            }
        }
        if (flag)
            addmessage(jnumber, CR + "******* LOG DATA STOP *******" + CR, true);
    }

    /**
     * Uses the first slot whose number matches, in use or not; false when none matches.
     */
    public static boolean gete2(short jnumber)
    {
        TCB zw=null;
        for (short i=0; i < max_jobs; i++) {
            if (taskstore[i].number != jnumber)
                continue;
            zw = taskstore[i];
            break;
        }
        if (zw != null)
            return zw.ise2();
        return false;
    }

    /**
     * Copies a job's log file into its messages with error search off, keeping only the last 8192
     * bytes of larger files.
     */
    public static void filelogwatch(TCB task)
    {
        File efile = new File (task.logfile);
        if (!efile.isFile())
            logfile_writer(task.name + " Filelogwatch File not found , Job:" + task.number + " File:" + efile.getAbsolutePath());
        else {
            try {
                RandomAccessFile ef = new RandomAccessFile(efile, "r");
                int f = (int) ef.length();
                if (f > 0) {
                    int sl = 0;
                    // A 20000-byte file gives sl 11808, so bytes 11808..19999 are read and the
                    // note reports 19 kbytes by integer division.
                    if (f > 8192) sl = f - 8192;
                    byte fback[] = new byte[f - sl];
                    ef.seek(sl);
                    ef.readFully(fback);
                    if (sl==0)
                        addmessage(task.number, new String(fback), false);
                    else
                        addmessage(task.number, " *** Because of the size only the last 8 kbytes are shown here ***\r\n For a full view look at LogFile " + efile.getAbsolutePath() + ", Size: " + f/1024 + " kbytes." + CR + CR + new String (fback), false);
                }
                ef.close();
            } catch (Exception e) {
                String s = e.toString();
                addmessage(task.number, "filelogwatch:" + s, false);
                logfile_writer (task.name + " Failure filelogwatch, Job:" + task.number + " File:" + efile.getAbsolutePath() + CR + s);
            }
        }
    }

    /**
     * Returns full paths of files in the job's working directory that are new or changed since
     * oldfilelist was taken and that match filefilter, or null if the directory cannot be listed
     * or nothing new remains.
     */
    public static String [] createlist(TCB task)
    {
        int lenstr1 = 0;
        int lenstr2 = 0;
        int dpos = 0;
        int s1 = 0, s2 = 0;
        int counter = 0;
        boolean hasFilter = true;
        boolean filter1 = true;
        boolean filter2 = true;
        boolean hasDot = true;
        String minus = "";
        String minus1 = "";
        String stm1 = "";
        String stm2 = "";
        String [] stringfeld = null;
        String [] oldliste = null;
        String [] newliste = null;

        File dirfile = new File(task.work_dir);
        newliste = dirfile.list();
        oldliste = task.oldfilelist;
        if (newliste == null)
            return null;

        // ermittle die Dateien die wirklich neu sind
        if (oldliste == null) {
            counter = newliste.length;
        } else {
            // Blanks old entries whose file was modified after file_time or whose recorded length,
            // where one is kept (not -1), differs; oldliste is task.oldfilelist itself, so the
            // blanks persist, and those files count as new again.
            for (int i=0; i<oldliste.length;i++) {
                dirfile = new File (task.work_dir + File.separator + oldliste[i]);
                if (dirfile.lastModified() > task.file_time ) {
                    oldliste[i] = "";
                    continue;
                }
                if (!dirfile.isDirectory() && (task.oldFileListLength != null) && (task.oldFileListLength[i] != -1)) {
                    if (task.oldFileListLength[i] != dirfile.length())
                        oldliste[i] = "";
                }
            }

            // Each new name equal to a surviving old name is blanked and counted, so counter ends
            // as the number left; 5 names with 3 matches give 2.
            for (int i=0; i<newliste.length; i++) {
                for (int z=0; z<oldliste.length; z++) {
                    if (oldliste[z].length()== 0)
                        continue;
                    if (oldliste[z].equals(newliste[i])) {
                        newliste[i] = "";
                        counter++;
                        break;
                    }
                }
            }
            counter = newliste.length - counter;
        }
        if (counter == 0)
            return null;

        minus = task.filefilter;

        // Any empty filter string turns filtering off.
        if ("".equals(minus))
                hasFilter = false;
        else {
                // filefilter auseinandernehmen
                dpos = minus.indexOf('.');
                // Without a dot the filter covers the whole name and later only dotless names
                // pass; a leading "*" makes it a suffix match, a later "*" a prefix match on the
                // text before it, so "rep*" keeps "rep".
                if (dpos == -1) {
                    hasDot = false;
                    filter2 = false;
                    minus1 = minus;
                    s1 = minus1.indexOf('*');
                    if (s1==0)
                        minus1 = minus1.substring(1, minus1.length());
                    else if (s1 > 0)
                        minus1 = minus1.substring(0, s1);
                    lenstr1 = minus1.length();
                    minus1 = minus1.toLowerCase();
                } else {
                    // With a dot each side is parsed on its own, and a side that is just "*"
                    // matches anything, so "*.log" checks only the extension.
                    minus1 = minus.substring(0, dpos);
                    minus = minus.substring(dpos + 1, minus.length());
                    if (minus1.equals("*")) filter1 = false;
                    else {
                            s1 = minus1.indexOf('*');
                            if (s1 == 0) minus1 = minus1.substring(1, minus1.length());
                            else if (s1 > 0) minus1 = minus1.substring(0, s1);
                        lenstr1 = minus1.length();
                        minus1 = minus1.toLowerCase();
                    }
                    if (minus.equals("*"))
                       filter2 = false;
                    else {
                            s2 = minus.indexOf('*');
                            if (s2 == 0) minus = minus.substring(1, minus.length());
                            else if (s2 > 0) minus = minus.substring(0, s2);
                        lenstr2 = minus.length();
                        minus = minus.toLowerCase();
                    }
                }
        }

        // Sized for all new names; z counts those that pass the filter.
        stringfeld = new String[counter];
        int z=0;
        for (int i=0; i<newliste.length;i++) {
            if (newliste[i] == "")
                continue;
            if (!hasFilter) {
                stringfeld[z++] = newliste[i];
                continue;
            }
            // Names are lowercased and split at their first dot, so "a.b.c" has stem "a" and
            // extension "b.c"; a name whose dot presence differs from the filter's is skipped.
            String name = newliste[i].toLowerCase();
            dpos = name.indexOf('.');
            if (dpos == - 1) {
                if (hasDot)
                    continue;
                stm1 = name;
            } else {
                if (!hasDot)
                    continue;
                stm1 = name.substring(0, dpos);
                stm2 = name.substring(dpos+1, name.length());
            }

            // A wildcard part must be strictly longer than its fixed text: with "rep*.txt",
            // "Report1.TXT" passes, but "rep.txt" fails because stem "rep" is not longer than
            // "rep".
            if (filter1) {
                    if (s1 == -1) {
                            if (!stm1.equals(minus1)) continue;
                    } else {
                            if (stm1.length() > lenstr1) {
                                    if (s1 == 0) {
                                            if (!stm1.endsWith(minus1)) continue;
                                    } else {
                                            if (!stm1.startsWith(minus1)) continue;
                                    }
                            } else continue;
                    }
            }
            if (filter2) {
                    if (s2 == -1) {
                            if (!stm2.equals(minus)) continue;
                    } else {
                            if (stm2.length() > lenstr2) {
                                    if (s2 == 0) {
                                            if (!stm2.endsWith(minus)) continue;
                                    } else {
                                            if (!stm2.startsWith(minus)) continue;
                                    }
                            } else continue;
                    }
            }

            stringfeld[z++] = newliste[i];
        }

        // Prefixes each kept name with work_dir and the separator, reusing one buffer cut back to
        // the prefix length each time.
        newliste = new String[z];
        StringBuffer dateilist = new StringBuffer(task.work_dir);
        dateilist.append(File.separator);
        dpos = dateilist.length();
        for (int i=0; i<z;i++) {
            dateilist.append(stringfeld[i]);
            newliste[i] = dateilist.toString();
            dateilist.setLength(dpos);
        }

        return newliste;
    }

    /**
     * Gives the error file's current length as the offset to start reading from; 0 when the file
     * does not exist yet, its parent directory is missing (also reported to the job), or reading
     * the length fails.
     */
    public static long lastpos (String fehlerdatei, short jnumber)
    {
        File mypath = new File(fehlerdatei);
        String pfad = mypath.getParent();
        if ((pfad != null) && (!(new File(pfad)).isDirectory())) {
            addmessage(jnumber, "path to " + pfad + " does not exist ", true);
            return 0;
        }
        if (!mypath.isFile())
            return 0;
        try {
            RandomAccessFile ef = new RandomAccessFile(mypath, "r");
            long f = ef.length();
            ef.close();
            return f;
        } catch (Exception e) {
            addmessage(jnumber, "lastpos:" + e.toString(), true);
            logfile_writer (" Failure gettting lastpos Datei , Job:" + jnumber + " File:" + fehlerdatei);
            return 0;
        }
    }

    /**
     * Appends an entry numbered by getmc to the error log; failures are printed to standard error
     * and never thrown.
     */
    public static void logfile_writer(String input)
    {
        // Locks on the String held by logfile_name, which this class never reassigns, so all
        // writers share one lock and the one logtext buffer.
        synchronized(logfile_name) {
            try {
                if (! ini) {
                    String tzw = CR + "<====== ProgramDaemon V001A startet at " + getdatum() + " ======>" + CR + CR;
                    FileOutputStream appender = new FileOutputStream (logfile_name, true);
                    appender.write(tzw.getBytes());
                    appender.close();

                    FileOutputStream appender1 = new FileOutputStream (taskfile_name, true);
                    appender1.write(tzw.getBytes());
                    appender1.close();

                    ini = true;
                }

                // Past 512 KiB the log is renamed by swapping its last three characters for "bak",
                // "errlog.log" to "errlog.bak", replacing any earlier backup, and writing
                // continues in a new file.
                if (logFile.length() > logfilesize) {
                    String neu = logfile_name.substring(0,logfile_name.length() - 3) + "bak";
                    File lfile = new File(neu);
                    lfile.delete();
                    logFile.renameTo(lfile);
                    logFile = new File(logfile_name);
                }
                logtext.append(CR + "[" + getmc() + "]" + CR);
                logtext.append(input + CR);
                FileWriter ld = new FileWriter(logfile_name, true);
                ld.write(logtext.toString());
                ld.close();

                // Emptied after a successful write so the next entry starts clean.
                logtext.delete(0, logtext.length());
            }catch (Throwable a) {
                System.err.println("Cblock.logfile_writer write Operation to " + logfile_name + " Failed!r\n" + a.toString() +
                                    "Message:" + input);
            }
        } // end syncronized(logfile_name)
    }

    /**
     * check if response-file exist in given work-directory
     *
     * @param aWorkDir
     * @return true if at least one response-file exist, otherwise false
     */
    private static boolean getResponseFile(String aWorkDir)
    {
        if (aWorkDir == null) {
            log.error("can't get response-file -> work-dir is NULL");
            return false;
        }
        File workDir = new File(aWorkDir);

        // Names are lowercased before matching, so any non-directory whose name ends in
        // ".response" in any case counts, such as "Out.RESPONSE".
        String regExpFilter = ".*\\.response";
        final Pattern filterPattern = Pattern.compile(regExpFilter);

        File[] respFiles = workDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File aFile) {
                if (filterPattern != null && aFile != null && aFile.isDirectory() == false) {
                    String completeFilePathLowerCase = aFile.getName().toLowerCase();
                    Matcher matcher = filterPattern.matcher(completeFilePathLowerCase);
                    return matcher.matches();
                }
                return false;
            }
        });

        // listFiles returns null when the directory cannot be listed; the cause is logged and
        // treated as no file found.
        if (respFiles == null) {
            if (workDir.exists() == false) {
                log.error("can't list-files from the work-dir -> work-dir does not exist: " + workDir.getAbsolutePath());
            } else if (workDir.isDirectory() == false) {
                log.error("can't list-files from the work-dir -> work-dir is not a directory: " + workDir.getAbsolutePath());
            } else {
                log.error("can't list-files from the work-dir -> security restrictions or IO-exception: " + workDir.getAbsolutePath());
            }
            return false;
        } else {
            if (respFiles.length < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the job's response file into rsplist and reports its lines as one message, holding the
     * task's lock for the whole read.
     */
    public static void getrsp(TCB task)
    {
        synchronized (task) {
            File rspfile = null;
            StringBuffer zw = new StringBuffer();
            try {
                final String FIELD = "^field";
                int rcount = 0;
                boolean respFile = false;
                rspfile = new File(task.rspdatei);

                // getResponseFile is asked only when rspdatei is not a file; if work_dir has no
                // response file either, this counts as one error.
                if ( ! rspfile.isFile() && (respFile = getResponseFile(task.work_dir)) == false) {
                    addmessage(task.number, rspfile.getAbsolutePath() + " and response-file in[" +task.work_dir+ "] do not exist" , true);
                    logfile_writer(task.name + " rsp Datei not found, Job:" + task.number + " File:" + rspfile.getAbsolutePath());
                    task.eccount ++;
                    return;
                }
                // When a response file in work_dir stands in for the missing rspdatei, nothing is
                // read here.
                if (respFile)
                    return;

                RandomAccessFile rf = new RandomAccessFile(rspfile, "r");
                if (rf.length() == 0) {
                    rf.close();
                    return;
                }
				// A first pass counts lines so rsplist can be sized, then the file is reread from
				// the start.
				while (rf.getFilePointer() < rf.length()) {
                    rf.readLine();
                    rcount++;
				}
				rf.seek(0);
				String s;
				task.rsplist = new String[rcount];
                for (int i=0; i< rcount; i++) {
					s = rf.readLine();
					// Drops seven characters, the six of the prefix and the one after it, so
					// "^field=abc" becomes "abc".
					if (s.startsWith(FIELD))
						s = s.substring(7, s.length());
					zw.append("|" + s);
					task.rsplist[i] = s;
					// In the first two lines a minus followed by a digit marks a negative code, so
					// "-3" is reported as "|-3Error".
					if (i<=1) {
					    if (s.startsWith("-")) {
					        char ch = s.charAt(1);
					        if ((ch > '/') && (ch < ':'))
					            zw.append("Error");
					    }
					}
				}
				rf.close();
				zw.append(CR);
                // errsearch is on, so the configured error condition is also checked against the
                // combined text.
                addmessage(task.number, zw.toString(), true);
            } catch (Throwable t) {
                // Any Throwable, errors included, is logged and reported to the job rather than
                // propagated.
                log.error("unexpected error in getrsp", t);
                addmessage(task.number, "Failure on module getrsp:" + CR + t.toString(), true);
                logfile_writer (task.name + " Failure reading rsp Datei , Job:" + task.number + " File:" + (rspfile!=null ? rspfile.getAbsolutePath() : "NULL"));
            }
        } // synchronized(task)
    }
}
