package de.welreren.spooler.input.lpd;

import de.welreren.spooler.input.lpd.common.LPDSpoolJob;
import de.welreren.spooler.input.lpd.util.SpoolJobHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Serves one connection to the LPD port (RFC 1179). The data files of a "receive a printer job"
 * command become jobs: each is written through the SpoolJobHandler, the lines of the control file
 * become the job properties, and a job is committed once both are in. Jobs the client aborts or
 * leaves without a control file are rolled back.
 */
public class LPDClient
    implements Runnable
{
    private static final Logger log = Logger.getLogger(LPDClient.class);

    /**
     * Command codes sent as the first byte of the first line. The rest of that line is the
     * operand.
     */
    private static final int CMD_PRINT_WAITING = 1;
    private static final int CMD_RECEIVE_JOB = 2;
    private static final int CMD_QUEUE_STATE_SHORT = 3;
    private static final int CMD_QUEUE_STATE_LONG = 4;
    private static final int CMD_REMOVE_JOBS = 5;

    private static final int SUB_ABORT_JOB = 1;
    private static final int SUB_CONTROL_FILE = 2;
    private static final int SUB_DATA_FILE = 3;

    /**
     * Answer bytes: 0 accepts, 1 refuses.
     */
    private static final int ACK = 0;
    private static final int NACK = 1;

    /** job properties set from the queue name and the control file */
    public static final String JOB_PRINTER_KEY = "JOBPRINTER";
    public static final String SHOW_NAME_KEY = "SHOWNAME";
    public static final String HOST_KEY = "HOST";
    public static final String USER_KEY = "USER";
    public static final String JOB_NAME_KEY = "JOBNAME";
    public static final String FILE_NAME_KEY = "FILE_NAME";

    /**
     * Maps every byte to one char, so any byte sequence decodes and encodes back unchanged.
     */
    private static final String ENCODING = "ISO-8859-1";

    @NotNull
    private final SpoolJobHandler jobHandler;
    @NotNull
    private final Socket connection;
    private final int timeout;

    public LPDClient(@NotNull SpoolJobHandler aJobHandler, @NotNull Socket aConnection, int aTimeout)
    {
        jobHandler = aJobHandler;
        connection = aConnection;
        timeout = aTimeout;
    }

    @Override
    public void run()
    {
        try {
            // Applies to every read. A client that goes silent ends with a timeout exception,
            // which is logged below, while receiveJob's finally rolls back its unfinished jobs.
            connection.setSoTimeout(timeout);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();

            int command = in.read();
            // The client closed the connection without sending a command.
            if (command < 0) {
                return;
            }
            String operand = readLine(in);

            switch (command) {
            case CMD_RECEIVE_JOB:
                // trim drops a trailing carriage return or blanks from the queue name.
                receiveJob(in, out, operand.trim());
                break;
            case CMD_QUEUE_STATE_SHORT:
            case CMD_QUEUE_STATE_LONG:
                // jobs are handed on at once, so a queue holds no waiting entries
                out.write(("no entries\n").getBytes(ENCODING));
                out.flush();
                break;
            case CMD_PRINT_WAITING:
            case CMD_REMOVE_JOBS:
                // nothing waits in an LPD queue of the spooler
                break;
            default:
                log.warn("unknown lpd command [" + command + "] from " + connection.getRemoteSocketAddress());
            }
        }
        catch (Throwable t) {
            log.error("lpd connection from " + connection.getRemoteSocketAddress() + " failed", t);
        }
        finally {
            try {
                // The connection is always closed. Errors while closing are ignored.
                connection.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    /**
     * Handles the subcommands of one "receive a printer job" command. Each data file becomes a
     * job of its own; it is committed with the properties of the control file as soon as both are
     * in, whichever comes first.
     */
    private void receiveJob(InputStream aIn, OutputStream aOut, String aQueue) throws Exception
    {
        log.debug("receive job for queue [" + aQueue + "]");
        // The client sends no subcommand before this acknowledgement.
        ack(aOut, ACK);

        // data files received before the control file
        List<LPDSpoolJob> pending = new ArrayList<LPDSpoolJob>();
        Map<String, String> properties = null;
        try {
            while (true) {
                int sub = aIn.read();
                // End of stream ends the job. Jobs still pending are rolled back in finally.
                if (sub < 0) {
                    break;
                }
                String operand = readLine(aIn);

                if (sub == SUB_ABORT_JOB) {
                    for (LPDSpoolJob job : pending) {
                        jobHandler.rollbackJob(job);
                    }
                    // Properties are cleared too, so data files after an abort wait for a new
                    // control file.
                    pending.clear();
                    properties = null;
                    ack(aOut, ACK);
                }
                else if (sub == SUB_CONTROL_FILE) {
                    long count = parseCount(operand);
                    ack(aOut, ACK);
                    // The control file is read whole into memory, with the size the client
                    // announced.
                    byte[] control = readBytes(aIn, count);
                    readTrailingZero(aIn);
                    properties = parseControlFile(new String(control, ENCODING), aQueue);
                    // The second acknowledgement follows the file and its trailing 0 byte.
                    ack(aOut, ACK);
                    // Data files that came before the control file are committed in arrival order,
                    // each with the same properties.
                    while (!pending.isEmpty()) {
                        commit(pending.remove(0), properties, aQueue);
                    }
                }
                else if (sub == SUB_DATA_FILE) {
                    // A count of 0 hands the unbounded stream to the handler and reads no trailing
                    // 0 byte, so the file runs to the end of the connection.
                    long count = parseCount(operand);
                    LPDSpoolJob job = jobHandler.createSpoolJob();
                    // Added before the data is read, so a failed read leaves the job to be rolled
                    // back in finally.
                    pending.add(job);
                    ack(aOut, ACK);
                    // the handler buffers its reads: it gets only the bytes of this file, so it
                    // can't take the trailing 0 byte and the next subcommand with them
                    InputStream data = count > 0 ? new BoundedInputStream(aIn, count) : aIn;
                    jobHandler.receiveDataStream(job, data, count);
                    if (count > 0) {
                        readTrailingZero(aIn);
                    }
                    ack(aOut, ACK);
                    if (properties != null) {
                        // The job just added is the last one in the list.
                        commit(pending.remove(pending.size() - 1), properties, aQueue);
                    }
                }
                else {
                    log.warn("unknown lpd subcommand [" + sub + "]");
                    // The unknown subcommand's line has already been read, so the loop goes on
                    // with the next one.
                    ack(aOut, NACK);
                }
            }
        }
        finally {
            // Only jobs without a control file, or interrupted before commit, remain here.
            // Committed jobs were removed from the list.
            for (LPDSpoolJob job : pending) {
                log.warn("lpd job for queue [" + aQueue + "] incomplete, rolled back");
                jobHandler.rollbackJob(job);
            }
        }
    }

    private void commit(LPDSpoolJob aJob, Map<String, String> aProperties, String aQueue) throws Exception
    {
        String locator;
        try {
            // Each job gets its own copy, because all data files of one control file share the
            // same map.
            jobHandler.setJobProperties(aJob, new HashMap<String, String>(aProperties));
            locator = jobHandler.commitJob(aJob);
        }
        catch (Exception e) {
            // This job is no longer in the pending list, so it is rolled back only here. The
            // exception ends receiveJob.
            jobHandler.rollbackJob(aJob);
            throw e;
        }
        log.info("lpd job for queue [" + aQueue + "] committed: " + locator);
    }

    /**
     * Takes the lines of a control file: H host, P user, J job name, N source file name. The
     * queue name is the printer the job is meant for.
     */
    static Map<String, String> parseControlFile(String aControl, String aQueue)
    {
        Map<String, String> properties = new HashMap<String, String>();
        // Set before the control lines are read. No control line maps to these keys, so they
        // always name the queue.
        properties.put(JOB_PRINTER_KEY, aQueue);
        properties.put(SHOW_NAME_KEY, aQueue);
        // Lines shorter than 2 chars and unknown letters are skipped. A repeated letter keeps its
        // last value. trim removes a carriage return before the newline.
        for (String line : aControl.split("\n")) {
            if (line.length() < 2) {
                continue;
            }
            String value = line.substring(1).trim();
            switch (line.charAt(0)) {
            case 'H':
                properties.put(HOST_KEY, value);
                break;
            case 'P':
                properties.put(USER_KEY, value);
                break;
            case 'J':
                properties.put(JOB_NAME_KEY, value);
                break;
            case 'N':
                properties.put(FILE_NAME_KEY, value);
                break;
            default:
                break;
            }
        }
        return properties;
    }

    private static long parseCount(String aOperand) throws IOException
    {
        String operand = aOperand.trim();
        // Example: "123 dfA001host" gives 123.
        int space = operand.indexOf(' ');
        try {
            return Long.parseLong(space < 0 ? operand : operand.substring(0, space));
        }
        catch (NumberFormatException e) {
            // A size that is not a number ends the connection through the caller's catch.
            throw new IOException("bad file size in lpd subcommand: " + aOperand);
        }
    }

    private static byte[] readBytes(InputStream aIn, long aCount) throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long rest = aCount;
        while (rest > 0) {
            // The limit of 4096 keeps the int cast in range.
            int len = aIn.read(buffer, 0, (int) Math.min(buffer.length, rest));
            if (len < 0) {
                throw new IOException("connection closed, bytes left: " + rest);
            }
            result.write(buffer, 0, len);
            rest -= len;
        }
        return result.toByteArray();
    }

    private static void readTrailingZero(InputStream aIn) throws IOException
    {
        int b = aIn.read();
        if (b != 0) {
            throw new IOException("file not ended by a 0 byte");
        }
    }

    private static String readLine(InputStream aIn) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // The newline is not kept. End of stream also ends the line, giving what was read so far.
        while ((b = aIn.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), ENCODING);
    }

    private static void ack(OutputStream aOut, int aCode) throws IOException
    {
        aOut.write(aCode);
        // Flushed so the client gets the answer byte at once.
        aOut.flush();
    }
}
