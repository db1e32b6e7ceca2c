/*
 * Command-line client that sends one request to a job server over TCP and prints the server's
 * status line on standard output. main filters the arguments, builds a text header in sb, and
 * tries up to three times to send it to the command port and read back a zero-terminated status,
 * switching hosts when several are given. For a submit request it then renames the output file
 * with the transfer number from the reply and streams it, optionally deflated, to the next port
 * up. Diagnostics go as UDP datagrams to a third port through sm, and tracing is handled by the
 * writeTrace family. setDebugMode must run before any writeTrace call, because it creates traceLog
 * and picks the trace file.
 */
package com.lh.xom.client.legacy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Holds no per-instance state: every field is static, written while main runs and read by the
 * helpers below.
 */
public class LegacyXOMSClient {
    //globals***
    static File inputfile;
    static File newfile;
    /**
     * Zero-terminated reply text from the server (the terminator is kept as the last char), or the
     * failure line that main builds; this is what gets printed.
     */
    static String status;
    /**
     * Host in use: the first listed host, the host part of a cancel or jobquery argument, or the
     * host named in a submit reply; sm also sends its datagrams here.
     */
    static String address;
    static String hostname;
    /**
     * Load-balancing host list; an entry that failed is set to "" so the next non-empty one is
     * tried.
     */
    static String oms_hosts[];
    /**
     * Arguments left after every -timeout= option has been removed.
     */
    static String arg[];
    /**
     * Last error text, used as the message in the failure line.
     */
    static String err = " Handshake failed";
    /**
     * Prefix of every failure line; replaced by a five-character version argument plus a trailing
     * space.
     */
    static String version = "2.00 ";
    /**
     * Base port: command_port+1 takes the file data, +2 receives datagrams, and +3 is retried for
     * start requests when the server is down.
     */
    static int command_port = 12000;
    /**
     * Cursor into arg shared by main and setDebugMode; after parsing it points at the operation
     * argument, e.g. -submit.
     */
    static int i;
    static int port;
    static boolean submitFile;
    static boolean success;
    static boolean zip;
    static boolean serverdown;
    static boolean timeout;
    static boolean loadbalance;
    /**
     * Request header: the host text and a ';', the local host name and '\n', each remaining
     * argument on its own line, then a '\0'.
     */
    static StringBuffer sb = new StringBuffer(256);
    /**
     * Size of inputfile, sent after the header on submit requests only.
     */
    static long dlen;
    /**
     * Index in oms_hosts of the host currently in use.
     */
    static short select;
    static short hostAmount;
    //debug vars
    static boolean debug;
    /**
     * When true, trace entries stay in traceLog and are sent by datagram at task exit instead of
     * being appended to trace_file.
     */
    static boolean sendDebugFile;
    static String tracePath;
    static String trace_file;
    static StringBuffer traceLog;
    static File debugFile;
    static FileOutputStream fos;
    /**
     * Entries whose level is at or below this value are recorded.
     */
    static int debugLevel;
    /**
     * Running counter printed in hex at the start of each time() stamp.
     */
    static int label;
    //constants
    final static short maxHostAmount = 16;
    /**
     * Read timeout in milliseconds for the command connection only; the file-transfer socket gets
     * no timeout.
     */
    static int timeoutValue = 20000;
    final static String traceDirDefault = "xomsclient_trace";
    final static String dot = ".";

    /**
     * Takes effect only if main is not given a -timeout= argument, since that argument overwrites
     * the value.
     */
    public static void setTimeout(int aTimeout) {
        timeoutValue = aTimeout;
    }


    // main *****************************************************************
    public static void main(String[] aArgs) {
        // Removes every -timeout=N option (matched case-insensitively) before positional parsing,
        // e.g. "-timeout=5000" gives substring(9) = "5000"; a value that does not parse falls back
        // to 20000.
        List filtered = new ArrayList();
        for (int i = 0; i < aArgs.length; i++) {
            if (aArgs[i].trim().toLowerCase().startsWith("-timeout=")) {
                try {
                    timeoutValue = Integer.parseInt(aArgs[i].substring(9));
                } catch (Throwable t) {
                    timeoutValue = 20000;
                }
            } else {
                filtered.add(aArgs[i]);
            }
        }
        String args[] = (String[]) filtered.toArray(new String[0]);

        arg = args;

        // The debug option is only recognised as the first argument; setDebugMode advances i past
        // it.
        if (arg[0].startsWith("-debug"))
            setDebugMode();

        //sap version
        if (arg[i].indexOf(46) > 0 && arg[i].length() == 5) {
            // Character code 46 is '.', so an argument of exactly five characters with a dot after
            // its first char is taken as the version and skipped.
            version = arg[i] + " ";
            i++;
        }

        //command host
        address = arg[i++].substring(1);
        // The host argument loses its first character; a comma marks a list, e.g. "a,b" becomes sb
        // "a,b,;" whose commas at 1 and 3 split it into hosts "a" and "b".
        if (address.indexOf(",") >= 0) { //multiple hosts defined
            sb.append(address + ",;"); //loadbalancing active
            int start = 0;
            int store[] = new int[maxHostAmount];

            for (short k = 0; k < sb.length(); k++) {
                if (sb.charAt(k) == ',') {
                    store[hostAmount] = k;
                    // At most maxHostAmount comma positions are recorded, so further hosts are
                    // ignored; the appended comma closes the last host.
                    if (++hostAmount == maxHostAmount) //only "maxHostAmount" hosts supported
                        break;
                }
            }
            oms_hosts = new String[hostAmount];
            String sub = sb.toString();

            // Each host runs from the char after the previous comma up to its own comma.
            for (short k = 0; k < hostAmount; k++) {
                oms_hosts[k] = sub.substring(start, store[k]);
                start = store[k] + 1;
            }
            loadbalance = true;
            address = oms_hosts[0];
        } else
            sb.append(address + ";");

        if (debug)
            writeTrace(1, "1A: Loadbalancing used: " + loadbalance + "," + hostAmount + ".", false);


        //check for commandPort
        if (arg[i].charAt(1) < ':' && arg[i].charAt(1) > '/') {
            // The test accepts only a digit as the second char, e.g. "-12000" sets port 12000;
            // arg[i++] is evaluated before parsing, so i-- restores the cursor if parsing fails.
            try {
                command_port = Integer.parseInt(arg[i++].substring(1));
            } catch (Exception e) { //no port set - set i index -1
                i--;
                if (debug)
                    writeTrace(4, "4A: CommandPort not found. Use default Port 12000", false);
            }
        }

        //source host
        try {
            // The local host name goes into the header; "-" is sent when it cannot be resolved.
            sb.append(hostname = InetAddress.getLocalHost().getHostName());
            sb.append('\n');
        } catch (UnknownHostException e) {
            sb.append(hostname = "-");
            sb.append('\n');
            if (debug)
                writeTrace(4, "4B: SourceHost not found, set Value unknown.", false);
        }

        //set parameter for transmission
        for (int k = i; k < arg.length; k++) {
            // Every argument from the operation onward is sent, one per line, and the '\0' closes
            // the header.
            sb.append(arg[k] + "\n");
        }
        sb.append("\0");

        if (sendDebugFile)
            sm("#*** Omsclient TraceOn Level: " + debugLevel + ", Path: " + tracePath + ", Host: " + hostname + " ***");

        //****submit an sap job to oms******
        //check for inputfile
        if (arg[i].startsWith("-submit")) {
            // arg[i+4] is the output file; if there are too few arguments the index error lands in
            // the catch below as "missing Parameter".
            try {
                inputfile = new File(arg[i + 4]);
                submitFile = true;

                if (!inputfile.isFile()) {
                    err = "1 4 - " + newstate(":OutputFile not found " + arg[i + 4]);
                    if (debug)
                        writeTrace("0A: Lang.Exeption  Cause: " + err, true);
                    System.out.println(err);
                    sm("OmsClient: SAPOutputFile not found\r\n" + sb.toString());
                    System.exit(0);
                }

                dlen = inputfile.length();

                // Compression is switched on only when -zip is the very last argument.
                if (arg[arg.length - 1].equals("-zip")) {
                    zip = true;
                }

            } catch (Exception e) {
                err = "1 4 - " + newstate(":OmsClient: missing Parameter");
                if (debug)
                    writeTrace(0, "0B: Lang.Exeption Cause: " + err, true, 4, e);
                System.out.println(err);
                sm("OmsClient: missing Parameter\r\n" + sb.toString());
                System.exit(0);
            }

        }
        //cancel and query operations in loadbalancing mode ***
        else if (loadbalance && (arg[i].startsWith("-cancel") || arg[i].startsWith("-jobquery"))) {
            loadbalance = false;
            // A cancel or jobquery names its own host before ':' in the next argument, e.g.
            // "hostB:77" gives "hostB", so load balancing is turned off.
            address = arg[i + 1].substring(0, arg[i + 1].indexOf(":"));
        }
        port = command_port;
        //***** Operation
        if (debug)
            writeTrace("0C: Initializing JobTransfer", false);

        // Up to three attempts; success ends the loop, and the label lets a switch to another host
        // restart it.
        hostRetry:
        for (int retry = 0; retry < 3 && !success; retry++) {
            DataOutputStream output = null;
            DataInputStream input = null;
            Socket s = null;

            try {
                if (debug)
                    writeTrace(2, "2A: Connecting to " + address + ":" + port + ", RC=" + retry, false);

                s = new Socket(address, port);
                // Read timeouts surface as InterruptedIOException and end all retries through the
                // timeout flag.
                s.setSoTimeout(timeoutValue);
                output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                input = new DataInputStream(s.getInputStream());

                if (debug) {
                    writeTrace(2, "2B: Connection established ", false);
                    writeTrace(3, "3A: Logon OmsServer", false);
                }

                // Header frame: an int length, the header chars written one byte each, then the
                // file size for submits.
                output.writeInt(sb.length());

                output.writeBytes(sb.toString());
                if (submitFile) {
                    output.writeLong(dlen);
                }
                output.flush();

                if (debug)
                    writeTrace(3, "3B: HandShake", false);

                // A 0 byte means the server accepted the header; any other value is a failed
                // handshake and the next attempt follows.
                if (input.readByte() == 0) {
                    if (debug)
                        writeTrace(3, "3C: HandShake success, Logon completed", false);

                    int len = input.readInt();


                    if (debug)
                        writeTrace(3, "3D: RequestedBufferSize:" + len, false);

                    // readBuffer returns len+1 bytes, so buf[len] is the terminator the server
                    // must send.
                    byte buf[] = readBuffer(input, len);

                    if (debug)
                        writeTrace(3, "3E: BufferReceived", false);

                    // Only a zero terminator counts as success, and 0 is sent back as
                    // acknowledgement; otherwise 1 is sent.
                    if (buf[len] == 0) {
                        status = new String(buf);
                        success = true;

                        if (debug)
                            writeTrace(3, "3F: HandShake", false);
                        output.write(0);
                        // A reply starting with "java" is an exception text from the server;
                        // throwing it here routes it through the IOException handler, which sets
                        // success back to false.
                        if (status.startsWith("java")) {
                            throw new IOException(status);
                        }
                    }

                    //received buffer is not terminated by 0
                    else {
                        output.write(1);
                        if (debug)
                            writeTrace(3, "3G: HandShake *** FAILED ***", false);
                    }
                    output.flush();
                } else { //hand shake failed
                    sm("\nOmsClient Error Handshake failed < " + retry + " >\n" + sb.toString());
                    if (debug)
                        writeTrace(3, "3H: HandShake *** FAILED ***", false);
                }
            } catch (InterruptedIOException e) { //catch read timeout
                // This catch must precede IOException, of which InterruptedIOException is a
                // subclass.
                sm("OmsClient: ReadTimedOut\n" + sb.toString());
                err = ":Omsclient ReadTimeOut";
                timeout = true;
                if (debug)
                    writeTrace(2, "2C: InterruptedIOException (TimeOut)", false, 4, e);
            } catch (IOException e) { //catch Send/Receive Exceptions ***
                // Strips the "java." prefixes, e.g. "java.io.IOException: java.net.X" becomes
                // "io.IOException: java.net.X", then "java.net.X", then "net.X".
                err = e.toString().replace('\n', ' ');
                if (err.startsWith("java.")) {
                    err = err.substring(5);
                }
                if (debug)
                    writeTrace(2, "2E: IOException: " + err, false, 4, e);

                if (err.startsWith("io.IOException: ")) {
                    err = err.substring(err.indexOf(" ") + 1);
                    if (err.startsWith("java.")) {
                        err = err.substring(5);
                    }
                }

                // A refused connection marks the server as down, worded by which port was in use.
                if (err.startsWith("net.ConnectException")) {
                    serverdown = true;
                    if (port == command_port)
                        err = "Server is not responding!";
                    else {
                        err = "Spooler is not responding!";
                    }
                } else {
                    serverdown = false;
                }

                //UnknownHostException: no need for more retries
                if (err.startsWith("net.UnknownHostException")) {
                    // An unknown host fails the same way on every try, so the loop ends at once.
                    break;
                }
                sm("OmsClient Error: < " + retry + " >\r\n" + e.toString() + "\r\n" + sb.toString());
                success = false;
            }

            //close streams
            if (debug)
                writeTrace(3, "3I: Closing Streams", false);
            // Any close failure is swallowed, including streams that were never opened because the
            // connection failed.
            try {
                input.close();
                output.close();
                s.close();
            } catch (Exception e) {
            } //swallow
            if (debug)
                writeTrace("0D: JobTransfer completed, TransferFlag: " + success, false);


            //check for other host(s)
            if (!success && loadbalance) {
                // The failed host is blanked and the first remaining one is picked; the retry
                // counter is reset before the loop restarts.
                oms_hosts[select] = "";//reset current host
                for (short k = 0; k < hostAmount; k++) {
                    if (!oms_hosts[k].equals("")) {
                        address = oms_hosts[k];
                        select = k;
                        retry = 0;
                        continue hostRetry;
                    }
                }
            }
            //exit conditions
            if (timeout)
                break;
            // Only a start request gets a second chance on the spooler port, and only once, since
            // the check sees port already at command_port+3.
            if (serverdown) {
                //server down: check if it's a start request
                if (port == command_port + 3 || !arg[i].startsWith("-start"))
                    break;
                port = command_port + 3;//retry on spooler port
            }

        } //end retry loop


        //**********failed
        if (!success) {
            // Each operation has its own failure line with the escaped error, e.g. a submit gives
            // version + "1 1 - :Server\ is\ not\ responding!".
            StringBuffer sr = new StringBuffer(version);
            if (arg[i].startsWith("-submit"))
                sr.append("1 1 - " + newstate(":" + err));
            if (arg[i].startsWith("-polling"))
                sr.append("....000000X 1 4 " + newstate(":" + err));
            if (arg[i].startsWith("-jobquery"))
                sr.append("2 2 1 2 0 0 0 " + newstate(":" + err));
            if (arg[i].startsWith("-cancel"))
                sr.append("2 2 1 2 " + newstate(":" + err));
            if (arg[i].startsWith("-query"))
                sr.append("....000000X 1 4 " + newstate(":" + err));

            if (arg[i].startsWith("-start"))
                status = "1 " + newstate(err);
            else
                status = sr.toString();
        }
        //abort if no success or not a submit request
        if (!submitFile || !success) { //all operations except submit
            // Non-submit requests, and all failures, end here after the status is printed.
            System.out.print(status);
            if (debug) {
                writeTrace(1, "1A: OperationFlag:" + submitFile + ", TransferFlag:" + success + ", ServerResponse:\r\n[\r\n" + status + "\r\n]", false);
                writeTrace("0E: OperationComplete", true);
            }
            System.exit(0);
        }

        //success: we have an submit op
        int lf = status.indexOf('\n');
        // A submit reply has a status line, '\n', the transfer number, an optional "," plus host,
        // and the trailing terminator, e.g. "OK\n42\0" gives lf=2, end=5 and lfn "42".
        int lfn = 0;
        // With an address, the lfn ends one char before the comma: the answer of the other host
        // that the server hands on keeps its own 0 terminator there.
        int end = status.lastIndexOf(',') - 1;

        // Without a comma, end is the index of the final terminator, so the substring stops just
        // before it.
        if (end < 0) {
            end = status.length() - 1; //no address appended after the lfn
        } else {
            // The host runs from just after the comma to one char before the end, which drops the
            // final terminator.
            address = status.substring(end + 2, status.length() - 1);  //server address given after the comma
        }

        //get lfn
        try {
            // A transfer number that does not parse aborts with an "Unknown Server response" line.
            lfn = Integer.parseInt(status.substring(1 + lf, end));
        } catch (Exception e) {
            err = "1 1 - " + newstate(":Unknown Server response received");
            if (debug)
                writeTrace(0, "0F: Lang.Exeption Cause: " + err, true, 4, e);
            System.out.println(err);
            sm("OmsClient: Unknown Server response, Invalid LFN\n" + status);
            System.exit(0);
        }
        if (debug)
            writeTrace(3, "3J: CurrentTransferID: " + lfn, false);

        //we have all status info: truncate status
        status = status.substring(0, lf);

        //exit in case of a negative lfn
        if (lfn < 0) {
            // A negative transfer number makes the status line the final output and skips the file
            // transfer.
            if (debug)
                writeTrace("0G: Lang.Exeption Cause: " + status, true);
            System.out.println(status);
            System.exit(0);
        }
        //append lfn to filename
        newfile = new File(arg[i + 4] + "_" + lfn);

        // The data file is renamed to path_lfn, e.g. "out" with lfn 42 becomes "out_42"; if the
        // rename fails the run ends.
        if (!inputfile.renameTo(newfile)) {
            err = "1 4 - " + newstate(":Not able to access OutputFile: " + arg[i + 4]);
            if (debug)
                writeTrace("0H: Lang.Exeption Cause: " + err, true);
            System.out.println(err);
            sm("OmsClient: Not able to access SAPOutputFile\r\n" + sb.toString() + "\r\nLFN:" + lfn);
            System.exit(0);
        }
        //recreate the original inputfile with placeholder content
        try {
            // Opening with "rw" recreates the original path, which no longer exists after the
            // rename, holding the 4 bytes "fake".
            RandomAccessFile rf = new RandomAccessFile(inputfile, "rw");
            rf.writeBytes("fake");
            rf.close();
        } catch (Exception e) {
            if (debug)
                writeTrace(4, e);
        } //swallow


        //transfer successful
        if (debug)
            writeTrace(1, "1B: ServerResponse:\r\n[\r\n" + status + "\r\n]", false);
        System.out.println(status);
        // These locals shadow the static dlen and success, so the transfer uses its own size and
        // flag.
        long dlen = 0; //file transfer fields***
        RandomAccessFile raf = null;
        boolean success = false;

        //***file transfer***
        if (debug)
            writeTrace("0I: Initializing FileTransfer", false);

        for (int retry = 0; retry < 3 && !success; retry++) {
            // Declared inside the loop, so a buffer shortened on the last chunk is back to 32K on
            // the next attempt.
            int bufsize = 32 * 1024; //32K buffer
            DataInputStream input = null;
            DataOutputStream output = null;
            Socket s = null;
            DeflaterOutputStream dos = null;

            try {
                raf = new RandomAccessFile(newfile, "r");

                dlen = raf.length();

                if (debug) {
                    writeTrace(1, "1C: FileOpen: " + newfile.getAbsolutePath() + ", Size: " + dlen + " bytes", false);
                    writeTrace(2, "2F: Connecting to " + address + ":" + (command_port + 1) + ", RC=" + retry, false);
                }

                // File data goes to command_port+1 on address, which may be the host named in the
                // reply.
                s = new Socket(address, command_port + 1);
                output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), bufsize * 2));
                input = new DataInputStream(s.getInputStream());

                if (debug)
                    writeTrace(2, "2G: Connection established ", false);

                // Transfer header: attempt number, file size, transfer number, then one byte that
                // is 1 for deflated data and 0 otherwise.
                output.writeInt(retry);
                output.writeLong(dlen);
                output.writeInt(lfn);

                if (zip)
                    output.write(1);
                else
                    output.write(0);

                output.flush();

                if (debug) {
                    writeTrace(3, "3K: Initializing FileTransfer complete, Compression: " + zip, false);
                    writeTrace(3, "3L: HandShake", false);
                }
                if (input.read() == 0) {
                    if (debug)
                        writeTrace(3, "3M: HandShake Success", false);

                    //send NetBuffer Array to Omsserver
                    byte netbuf[] = new byte[bufsize];
                    long counter = 0;
                    if (zip) {
                        // The deflater writes into output, so compressed bytes share the same
                        // buffered stream.
                        dos = new DeflaterOutputStream(output, new Deflater(), bufsize);
                    }

                    if (debug)
                        writeTrace(3, "3N: OutputBuffer established", false);

                    //send loop
                    do {
                        // counter runs ahead by a full buffer, and the last read shrinks to the
                        // rest, e.g. dlen 70000: 32768, 65536, then 98304 gives bufsize
                        // 70000-98304+32768 = 4464; a size of 0 reads nothing and ends.
                        if ((counter += bufsize) > dlen) {
                            bufsize = (int) (dlen - counter + bufsize);
                        }
                        raf.readFully(netbuf, 0, bufsize);

                        if (zip)
                            dos.write(netbuf, 0, bufsize);
                        else
                            output.write(netbuf, 0, bufsize);

                    } while (counter < dlen);
                    // With compression on, this flush comes before finish; the deflater's final
                    // data reaches the socket through dos.flush below, which flushes output too.
                    output.flush();

                    if (debug)
                        writeTrace(3, "3O: " + (dlen / 1024) + " Kbytes transfered", false);

                    //flush+finish zip
                    if (zip) {
                        // finish writes the remaining compressed data; it must precede the
                        // confirmation read, or the server may not see the end of the stream.
                        dos.finish();
                        dos.flush();
                    }

                    if (debug)
                        writeTrace(3, "3P: HandShake", false);

                    //receive transferConfirm//
                    if (input.read() == 0) {
                        // The server's 0 confirms the file; the client answers 0, or 1 when
                        // confirmation fails.
                        success = true;
                        if (debug)
                            writeTrace(3, "3Q: HandShake Success", false);
                        output.write(0);
                    } else {
                        if (debug)
                            writeTrace(3, "3R: HandShake *** FAILED ***", false);
                        output.write(1);
                    }
                    output.flush();
                }
            }
            //end file transfer
            catch (Exception e) {
                // Spaces and newlines become underscores so the error stays one token.
                err = e.toString().replace('\n', '_');
                err = err.replace(' ', '_');

                if (err.startsWith("java.")) {
                    err = err.substring(5);
                }
                if (debug)
                    writeTrace(2, "2H: FileTransferError " + err, false);
                sm("OmsClient: FileDataTransferError < " + lfn + " >\n" + e.toString() + "\r\n" + sb.toString());
                if (debug)
                    writeTrace(4, e);
            }

            //close streams+socket
            if (debug)
                writeTrace(3, "3S: Closing Streams", false);

            // Closing dos also closes output; failures, including streams that were never opened,
            // are only traced.
            try {
                if (zip)
                    dos.close();
                input.close();
                output.close();
                raf.close();
                s.close();
            } catch (Exception e1) {
                if (debug)
                    writeTrace(4, e1);
            } //swallow

            if (debug)
                writeTrace("0J: FileTransfer completed, TransferFlag: " + success, false);
        }
        // The renamed file is deleted only if the upload succeeded.
        if (success)
            newfile.delete();
            // This trace entry is written whether or not the upload succeeded.
            if (debug)
                writeTrace("OperationComplete", true);
    }
    //main***

    private static byte[] readBuffer(DataInputStream input, int len) throws IOException {
        // Integer.MAX_VALUE is rejected because len+1 would overflow.
        if (len < 0 || len == Integer.MAX_VALUE)
            throw new IOException("Invalid buffer size received: " + len);
        // One byte beyond len is read for the zero terminator, e.g. len 10 reads 11 bytes.
        int remaining = len + 1;
        // Reading in chunks of at most 8192 bytes means memory grows only with the data that
        // actually arrives, not with the announced length.
        byte chunk[] = new byte[Math.min(remaining, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Sends one UDP datagram to address on command_port+2 and ignores every failure, so reporting
     * never stops the run.
     */
    private static void sm(String mail) {
        try {
            DatagramSocket dsocket = new DatagramSocket();
            InetAddress adres = InetAddress.getByName(address);
            // The packet length is the string's char count, taken from the bytes of getBytes().
            DatagramPacket packet = new DatagramPacket(mail.getBytes(), mail.length(), adres, command_port + 2);
            dsocket.send(packet);
            dsocket.close();
        } catch (Exception e) {
        }
    }

    /** escapes the spaces of a status line with backslashes **/
    private static String newstate(String state) {
        // x counts backslashes already inserted, shifting each later insert position.
        int z = 0;
        int k = 0;
        int x = 0;

        StringBuffer sbr = new StringBuffer(state);
        // E.g. "a b c": the space at 1 gets a backslash at 1, the space at 3 gets one at 4, giving
        // "a\ b\ c".
        while ((z = state.indexOf(" ", k)) >= 0) {
            sbr.insert(z + x, "\\");  //protect space in status line
            k = z + 1;
            x++;
        }
        return sbr.toString();
    }

    /**
     * The level overloads filter by debugLevel first, so an exception trace and its message can
     * pass the filter separately.
     */
    private static void writeTrace(int log, String s, boolean taskExit, int trace, Exception e) {
        if (trace <= debugLevel)
            writeTrace(e);
        if (log <= debugLevel)
            writeTrace(s, taskExit);
    }

    private static void writeTrace(int trace, Exception e) {
        if (trace <= debugLevel)
            writeTrace(e);
    }

    private static void writeTrace(int log, String s, boolean taskExit) {
        if (log <= debugLevel)
            writeTrace(s, taskExit);
    }

    /**
     * Appends the buffered trace to trace_file and clears the buffer even when the write fails, so
     * entries are never written twice.
     */
    private static void writeTrace() {
        try {
            fos = new FileOutputStream(trace_file, true);
            fos.write(traceLog.toString().getBytes());
        } catch (Exception e) {
        }

        try {
            fos.close();
        } catch (Exception e) {
        }
        traceLog.delete(0, traceLog.length());
    }

    /**
     * Stamps and stores one entry; in file mode each entry goes to disk at once, and in send mode
     * the whole buffer is sent only when a task exit is logged.
     */
    private static void writeTrace(String s, boolean taskExit) {
        traceLog.append(time());
        traceLog.append(s);
        traceLog.append("\r\n");

        if (taskExit)
            traceLog.append(time() + "*** TaskExit ***\r\n");

        if (!sendDebugFile) {
            writeTrace(); //flush to disk
        } else {
            if (taskExit)
                sm(traceLog.toString());
        }
    }

    /**
     * Builds the stack trace text inside traceLog, then cuts it back out and passes it to
     * writeTrace(String, boolean), so it gets a time stamp and is flushed or sent like any other
     * entry.
     */
    private static void writeTrace(Exception exc) {
        //append the stack trace of exc to the trace log
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        PrintStream ps = new PrintStream(bytes);
        exc.printStackTrace(ps);

        String sub = bytes.toString();

        if (sub.startsWith("java.")) {
            sub = sub.substring(5);
        }
        int z = traceLog.length();

        traceLog.append("\r\n[\r\n4X: InternalExceptionTraceLog\r\n");

        for (int k = 0; k < sub.length(); k++) {
            char c = sub.charAt(k);
            // Keeps CR and LF but drops other control chars below 32.
            if (c == '\n' || c == '\r' || c > 31) //swallow control chars
                traceLog.append(c);
        }
        traceLog.append("]");

        try {
            bytes.close();
        } catch (Exception e) {
        }
        ps.close();
        sub = traceLog.substring(z).toString(); //send stack trace

        traceLog.delete(z, traceLog.length()); //remove tracelog entries
        writeTrace(sub, false);
    }

    /**
     * Reads the level from the debug file's first line and an optional trace path from its second;
     * any failure selects send mode at level 11.
     */
    private static void readTraceData() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(debugFile, "r");

            String sub = raf.readLine().trim();
            // A leading '-' on the level line selects send mode.
            if (sub.startsWith("-")) {
                sendDebugFile = true; //override
            }
            debugLevel = Integer.parseInt(sub);

            if (raf.getFilePointer() < raf.length()) { //more data exist
                tracePath = raf.readLine().trim();
            }

            // tracePath is "" from setDebugMode unless a second line was read, so this falls back
            // to the default directory name.
            if (tracePath.equals(""))
                tracePath = traceDirDefault;

            //clamp ***
            if (debugLevel < 0) {
                debugLevel = -debugLevel;
                sendDebugFile = true;
            }
        } catch (Exception e) {
            sendDebugFile = true;
            debugLevel = 11;
        }
        try {
            raf.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the trace level and path from the first argument, or from the debug file when the
     * argument has no ':', then prepares the trace file.
     */
    private static void setDebugMode() {
        debug = true;
        // Advances the shared argument cursor past the debug argument.
        i++;
        tracePath = "";
        debugLevel = 10;

        // E.g. "-debug:-3:/tmp/tr": ':' is at 6, k becomes 7 and sees '-', the level text "-3"
        // becomes 3 with send mode on, and the rest after the second ':' becomes the path.
        int k = arg[0].indexOf(':');
        if (++k > 0) { //command line parameter
            if (k < arg[0].length() && arg[0].charAt(k) == '-') {
                sendDebugFile = true;
            }

            int z = arg[0].indexOf(':', k);
            if (z < 0) {
                z = arg[0].length();
            }
            try {
                debugLevel = Integer.parseInt(arg[0].substring(k, z));
                z++;
                if (z < arg[0].length())
                    tracePath = arg[0].substring(z);

                //clamp ***
                if (debugLevel < 0) {
                    debugLevel = -debugLevel;
                }
            } catch (Exception e) {
                // A level that cannot be parsed turns on full tracing at 99.
                debugLevel = 99;
            }
        } else {

            //open DebugFile
            debugFile = new File("xomsclient_debug");


            // Without the debug file in the working directory, traces go by datagram at level 11.
            if (debugFile.isFile()) { //debugfile exist
                readTraceData();
            } else {
                sendDebugFile = true; //debug mode on, debugfile not exist: stealth
                debugLevel = 11;
            }
        }

        setTraceFile();
    }

    /**
     * An empty path means the default directory under the working directory, created as needed.
     */
    private static void setTraceFile() {
        //create trace dir
        if (tracePath.equals(""))
            tracePath = System.getProperty("user.dir") + File.separator + traceDirDefault;

        new File(tracePath).mkdirs();

        //create trace_file
        int r = 987654321;
        Random random = new Random();

        // Only the last of 255 random ints is kept; a negative value is negated.
        for (int z = 0; z < 255; z++) {
            r = random.nextInt();
        }
        if (r < 0) {
            r = -r;
        }
        // time() gives "#NN dd.mm.yyyy hh.mm.ss ", so substring(3) drops the label and dots become
        // dashes, giving "T" + "dd-mm-yyyy hh-mm-ss" + "x" + r + ".trc" with the space turned into
        // '_'.
        String fname = "T" + time().substring(3).trim().replace('.', '-') + "x" + r + ".trc";

        trace_file = new String(tracePath + File.separator + fname.replace(' ', '_'));
        traceLog = new StringBuffer(2048);
        traceLog.append(time() + "*** TaskStart ***, TraceLevel: " + debugLevel + "\r\n");

        if (debugLevel >= 1) {
            traceLog.append("CommandParameters:\r\n");
            for (int z = 0; z < arg.length; z++) {
                traceLog.append(z + " <" + arg[z] + ">\r\n");
            }
        }
        // In file mode the start header is written at once; in send mode it waits in traceLog.
        if (!sendDebugFile) {
            writeTrace(); //flush tracedata to logfile
        }
    }

    /**
     * Calendar fields 1, 2, 5, 12 and 13 are year, zero-based month, day, minute and second; each
     * is zero-padded to "#NN dd.mm.yyyy hh.mm.ss ".
     */
    public static String time() {
        GregorianCalendar calendar = new GregorianCalendar();

        String jahr = calendar.get(1) + "";
        while (jahr.length() < 4)
            jahr = "0" + jahr;

        String monat = (calendar.get(2) + 1) + "";
        if (monat.length() == 1)
            monat = "0" + monat;

        String tag = calendar.get(5) + "";
        if (tag.length() == 1)
            tag = "0" + tag;

        // Field 10 is the 0 to 11 hour and field 9 is AM/PM, so adding 12 after noon gives a 0 to
        // 23 hour.
        int h = calendar.get(10);
        if (calendar.get(9) != 0)
            h += 12;

        String stunde;
        if (h < 10)
            stunde = "0" + h;
        else
            stunde = h + "";

        String minute = calendar.get(12) + "";
        if (minute.length() == 1)
            minute = "0" + minute;

        String sekunde = calendar.get(13) + "";
        if (sekunde.length() == 1)
            sekunde = "0" + sekunde;

        String idx;
        // Labels below 16 get a leading zero, e.g. 10 gives "0A"; from 256 on the label takes
        // three digits.
        if (label < 16) {
            idx = "0" + Integer.toHexString(label++).toUpperCase();
        } else {
            idx = Integer.toHexString(label++).toUpperCase();
        }
        return "#" + idx + " " + tag + dot + monat + dot + jahr + " " + stunde + dot + minute + dot + sekunde + " ";
    }
}
