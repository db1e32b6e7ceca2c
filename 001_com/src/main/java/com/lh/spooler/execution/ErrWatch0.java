/*
 * Drains one output stream of a started process, stdout or stderr, in 512-byte chunks. Each chunk
 * goes to CBlock.addmessage, and in console mode it also goes to the log file. The reader keeps
 * polling until EndTask sets the slot's end[2] and no data is left. Then it closes the stream and
 * sets its own end flag (0 or 1), which EndTask waits for.
 */
package com.lh.spooler.execution;

import java.io.BufferedInputStream;

import org.apache.log4j.Logger;

public class ErrWatch0 implements Runnable {
    public static Logger log = Logger.getLogger("spooler.program-daemon");
    private BufferedInputStream input;
    private short number;
    private String name;
    /**
     * Index into end[]: RunTask passes 0 for stdout and 1 for stderr.
     */
    private byte ende;
    private int pos;
    private boolean konsole;

    public ErrWatch0(BufferedInputStream aIn, short aLNumber, String aName, byte aEnd, int aK, boolean aKonsole) {
        input = aIn;
        number = aLNumber;
        name = aName;
        ende = aEnd;
        pos = aK;
        konsole = aKonsole;
    }

    /*
     * Meldet sich der Input automatisch ab nach dem Program beendet wurde als Thread gestartet
     */
    @Override
    public void run() {
        StringBuffer logtext = null;
        byte[] buf = null;
        int len = 0;

        try {
            // len starts as the index just after the first space, always 0 or more, so the read
            // loop is entered; it splits name into Name and Parm the same way EndTask does.
            len = (name).indexOf(' ') + 1;
            logtext = new StringBuffer("Task: " + number + "\r\n" +
                                       "Name: " + name.substring(0, len) + "\r\n" +
                                       "Parm: " + name.substring(len) + "\r\n");
            // Length of the fixed header; each log entry is appended after it and cut back to it.
            int sblen = logtext.length();

            buf = new byte[512];

            while (len >= 0) {
                try {
                    if ((len = input.read(buf)) >= 0) {
                        String s = new String(buf, 0, len);
                        int m = CBlock.addmessage(number, s, konsole);
                        if (konsole) {
                            // Chunks of two bytes or fewer, such as a lone line break, are not
                            // written to the log.
                            if (CBlock.task_logging && len > 2) {
                                logtext.append("MessageNumber: " + m + " time:" + CBlock.getdatum() + "\r\n:");
                                logtext.append(s + "\r\n");
                                CBlock.logfile_writer(logtext.toString());
                                logtext.delete(sblen, logtext.length());
                            }
                        }
                        // Buffered data is read at once without sleeping.
                        if (input.available() > 0) {
                            continue;
                        }
                        if (!CBlock.taskstore[pos].end[2]) {  // !bei run false
                            // Data is exhausted but the task is not yet ended, so the reader
                            // sleeps 50 ms and polls again; once end[2] is set, control falls
                            // through to the break.
                            Thread.sleep(50);
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Stripping "java." turns "java.io.IOException: Stream closed" into
                    // "io.IOException: Stream closed", which is then not logged.
                    String sub = e.toString();
                    if (sub.startsWith("java.")) {
                        sub = sub.substring(5);
                    }
                    if (!sub.startsWith("io.IOException: Stream closed")) {
                        CBlock.logfile_writer("ErrWatch Konsole Read Failed, Task: " + number + "\r\n" + sub);
                    }
                }
                // Reached at end of stream (read returns -1), after any exception, or once end[2]
                // is set and nothing is available.
                break;
            }

            try {
                input.close();
            } catch (Exception e) {
                log.error("can't close input-stream", e);
            }
            // Set even if closing failed, so EndTask's wait for this flag always ends.
            CBlock.taskstore[pos].end[ende] = true;
        } catch (Throwable t) {
            log.error("unexpected error in program-daemon", t);
        }
    }
}
