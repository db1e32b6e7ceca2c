/*
 * Sends one command to a server over TCP and, for a submit, then streams a file to it. doRun reads
 * targets, command and parameters from XOMSClientProperties, builds a line-based request with
 * getProtocolString and sends it length-prefixed to the command port, making up to three attempts
 * and failing over across comma-separated targets. The reply is a length-announced, NUL-terminated
 * text; for a submit, getLFN parses a transfer id from it, the file is renamed with that id, and
 * transferFile sends it to the port one above. A failed command exchange prints a reply line
 * shaped for the command to standard output and throws XOMSClientException with the same text. The
 * debug configuration, null when no "debug" property is set, is passed to every trace call.
 */
package com.lh.xom.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XOMSClient implements XOMSClientObject {

	private Log log = LogFactory.getLog(getClass());

    /**
     * Socket read timeout in milliseconds, used for both the command connection and the file
     * connection when no "timeout" property is given.
     */
    private final static int TIMEOUT_DEFAULT = 20000;

    /**
     * Caps how many entries the comma loop in getTargetAddresses adds; the final add after the
     * loop can make 17 entries, the last holding everything after the sixteenth comma.
     */
    private final static short MAX_TARGETS = 16;

    /**
     * The request goes to this port; the file transfer uses this port plus one, and a START
     * fallback uses this port plus three.
     */
    private final static int COMMAND_PORT_DEFAULT = 12000;

    /**
     * Prefixed to the failure reply from getHandShakeFailedMessage when no "version" property is
     * given.
     */
    private final static String SAP_VERSION_DEFAULT = "2.00";


    /**
     * Splits on commas, keeping empty pieces: "a,b" gives [a, b], "a," gives [a, ""], and "" gives
     * [""], so the result is never empty and doRun can always take entry 0. The loop test works
     * because indexOf from posOfLastComma + 1 returns either a later position or -1, which is not
     * greater.
     */
    private List<String> getTargetAddresses(String aTargets) {
        List<String> result;
        int pos;
        result = new ArrayList<String>();
        pos = -1;
        int posOfLastComma = -1;
        while (((pos = aTargets.indexOf(",", posOfLastComma + 1)) > posOfLastComma) && (result.size() < MAX_TARGETS)) {
            result.add(aTargets.substring(posOfLastComma + 1, pos));
            posOfLastComma = pos;
        }
        result.add(aTargets.substring(posOfLastComma + 1, aTargets.length()));
        return result;
    }

    /**
     * Request layout: the whole targets text, one extra comma when load balancing, ';', hostname,
     * newline, '-' plus the lower-cased command name, newline, each parameter followed by newline,
     * then a NUL. Example: targets "h1,h2", host "pc", SUBMIT, params [a, b] gives
     * "h1,h2,;pc\n-submit\na\nb\n\0". The command must be non-null, since its name is lower-cased
     * here.
     */
    private String getProtocolString(String aAddresses, boolean aLoadBalance, String aHostname, XOMSClientCommand aCommand, List<String> aCommandParams) {
        StringBuffer result;
        result = new StringBuffer(256);
        result.append(aAddresses);
        if (aLoadBalance) {
            result.append(",");
        }
        result.append(";");
        result.append(aHostname);
        result.append('\n');
        result.append("-" + aCommand.toString().toLowerCase() + "\n");
        for (String next : aCommandParams) {
            result.append(next + "\n");
        }
        result.append("\0");
        return result.toString();
    }

    /**
     * Start-of-task header for the trace file: a timestamped line with the trace level, and at
     * level 1 or higher the start parameters as well.
     */
    private String getDebugLogHeader(XOMSClientDebugConfiguration aDebugConfiguration, String aStartParams) {
        StringBuffer lTraceLog;
        lTraceLog = new StringBuffer(2048);
        lTraceLog.append(XOMSClientUtil.time() + "*** TaskStart ***, TraceLevel: " + aDebugConfiguration.getDebugLevel() + "\r\n");
        if (aDebugConfiguration.getDebugLevel() >= 1) {
            lTraceLog.append("CommandParameters:\r\n");
            lTraceLog.append(aStartParams);
        }
        return lTraceLog.toString();
    }

    /**
     * Builds the failure reply in the shape the caller expects for each command; every shape but
     * START's begins with aVersion. Any other command, including null, gets an empty string. doRun
     * uses it both when the command exchange fails and when the file transfer fails.
     */
    private String getHandShakeFailedMessage(XOMSClientCommand aCommand, String aVersion) {
        String err = " Handshake failed";
        if (XOMSClientCommand.SUBMIT.equals(aCommand)) {
            return aVersion + " 1 1 - " + XOMSClientUtil.escapeSpaces(":" + err);
        } else if (XOMSClientCommand.POLLING.equals(aCommand)) {
            return aVersion + " ....000000X 1 4 " + XOMSClientUtil.escapeSpaces(":" + err);
        } else if (XOMSClientCommand.JOBQUERY.equals(aCommand)) {
            return aVersion + " 2 2 1 2 0 0 0 " + XOMSClientUtil.escapeSpaces(":" + err);
        } else if (XOMSClientCommand.CANCEL.equals(aCommand)) {
            return aVersion + " 2 2 1 2 " + XOMSClientUtil.escapeSpaces(":" + err);
        } else if (XOMSClientCommand.QUERY.equals(aCommand)) {
            return aVersion + " ....000000X 1 4 " + XOMSClientUtil.escapeSpaces(":" + err);
        } else if (XOMSClientCommand.START.equals(aCommand)) {
            return "1 " + XOMSClientUtil.escapeSpaces(err);
        }
        return "";

    }

    /**
     * The response is a status line, a line feed, then the transfer id. The response still ends
     * with the NUL terminator from readResponse. With no comma past index 0 the id runs up to, not
     * including, the last character: "S\n42\0" gives 42. Otherwise it ends one character before
     * the last comma. A negative id means the server refused the job: the status line is printed
     * and thrown.
     */
    private int getLFN(String aServerResponse, String aAddress, int aPort, XOMSClientDebugConfiguration aDebugConfiguration) throws XOMSClientException {
        int posRN = aServerResponse.indexOf((char) 10);
        String out = aServerResponse.substring(0, posRN);
        int lfn = 0;
        int end = (aServerResponse.lastIndexOf(',') < 1) ? (aServerResponse.length() - 1) : (aServerResponse.lastIndexOf(',') - 1);
        try {
            lfn = Integer.parseInt(aServerResponse.substring(posRN + 1, end));
        } catch (Exception e) {
            String err = "1 1 - " + XOMSClientUtil.escapeSpaces(":Unknown Server response received");
            XOMSClientUtil.writeTrace(aDebugConfiguration, 0, "0F: Lang.Exeption Cause: " + err, true, e, aAddress, aPort);
            System.out.println(err);
            XOMSClientUtil.sendMessage(aAddress, aPort, "OmsClient: Unknown Server response, Invalid LFN\n" + aServerResponse);
            throw new XOMSClientException(err, e);
        }
        XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3J: CurrentTransferID: " + lfn);
        if (lfn < 0) {
            XOMSClientUtil.writeTraceTaskExit(aDebugConfiguration, "0G: Lang.Exeption Cause: " + out, aAddress, aPort);
            System.out.println(out);
            throw new XOMSClientException(out);
        }
        return lfn;
    }

    /**
     * Makes up to three attempts, each reopening the file and a socket to aPort + 1. The header is
     * the attempt number (int), file length (long), transfer id (int) and a compression byte (1
     * zip, 0 plain). The server must answer 0 before data is sent and 0 again after it, and the
     * client replies 0 or 1 to that second answer. A refused first handshake leaves the flag false
     * and simply starts the next attempt. The return value tells doRun whether to throw.
     */
    private boolean transferFile(String aAddress, int aPort, int aLFN, File aFile, boolean aZip, String aProtocolString, XOMSClientDebugConfiguration aDebugConfiguration, int aSocketTimeout) {
        long len = 0;
        int bufsize;
        byte[] netbuf;
        long counter;
        RandomAccessFile raf = null;
        DataInputStream inp;
        DataOutputStream outp;
        Socket s;
        int retry;
        boolean transferSuccess = false;
        DeflaterOutputStream dos;

        XOMSClientUtil.writeTrace(aDebugConfiguration, "0I: Initializing FileTransfer");
        for (retry = 0; (retry < 3) && (transferSuccess == false); retry++) {
            // Reset on every attempt because the last-chunk shrink below changes bufsize.
            bufsize = 32 * 1024;
            inp = null;
            outp = null;
            s = null;
            dos = null;
            try {
                // raf is reopened on each attempt, so every retry starts reading from byte 0.
                raf = new RandomAccessFile(aFile, "r");
                len = raf.length();
                XOMSClientUtil.writeTrace(aDebugConfiguration, 1, "1C: FileOpen: " + aFile.getAbsolutePath() + ", Size: " + len + " bytes");
                XOMSClientUtil.writeTrace(aDebugConfiguration, 2, "2F: Connecting to " + aAddress + ":" + (aPort + 1) + ", RC=" + retry);
                s = new Socket(aAddress, aPort + 1);
                s.setSoTimeout(aSocketTimeout);
                outp = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), bufsize * 2));
                inp = new DataInputStream(s.getInputStream());
                XOMSClientUtil.writeTrace(aDebugConfiguration, 2, "2G: Connection established ");
                outp.writeInt(retry);
                outp.writeLong(len);
                outp.writeInt(aLFN);
                if (aZip) {
                    outp.write(1);
                } else {
                    outp.write(0);
                }
                outp.flush();
                XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3K: Initializing FileTransfer complete, Compression: " + aZip);
                XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3L: HandShake");
                if (inp.read() == 0) {
                    XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3M: HandShake Success");
                    netbuf = new byte[bufsize];
                    counter = 0;
                    if (aZip) {
                        dos = new DeflaterOutputStream(outp, new Deflater(), bufsize);
                    }
                    XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3N: OutputBuffer established");
                    do {
                        // counter is the running total of bytes that will have been read; once it
                        // passes len, the chunk shrinks to what is left. Example len 70000: 32768,
                        // 32768, then 70000 - 98304 + 32768 = 4464. An empty file gives a single
                        // zero-length read.
                        if ((counter += bufsize) > len) {
                            bufsize = (int) (len - counter + bufsize);
                        }
                        raf.readFully(netbuf, 0, bufsize);
                        if (aZip) {
                            dos.write(netbuf, 0, bufsize);
                        } else {
                            outp.write(netbuf, 0, bufsize);
                        }
                    } while (counter < len);
                    // In zip mode the deflater still holds output here; finish and flush below
                    // write the compressed tail before the server is asked to acknowledge.
                    outp.flush();
                    XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3O: " + (len / 1024) + " Kbytes transfered");
                    if (aZip) {
                        dos.finish();
                        dos.flush();
                    }
                    XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3P: HandShake");
                    if (inp.read() == 0) {
                        transferSuccess = true;
                        XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3Q: HandShake Success");
                        outp.write(0);
                    } else {
                        XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3R: HandShake *** FAILED ***");
                        outp.write(1);
                    }
                    outp.flush();
                }
            } catch (Exception e) {
                // Newlines and spaces become underscores and a leading "java." is dropped before
                // tracing; the server gets the raw exception text on the command port, not the
                // transfer port.
                String err = e.toString().replace('\n', '_');
                err = err.replace(' ', '_');
                if (err.startsWith("java.")) {
                    err = err.substring(5);
                }
                XOMSClientUtil.writeTrace(aDebugConfiguration, 2, "2H: FileTransferError " + err);
                XOMSClientUtil.sendMessage(aAddress, aPort, "OmsClient: FileDataTransferError < " + aLFN + " >\n" + e.toString() + "\r\n" + aProtocolString);
                XOMSClientUtil.writeTrace(aDebugConfiguration, e);
            }
            XOMSClientUtil.writeTrace(aDebugConfiguration, 3, "3S: Closing Streams");
            // A failure while closing is only traced and does not stop the remaining attempts.
            try {
                if (aZip) {
                    dos.close();
                }
                inp.close();
                outp.close();
                raf.close();
                s.close();
            } catch (Exception e) {
                XOMSClientUtil.writeTrace(aDebugConfiguration, e);
            }
            XOMSClientUtil.writeTrace(aDebugConfiguration, "0J: FileTransfer completed, TransferFlag: " + transferSuccess);
        }
        // The file is deleted after the attempts only when the transfer succeeded.
        if (transferSuccess) {
            aFile.delete();
        }
        // Written whether or not the transfer succeeded.
        XOMSClientUtil.writeTraceTaskExit(aDebugConfiguration, "OperationComplete", aAddress, aPort);
        return transferSuccess;
    }

    /**
     * The file path is the fourth command parameter (index 3). Fewer than four parameters, or a
     * path that is not a regular file, prints a "1 4 -" reply, notifies the server and throws, all
     * before any connection is opened.
     */
    private File getSubmitFile(List<String> aCommandParams, String aAddress, int aPort, String aProtocolString, XOMSClientDebugConfiguration aDebugConfiguration) throws XOMSClientException {
        File result;
        if (aCommandParams.size() < 4) {
            String err = "1 4 - " + XOMSClientUtil.escapeSpaces(":OmsClient: missing Parameter");
            Exception e = new IllegalArgumentException("missing Parameters");
            XOMSClientUtil.writeTrace(aDebugConfiguration, 0, "0B: Lang.Exeption Cause: " + err, true, e, aAddress, aPort);
            System.out.println(err);
            XOMSClientUtil.sendMessage(aAddress, aPort, "OmsClient: missing Parameter\r\n" + aProtocolString);
            throw new XOMSClientException(err, e);
        }
        result = new File(aCommandParams.get(3));
        if (result.isFile() == false) {
            String err = "1 4 - " + XOMSClientUtil.escapeSpaces((":OutputFile not found " + aCommandParams.get(3)));
            XOMSClientUtil.writeTraceTaskExit(aDebugConfiguration, "0A: Lang.Exeption  Cause: " + err, aAddress, aPort);
            System.out.println(err);
            XOMSClientUtil.sendMessage(aAddress, aPort, "OmsClient: SAPOutputFile not found\r\n" + aProtocolString);
            throw new XOMSClientException(err);
        }
        return result;
    }

    /**
     * Reads exactly aLength + 1 bytes: the announced text plus the terminator that doRun checks at
     * index aLength. Example: aLength 5 reads 6 bytes. Negative lengths and Integer.MAX_VALUE are
     * rejected because the + 1 would overflow. Reading in 8 KiB chunks lets the buffer grow with
     * the data received. An early end of stream throws EOFException, which doRun handles as a
     * failed attempt.
     */
    private static byte[] readResponse(DataInputStream aIn, int aLength) throws IOException {
        if ((aLength < 0) || (aLength == Integer.MAX_VALUE)) {
            throw new IOException("Invalid response length " + aLength);
        }
        int remaining = aLength + 1;
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(remaining, chunk.length));
        while (remaining > 0) {
            int n = aIn.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Takes the fourth token after splitting on single whitespace characters, so doubled spaces
     * yield empty tokens: "a  b c d" gives "c". Too few tokens logs a warning and returns null.
     */
    private String getJobID(String aSAPResponse) {
    	String result;
		result = null;
    	try {
    		String[] parts = aSAPResponse.split("\\s");
    		result = parts[3];
    	} catch (Exception e) {
    		log.warn("could not get job-id from sap-response[" + aSAPResponse + "]", e);
    	}
		return result;
    }

    /**
     * Returns the first command parameter for non-submit commands, or the job id from the status
     * line for a submit.
     */
    public String doRun(XOMSClientProperties aParams) throws XOMSClientException {
    	String threadName;
    	threadName = "main";
    	try {
    		// The calling thread is renamed to a hash of the parameters and current time; if
    		// hashing fails the name stays "main".
    		threadName = XOMSClientUtil.md5(aParams.toString() + System.currentTimeMillis());
    	} catch (Exception e) {
    	}
        Thread.currentThread().setName(threadName);
    	log.info("\n************\nstarted with params[" + aParams.toString() + "]\n************\n");
    	XOMSClientDebugConfiguration debugConfiguration;
        XOMSClientCommand command;
        debugConfiguration = null;
        String debugParam = aParams.getProperty("debug");
        if (debugParam != null) {
            debugConfiguration = XOMSClientDebugConfiguration.getDebugConfiguration(debugParam);
            // The header goes to the local trace file only when the debug file is not sent;
            // otherwise a trace-on notice is sent to the server below.
            if (!debugConfiguration.isSendDebugFile()) {
                XOMSClientUtil.writeTrace(debugConfiguration.getTraceFile(), getDebugLogHeader(debugConfiguration, aParams.toString()));
            }
        }
        String targetsParam = aParams.getProperty("targets", "");
        List<String> targetAddresses = getTargetAddresses(targetsParam);
        String actualTargetAddress = targetAddresses.get(0);
        // More than one entry means failover is used; actualTargetAddressIndex below keeps the
        // list position of actualTargetAddress while it is.
        boolean loadBalance = targetAddresses.size() > 1;
        XOMSClientUtil.writeTrace(debugConfiguration, 1, "1A: Loadbalancing used: " + loadBalance + "," + targetAddresses.size() + ".");
        String hostname = "-";
        try {
        	hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        	XOMSClientUtil.writeTrace(debugConfiguration, 4, "4B: SourceHost not found, set Value unknown.");
        }
        // The "command" value is cast, so it must be an XOMSClientCommand instance.
        command = (aParams.get("command") != null) ? (XOMSClientCommand) aParams.get("command") : null;
        List<String> commandParams = aParams.getList("command-params", new ArrayList<String>());
        // Built once and reused for every attempt and in every error message sent to the server.
        String protocolString = getProtocolString(targetsParam, loadBalance, hostname, command, commandParams);
		log.info("server-request-content[" + protocolString + "]");
        int commandPort = aParams.getInt("port", COMMAND_PORT_DEFAULT);
        if ((debugConfiguration != null) && (debugConfiguration.isSendDebugFile())) {
            XOMSClientUtil.sendMessage(actualTargetAddress, commandPort, "#*** Omsclient TraceOn Level: " + debugConfiguration.getDebugLevel() + ", Path: " + debugConfiguration.getTracePath() + ", Host: " + hostname + " ***");
        }
        File inputFile = null;
        // A submit checks its file before any connection is opened.
        if (XOMSClientCommand.SUBMIT.equals(command)) {
            inputFile = getSubmitFile(commandParams, actualTargetAddress, commandPort, protocolString, debugConfiguration);
        } else if (loadBalance && (XOMSClientCommand.CANCEL.equals(command) || XOMSClientCommand.JOBQUERY.equals(command))) {
			loadBalance = false;
			actualTargetAddress = commandParams.get(0).substring(0, commandParams.get(0).indexOf(":"));
		}
        int port = commandPort;
        XOMSClientUtil.writeTrace(debugConfiguration, "0C: Initializing JobTransfer");
        short actualTargetAddressIndex = 0;
        boolean timeout = false;
        boolean serverDown = false;
        boolean success = false;
        String serverResponse = "";
        // The label lets the failover search continue the outer loop and lets the error handlers
        // end all attempts at once.
        remove_target: for (int retry = 0; (retry < 3) && (success == false); retry++) {
            DataOutputStream outpu = null;
            DataInputStream inpu = null;
            Socket s = null;
            try {
                XOMSClientUtil.writeTrace(debugConfiguration, 2, "2A: Connecting to " + actualTargetAddress + ":" + port + ", RC=" + retry);
                log.info("try to send to server[" + protocolString + "]");
                s = new Socket(actualTargetAddress, port);
                s.setSoTimeout(aParams.getInt("timeout", TIMEOUT_DEFAULT));
                outpu = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                inpu = new DataInputStream(s.getInputStream());
                XOMSClientUtil.writeTrace(debugConfiguration, 2, "2B: Connection established ");
                XOMSClientUtil.writeTrace(debugConfiguration, 3, "3A: Logon OmsServer");
                // writeBytes sends one byte per char, so the char count sent first equals the byte
                // count that follows. A submit adds the file size as a long.
                outpu.writeInt(protocolString.length());
                outpu.writeBytes(protocolString);
                if (inputFile != null) {
					outpu.writeLong(inputFile.length());
				}
                outpu.flush();
                XOMSClientUtil.writeTrace(debugConfiguration, 3, "3B: HandShake");
                // The server accepts with a 0 byte, then announces the reply length as an int.
                if (inpu.readByte() == 0) {
                    XOMSClientUtil.writeTrace(debugConfiguration, 3, "3C: HandShake success, Logon completed");
                    int len = inpu.readInt();
                    XOMSClientUtil.writeTrace(debugConfiguration, 3, "3D: RequestedBufferSize:" + len);
                    byte[] buf = readResponse(inpu, len);
                    XOMSClientUtil.writeTrace(debugConfiguration, 3, "3E: BufferReceived");
                    // The byte after the announced length must be NUL; otherwise the client
                    // replies 1 and the attempt counts as failed. The string keeps that NUL at its
                    // end.
                    if (buf[len] == 0) {
                        serverResponse = new String(buf);
                        success = true;

                        XOMSClientUtil.writeTrace(debugConfiguration, 3, "3F: HandShake");
                        outpu.write(0);
                        // A reply starting with "java" is an exception text from the server; it is
                        // acknowledged with 0 first, then handled by the IOException branch like a
                        // transport error.
                        if (serverResponse.startsWith("java")) {
                            throw new IOException(serverResponse);
                        }
                    } else {
                        outpu.write(1);
                        XOMSClientUtil.writeTrace(debugConfiguration, 3, "3G: HandShake *** FAILED ***");
                    }
                    outpu.flush();
                } else {
                    XOMSClientUtil.sendMessage(actualTargetAddress, commandPort, "\nOmsClient Error Handshake failed < " + retry + " >\n" + protocolString);
                    XOMSClientUtil.writeTrace(debugConfiguration, 3, "3H: HandShake *** FAILED ***");
                }
            } catch (InterruptedIOException e) {
                XOMSClientUtil.sendMessage(actualTargetAddress, commandPort, "OmsClient: ReadTimedOut\n" + protocolString);
                timeout = true;
                XOMSClientUtil.writeTrace(debugConfiguration, 2, "2C: InterruptedIOException (TimeOut)", false, e, actualTargetAddress, commandPort);
            } catch (IOException e) {
                // A leading "java." is stripped, and an IOException whose message is itself an
                // exception name is unwrapped: "java.io.IOException: java.net.ConnectException: x"
                // ends as "net.ConnectException: x".
                String err = e.toString().replace('\n', ' ');
                if (err.startsWith("java.")) {
                    err = err.substring(5);
                }
                XOMSClientUtil.writeTrace(debugConfiguration, 2, "2E: IOException: " + err, false, e, actualTargetAddress, commandPort);
                if (err.startsWith("io.IOException: ")) {
                    err = err.substring(err.indexOf(" ") + 1);
                    if (err.startsWith("java.")) {
                        err = err.substring(5);
                    }
                }
                // A refused connection sets serverDown, which ends the attempts or, for START,
                // moves to the spooler port.
                if (err.startsWith("net.ConnectException")) {
                    serverDown = true;
                    if (port == commandPort) {
                        err = "Server is not responding!";
                    } else {
                        err = "Spooler is not responding!";
                    }
                } else {
                    serverDown = false;
                }
                // An unknown host ends all attempts at once, skipping failover; the finally block
                // still runs.
                if (err.startsWith("net.UnknownHostException")) {
                    break remove_target;
                } else {
                    XOMSClientUtil.sendMessage(actualTargetAddress, commandPort, "OmsClient Error: < " + retry + " >\r\n" + e.toString() + "\r\n" + protocolString);
                    success = false;
                }
            } finally {
                // Each stream is closed on its own, ignoring close errors, so every attempt starts
                // with a new socket.
                XOMSClientUtil.writeTrace(debugConfiguration, 3, "3I: Closing Streams");
                if (inpu != null) {
                    try {
                        inpu.close();
                    } catch (Exception e) {
                    }
                }
                if (outpu != null) {
                    try {
                        outpu.close();
                    } catch (Exception e) {
                    }
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception e) {
                    }
                }
            }

            XOMSClientUtil.writeTrace(debugConfiguration, "0D: JobTransfer completed, TransferFlag: " + success);
            // The failed target is blanked by list position, so a duplicate address elsewhere in
            // the list is still tried. Setting retry to 0 before continue makes the new target's
            // first attempt count as 1. Once every entry is blank, the last target is retried for
            // whatever attempts remain. Because this runs before the timeout check, a timeout with
            // targets left moves on rather than stopping.
            if (!success && loadBalance) {
                targetAddresses.set(actualTargetAddressIndex, "");
                for (short k = 0; k < targetAddresses.size(); k++) {
                    if (!targetAddresses.get(k).equals("")) {
                        actualTargetAddress = targetAddresses.get(k);
						log.info("failover-switching to address[" + actualTargetAddress + "]");
                        actualTargetAddressIndex = k;
                        retry = 0;
                        continue remove_target;
                    }
                }
            }
            if (timeout) {
                break remove_target;
            }
            if (serverDown) {
                // a START command falls back to the spooler port once
                if ((port != (commandPort + 3)) && XOMSClientCommand.START.equals(command)) {
                    // Error messages still go to commandPort after this switch; only the request
                    // connection uses the new port.
                    port = commandPort + 3;
                } else {
                    break remove_target;
                }
            }
        }
		log.info("server-response[" + serverResponse + "]");
        // The failure reply is printed without a newline and thrown with the same text.
        if (!success) {
            String out = getHandShakeFailedMessage(command, aParams.getProperty("version", SAP_VERSION_DEFAULT));
            System.out.print(out);
            XOMSClientUtil.writeTrace(debugConfiguration, 1, "1A: OperationFlag:" + (XOMSClientCommand.SUBMIT.equals(command)) + ", TransferFlag:" + false + ", ServerResponse:\r\n[\r\n" + serverResponse + "\r\n]");
            XOMSClientUtil.writeTraceTaskExit(debugConfiguration, "0E: OperationComplete", actualTargetAddress, commandPort);
            throw new XOMSClientException(out);
        } else if ((command == null) || (XOMSClientCommand.SUBMIT.equals(command) == false)) {
            System.out.print(serverResponse);
            XOMSClientUtil.writeTrace(debugConfiguration, 1, "1A: OperationFlag:" + (XOMSClientCommand.SUBMIT.equals(command)) + ", TransferFlag:" + true + ", ServerResponse:\r\n[\r\n" + serverResponse + "\r\n]");
            XOMSClientUtil.writeTraceTaskExit(debugConfiguration, "0E: OperationComplete", actualTargetAddress, commandPort);
			log.info("successful handled " + command + "[" + aParams.toString() + "]");
            return commandParams.get(0);
        } else {
            // The status line is printed only after the file has been renamed.
            String out = serverResponse.substring(0, serverResponse.indexOf((char) 10));
            // Text after the last comma, minus the final NUL, names the host that receives the
            // file: "...,hostB\0" gives "hostB".
            if (serverResponse.lastIndexOf(',') > 0) {
				actualTargetAddress = serverResponse.substring(serverResponse.lastIndexOf(',') + 1, serverResponse.length() - 1);
			}
            int lfn = getLFN(serverResponse, actualTargetAddress, commandPort, debugConfiguration);
            File newFile;
            // The new name is the submitted path plus "_" and the id, for example "/tmp/out" with
            // id 42 gives "/tmp/out_42".
            newFile = new File(commandParams.get(3) + "_" + lfn);
            if (inputFile.renameTo(newFile) == false) {
                String err = "1 4 - " + XOMSClientUtil.escapeSpaces(":Not able to access OutputFile: " + commandParams.get(3));
                XOMSClientUtil.writeTraceTaskExit(debugConfiguration, "0H: Lang.Exeption Cause: " + err, actualTargetAddress, commandPort);
                System.out.println(err);
                XOMSClientUtil.sendMessage(actualTargetAddress, commandPort, "OmsClient: Not able to access SAPOutputFile\r\n" + protocolString + "\r\nLFN:" + lfn);
                throw new XOMSClientException(err);
            }
            try {
				// inputFile still names the original path after renameTo, so createDummyFile gets
				// that path; its failure is only traced.
				XOMSClientUtil.createDummyFile(inputFile);
			} catch (Exception e) {
				XOMSClientUtil.writeTrace(debugConfiguration, e);
			}
            XOMSClientUtil.writeTrace(debugConfiguration, 1, "1B: ServerResponse:\r\n[\r\n" + out + "\r\n]");
            System.out.println(out);
            // Compression is used only when the last command parameter is exactly "-zip".
            boolean zip = (commandParams.get(commandParams.size() - 1).equals("-zip"));
            // The file goes to the port one above commandPort.
            // A failed transfer keeps the file and gives no job id; the answer already printed
            // stays the only one.
            if (!transferFile(actualTargetAddress, commandPort, lfn, newFile, zip, protocolString, debugConfiguration, aParams.getInt("timeout", TIMEOUT_DEFAULT))) {
                throw new XOMSClientException(getHandShakeFailedMessage(command, aParams.getProperty("version", SAP_VERSION_DEFAULT)));
            }
			log.info("successful handled " + command + "[" + aParams.toString() + "]");
            // May return null when the status line has fewer than four tokens.
            return getJobID(out);
        }
    }
}
