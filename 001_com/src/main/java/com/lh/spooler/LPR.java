/*
 * Sends one file to an LPD queue over TCP: print connects (with retries, optionally from a
 * reserved local port), names the queue, then sends a control file and a data file in the order
 * dataFileFirst selects. Each step is announced by a subcommand line and confirmed by a single
 * zero byte. connect, sendControlFile and sendDataFile each do one step on the socket streams that
 * print opens. isAborted polls the shared spool job so the data copy can stop mid-transfer. The
 * setters only take effect if called before print, which reads the flags while it runs.
 */
package com.lh.spooler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * LPR-Client nach RFC 1179: sendet eine Datei mit Steuerdatei an eine LPD-Warteschlange.
 * <p>
 * Rückgabewerte von {@link #print}: 0 gesendet und vom LPD bestätigt, 1 Daten gesendet, aber die
 * abschließende Bestätigung fehlt, -1 keine Verbindung, -2 die Warteschlange oder eine
 * Unterkommando wurde abgelehnt, -3 der Job wurde während der Übertragung abgebrochen, -4 die
 * Datendatei fehlt.
 */
public class LPR {
    private static final Logger log = Logger.getLogger("spooler.lpr");

    /** RFC 1179: Quellports 721 bis 731 */
    private static final int FIRST_STANDARD_PORT = 721;
    private static final int LAST_STANDARD_PORT = 731;
    /**
     * Used both as the connect timeout and as the socket read timeout in milliseconds, so an LPD
     * that never answers makes readAck fail with an IOException after 60 seconds.
     */
    private static final int TIMEOUT = 60000;
    private static final int RETRY_WAIT = 1000;
    private static final int BUFFER_SIZE = 8192;

    private String hostName;
    private int port;
    private String userName;
    private SpoolJob spoolJob;
    private boolean dataFileFirst;
    private boolean pjlCompatible;
    private boolean standardPortsOnly;

    public LPR(String aHostName, int aPort, String aUserName) {
        hostName = aHostName;
        port = aPort;
        userName = aUserName;
    }

    public void setSpoolJob(SpoolJob aSpoolJob) {
        spoolJob = aSpoolJob;
    }

    public void setDataFileFirst(boolean aDataFileFirst) {
        dataFileFirst = aDataFileFirst;
    }

    public void setPjlCompatible(boolean aPjlCompatible) {
        pjlCompatible = aPjlCompatible;
    }

    public void setStandardPortsOnly(boolean aStandardPortsOnly) {
        standardPortsOnly = aStandardPortsOnly;
    }

    /**
     * sendet die Datei an die Warteschlange
     *
     * @param aQueueName     LPD-Warteschlange
     * @param aFile          Datendatei
     * @param aJobName       Jobname (J- und N-Zeile der Steuerdatei)
     * @param aAttempts      Anzahl der Verbindungsversuche
     * @param aDataFileID    Nummer des Jobs (000-999) in den Dateinamen cfA/dfA
     * @param aStartBlip     wird vor den Daten gesendet (PJL), oder null
     * @param aEndBlip       wird nach den Daten gesendet (PJL), oder null
     * @param aDataFileOffset so viele Bytes am Anfang der Datei werden übersprungen
     * @return Ergebniscode (siehe Klassenbeschreibung)
     */
    public int print(String aQueueName, File aFile, String aJobName, int aAttempts, int aDataFileID,
            String aStartBlip, String aEndBlip, long aDataFileOffset) {
        // Checked before any connection is made, so a missing file never opens a socket.
        if (aFile == null || !aFile.isFile()) {
            log.error("data file missing: " + aFile);
            return -4;
        }
        // PJL-Blips werden nur bei PJL-fähigen Druckern gesendet
        byte[] startBlip = pjlCompatible ? toBytes(aStartBlip) : new byte[0];
        // toBytes turns a null blip into an empty array, so sendDataFile can always write both
        // arrays and add their lengths to the announced size.
        byte[] endBlip = pjlCompatible ? toBytes(aEndBlip) : new byte[0];
        // Clamped to the range 0 to the file length: an offset of 5000 on a 3000-byte file becomes
        // 3000 (an empty data part), and a negative offset becomes 0.
        long offset = Math.max(0, Math.min(aDataFileOffset, aFile.length()));

        Socket socket = null;
        // Makes at least one attempt even when aAttempts is 0 or negative, and stops as soon as a
        // socket is obtained.
        for (int attempt = 1; socket == null && attempt <= Math.max(1, aAttempts); attempt++) {
            try {
                socket = connect();
            } catch (IOException e) {
                log.warn("connect to " + hostName + ":" + port + " failed (attempt " + attempt + "): " + e.getMessage());
                // No pause after the last failed attempt, so the method returns -1 without
                // waiting.
                if (attempt < aAttempts) {
                    sleep(RETRY_WAIT);
                }
            }
        }
        if (socket == null) {
            return -1;
        }

        // Separates failures before the data reached the LPD (-2) from failures after it (1) in
        // the IOException handler.
        boolean dataSent = false;
        try {
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            String localHost = getLocalHostName();
            // For non-negative IDs, the number is reduced modulo 1000 and zero-padded to three
            // digits: 12345 gives "345" and 7 gives "007".
            String number = String.format("%03d", aDataFileID % 1000);
            String dataFileName = "dfA" + number + localHost;
            String controlFileName = "cfA" + number + localHost;

            // 02 Receive a printer job
            writeLine(out, "\002" + aQueueName);
            // Any answer other than a zero byte, including end of stream, is treated as a refused
            // queue.
            if (!readAck(in)) {
                log.error("queue " + aQueueName + " refused by " + hostName);
                return -2;
            }

            String jobName = aJobName == null ? aFile.getName() : aJobName;
            StringBuilder control = new StringBuilder();
            // The control lines are H for the host, P for the user ("Spooler" if none), J for the
            // job name, l to print the data file literally, U to remove it after printing, and N
            // for the name.
            control.append('H').append(localHost).append('\n');
            control.append('P').append(userName == null ? "Spooler" : userName).append('\n');
            control.append('J').append(jobName).append('\n');
            control.append('l').append(dataFileName).append('\n');
            control.append('U').append(dataFileName).append('\n');
            control.append('N').append(jobName).append('\n');
            // With ISO-8859-1 each character is one byte, so the array length is the size
            // sendControlFile announces.
            byte[] controlBytes = toBytes(control.toString());

            if (dataFileFirst) {
                if (!sendDataFile(out, in, dataFileName, aFile, offset, startBlip, endBlip)) {
                    return isAborted() ? -3 : -2;
                }
                dataSent = true;
                // The data is already acknowledged at this point, so a refused control file counts
                // as "data sent, not confirmed" rather than as a refusal.
                if (!sendControlFile(out, in, controlFileName, controlBytes)) {
                    return 1;
                }
            } else {
                // In control-first order, a refused control file means nothing was printed, while
                // a failed data file after an accepted control file yields 1 unless the job was
                // aborted.
                if (!sendControlFile(out, in, controlFileName, controlBytes)) {
                    return -2;
                }
                if (!sendDataFile(out, in, dataFileName, aFile, offset, startBlip, endBlip)) {
                    return isAborted() ? -3 : 1;
                }
                dataSent = true;
            }
            return 0;
        } catch (IOException e) {
            log.error("lpr to " + hostName + ":" + port + " failed", e);
            if (isAborted()) {
                return -3;
            }
            return dataSent ? 1 : -2;
        } finally {
            try {
                // socket cannot be null here because the method returned -1 earlier; this finally
                // closes it on every return path, including the early ones.
                socket.close();
            } catch (IOException e) {
                // nichts zu tun
            }
        }
    }

    private Socket connect() throws IOException {
        if (!standardPortsOnly) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(hostName, port), TIMEOUT);
            return socket;
        }
        IOException last = null;
        // Tries local ports 721 to 731 in turn. A BindException moves on to the next port. Any
        // other IOException, such as a refused connection, is rethrown at once because another
        // local port would not change it.
        for (int localPort = FIRST_STANDARD_PORT; localPort <= LAST_STANDARD_PORT; localPort++) {
            Socket socket = new Socket();
            try {
                // Allows binding a port whose earlier connection is still in TIME_WAIT, so
                // consecutive jobs can reuse the small port range.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(localPort));
                socket.connect(new InetSocketAddress(hostName, port), TIMEOUT);
                return socket;
            } catch (BindException e) {
                last = e;
                socket.close();
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        throw last != null ? last : new IOException("no standard port free");
    }

    private boolean sendControlFile(OutputStream aOut, InputStream aIn, String aName, byte[] aContent) throws IOException {
        // 02 Receive control file
        writeLine(aOut, "\002" + aContent.length + " " + aName);
        if (!readAck(aIn)) {
            return false;
        }
        aOut.write(aContent);
        aOut.write(0);
        aOut.flush();
        return readAck(aIn);
    }

    private boolean sendDataFile(OutputStream aOut, InputStream aIn, String aName, File aFile, long aOffset,
            byte[] aStartBlip, byte[] aEndBlip) throws IOException {
        // Must equal the bytes actually written, without the trailing zero. Example: a 20-byte
        // start blip, a 10000-byte file with offset 1000 and a 15-byte end blip give 9035.
        long size = aStartBlip.length + (aFile.length() - aOffset) + aEndBlip.length;
        // 03 Receive data file
        writeLine(aOut, "\003" + size + " " + aName);
        if (!readAck(aIn)) {
            return false;
        }
        aOut.write(aStartBlip);
        InputStream data = new BufferedInputStream(new FileInputStream(aFile));
        try {
            long skipped = 0;
            // skip may skip fewer bytes than asked, hence the loop; a result of 0 or less ends it
            // so it cannot spin at end of file.
            while (skipped < aOffset) {
                long n = data.skip(aOffset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = data.read(buffer)) != -1) {
                // Checked once per 8 KB block; returning false leaves the LPD with an incomplete
                // data file, and print's finally closes the socket.
                if (isAborted()) {
                    return false;
                }
                aOut.write(buffer, 0, n);
            }
        } finally {
            data.close();
        }
        aOut.write(aEndBlip);
        aOut.write(0);
        aOut.flush();
        return readAck(aIn);
    }

    /** der Job gilt als abgebrochen, wenn er während der Übertragung den Status ABORTED bekommt */
    private boolean isAborted() {
        // A missing spool job is never considered aborted.
        return spoolJob != null && SpoolJob.ABORTED.equals(spoolJob.getState());
    }

    private static void writeLine(OutputStream aOut, String aLine) throws IOException {
        // Flushed at once so the server sees the command before readAck blocks waiting for its
        // answer.
        aOut.write(toBytes(aLine + "\n"));
        aOut.flush();
    }

    private static boolean readAck(InputStream aIn) throws IOException {
        int ack = aIn.read();
        return ack == 0;
    }

    private static byte[] toBytes(String aString) {
        if (aString == null) {
            return new byte[0];
        }
        try {
            // Each character becomes exactly one byte; the catch is reachable because
            // UnsupportedEncodingException is an IOException.
            return aString.getBytes("ISO-8859-1");
        } catch (IOException e) {
            return aString.getBytes();
        }
    }

    private static String getLocalHostName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            // RFC 1179: der Hostname in den Dateinamen hat höchstens 31 Zeichen
            return name.length() > 31 ? name.substring(0, 31) : name;
        } catch (IOException e) {
            // UnknownHostException is an IOException, so an unresolvable local name falls back to
            // this fixed host part.
            return "localhost";
        }
    }

    private static void sleep(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the retry loop in print
            // continues regardless.
            Thread.currentThread().interrupt();
        }
    }
}
