/*
 * Tests the LPR client against a minimal line-printer daemon run on a background thread over a
 * real local socket. Each test opens a server socket on a free port, starts the receiver with lpd,
 * calls LPR.print against that port and then reads the receiver's record through its Future. The
 * receiver answers each step with a single status byte and records the queue name, then each file
 * as "control:" or "data:" with its text, in arrival order. print's return value is checked too: 0
 * on delivery, -2 when the queue is refused, -1 when nothing listens.
 */
package com.lh.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * LPR (RFC 1179) to a small LPD receiver on a free local port.
 */
public class LPRTest {

    /**
     * A cached pool gives each lpd call its own thread, so the blocking receiver runs while the
     * test thread calls print.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void tearDown() {
        // Cancels receivers still waiting and interrupts running ones, so no receiver thread
        // outlives its test.
        executor.shutdownNow();
    }

    /** what the receiver got: the queue, then "control:<content>" and "data:<content>" in arrival order */
    private Future<List<String>> lpd(final ServerSocket aServer, final boolean aAcceptQueue) {
        return executor.submit(new Callable<List<String>>() {
            public List<String> call() throws Exception {
                List<String> got = new ArrayList<String>();
                // Accepts exactly one connection; the finally below closes the server socket, so
                // one receiver serves one print call and its port is released afterwards.
                try (Socket s = aServer.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    String queueCommand = readLine(in);
                    // substring(1) drops the leading command byte, so the line "\2RAW" is recorded
                    // as "queue:RAW".
                    got.add("queue:" + queueCommand.substring(1));
                    // The byte 0 accepts the queue and 1 refuses it; after a refusal the loop is
                    // skipped and the connection closes.
                    out.write(aAcceptQueue ? 0 : 1);
                    out.flush();
                    String line;
                    while (aAcceptQueue && (line = readLine(in)) != null) {
                        // A subcommand line is a code byte, then the byte count, a space and the
                        // file name, so parts[0] is the count.
                        String[] parts = line.substring(1).split(" ");
                        int length = Integer.parseInt(parts[0]);
                        out.write(0);
                        out.flush();
                        byte[] content = new byte[length];
                        int read = 0;
                        // A single read may return fewer bytes than asked for, so reading repeats
                        // until exactly length bytes have arrived.
                        while (read < length) {
                            read += in.read(content, read, length - read);
                        }
                        in.read(); // the closing 0
                        // Code 2 is recorded as the control file and any other code as data;
                        // ISO-8859-1 maps each byte to one char, so the text compares exactly.
                        got.add((line.charAt(0) == 2 ? "control:" : "data:") + new String(content, StandardCharsets.ISO_8859_1));
                        out.write(0);
                        out.flush();
                    }
                } finally {
                    aServer.close();
                }
                return got;
            }
        });
    }

    private static String readLine(InputStream aIn) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = aIn.read()) != -1 && c != '\n') {
            line.write(c);
        }
        // Returns null only at end of stream with nothing read; the newline is not part of the
        // result, and a last line without one is still returned.
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private File dataFile(String aContent) throws IOException {
        File f = File.createTempFile("lpr", ".prn");
        f.deleteOnExit();
        // Written as ISO-8859-1 so each char becomes one byte and the receiver's decoded text
        // equals aContent.
        Files.write(f.toPath(), aContent.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void jobArrivesAtTheQueueWithItsControlFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Future<List<String>> received = lpd(server, true);

        int res = new LPR("localhost", server.getLocalPort(), "anna").print("RAW", dataFile("%!PS lpr job"), "report", 3, 42, null, null, 0);

        assertEquals(0, res);
        // Waits at most 10 seconds for the receiver; an exception thrown in the receiver surfaces
        // here wrapped in an ExecutionException.
        List<String> got = received.get(10, TimeUnit.SECONDS);
        assertEquals("queue:RAW", got.get(0));
        assertTrue(got.get(1), got.get(1).startsWith("control:H"));
        // User anna, job name report, and job number 42 zero-padded to three digits in the data
        // file name dfA042.
        assertTrue(got.get(1), got.get(1).contains("\nPanna\nJreport\nldfA042"));
        assertEquals("data:%!PS lpr job", got.get(2));
    }

    @Test
    public void pjlBlipsWrapTheDataFromTheOffsetAndDataMayComeFirst() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Future<List<String>> received = lpd(server, true);
        LPR lpr = new LPR("localhost", server.getLocalPort(), "anna");
        lpr.setPjlCompatible(true);
        lpr.setDataFileFirst(true);

        // The first 9 characters (ESC, %, -, 12345, X) are skipped by the offset 9, so only "data"
        // is sent between the start and end strings.
        int res = lpr.print("LPT1", dataFile("\033%-12345Xdata"), "j", 3, 7, "<start>", "<end>", 9);

        assertEquals(0, res);
        List<String> got = received.get(10, TimeUnit.SECONDS);
        // Index 0 is the queue, so with the data file sent first it is at index 1 and the control
        // file at index 2.
        assertEquals("data:<start>data<end>", got.get(1));
        assertTrue(got.get(2), got.get(2).startsWith("control:"));
    }

    @Test
    public void refusedQueueAndMissingReceiverAreDeliveryProblems() throws Exception {
        ServerSocket server = new ServerSocket(0);
        lpd(server, false);
        // The receiver answers 1 to the queue command, which print reports as -2.
        assertEquals(-2, new LPR("localhost", server.getLocalPort(), "anna").print("NONE", dataFile("x"), "j", 1, 1, null, null, 0));

        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // The port was free and is now closed, so the connection is refused and print returns -1.
        assertEquals(-1, new LPR("localhost", port, "anna").print("RAW", dataFile("x"), "j", 1, 1, null, null, 0));
    }
}
