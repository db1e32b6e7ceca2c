package com.lh.xom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.xom.client.XOMSClientCommand;
import com.lh.xom.client.XOMSClientException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The submit of XOMSClient and LegacyXOMSClient against one answer of the XOM server's command port, written as
 * XOMSGetCommand writes it (length, text, NUL), and the file port one above it, read as
 * XOMSGetFile reads it.
 */
public class XOMSClientTest {

    /** the answer to a submit of a load-balanced server: the other host's answer (with its NUL), a comma and that host */
    static final String FORWARDED_ANSWER = "2.00 4 1 xomtest:7 Transfering\\ Job\\ xomtest:7\n7\0,127.0.0.1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A cached pool, so answer and receive can both block in accept at the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket commandPort;
    private ServerSocket filePort;

    /**
     * accept does not end on an interrupt, so the ports are closed as well; that makes a waiting
     * accept throw and lets its thread end. A port is null when listen did not open it.
     */
    @After
    public void close() throws Exception {
        executor.shutdownNow();
        for (ServerSocket next : new ServerSocket[] { commandPort, filePort }) {
            if (next != null) {
                next.close();
            }
        }
    }

    @Test(timeout = 60000)
    public void submitKeepsTheFileWhenItsTransferFails() throws Exception {
        File data = tmp.newFile("job.prn");
        Files.write(data.toPath(), "keep me".getBytes("ISO-8859-1"));
        // nothing listens on the file port
        listen(false);
        // This answer gives the job the lfn 7 ("xomtest:7").
        answer("2.00 4 1 xomtest:7 Transfering\\ Job\\ xomtest:7\n7");

        try {
            XOMSTestServer.client(XOMSClientCommand.SUBMIT, "4711", "RMG1", "lp1", data.getAbsolutePath(), "-", "lp1-name");
            fail("submit without its file taken");
        } catch (XOMSClientException e) {
            // no job id
        }
        // The kept file gets "_" and the lfn of the answer appended, 7 here.
        File renamed = new File(data.getAbsolutePath() + "_7");
        assertTrue("the data of the job is lost", renamed.isFile());
        assertEquals("keep me", new String(Files.readAllBytes(renamed.toPath()), "ISO-8859-1"));
    }

    @Test(timeout = 60000)
    public void submitSendsTheFileToTheHostTheServerNames() throws Exception {
        File data = tmp.newFile("job.prn");
        Files.write(data.toPath(), "forwarded".getBytes("ISO-8859-1"));
        listen(true);
        answer(FORWARDED_ANSWER);
        // Started before the submit, so the file port is already accepting when the client
        // connects to it.
        Future<byte[]> received = receive();

        String printed = XOMSTestServer.client(XOMSClientCommand.SUBMIT, "4712", "RMG1", "lp1", data.getAbsolutePath(), "-", "lp1-name");

        assertTrue(printed, printed.startsWith("2.00 4 1 xomtest:7 "));
        assertArrayEquals("forwarded".getBytes("ISO-8859-1"), received.get(20, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void legacyClientSendsTheFileToTheHostTheServerNames() throws Exception {
        File data = tmp.newFile("legacy.prn");
        Files.write(data.toPath(), "forwarded".getBytes("ISO-8859-1"));
        listen(true);
        answer(FORWARDED_ANSWER);
        Future<byte[]> received = receive();

        String printed = XOMSTestServer.legacyClient("-submit", "4713", "RMG1", "lp1", data.getAbsolutePath(), "-", "lp1-name");

        // contains, not startsWith: legacyClient reads this output with the error stream merged
        // in.
        assertTrue(printed, printed.contains("2.00 4 1 xomtest:7 "));
        assertArrayEquals(printed, "forwarded".getBytes("ISO-8859-1"), received.get(20, TimeUnit.SECONDS));
    }

    /** opens the command port (the client's port) and, with aFile, the file port one above it; without, that port stays closed */
    void listen(boolean aFile) throws Exception {
        // The file port must be the command port plus one; a base whose next port is taken is
        // dropped and another tried, up to 50 times.
        for (int attempt = 0; attempt < 50; attempt++) {
            ServerSocket command = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            try {
                ServerSocket file = new ServerSocket(command.getLocalPort() + 1, 5, InetAddress.getLoopbackAddress());
                if (aFile) {
                    filePort = file;
                } else {
                    // Closed right away, so a connect to the file port is refused.
                    file.close();
                }
                commandPort = command;
                // client() and legacyClient() connect to this port.
                XOMSTestServer.port = command.getLocalPort();
                return;
            } catch (Exception e) {
                command.close();
            }
        }
        fail("no free ports");
    }

    /** answers one request on the command port with aAnswer, as XOMSGetCommand does */
    void answer(final String aAnswer) {
        executor.submit(new Callable<Void>() {
            public Void call() throws Exception {
                try (Socket s = commandPort.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    // The request comes as its length, its text, then the size of the file.
                    in.readFully(new byte[in.readInt()]);
                    // the size of the file that follows
                    in.readLong();
                    // One 0 byte goes before the length of the answer.
                    out.write(0);
                    // The length counts the text without the NUL; in ISO-8859-1 each char is one
                    // byte.
                    out.writeInt(aAnswer.length());
                    out.write((aAnswer + "\0").getBytes("ISO-8859-1"));
                    out.flush();
                    // Waits until the client closes or sends one more byte, so the socket is not
                    // closed before the answer has been read.
                    in.read();
                }
                return null;
            }
        });
    }

    /** takes one file on the file port, as XOMSGetFile does; gives its bytes */
    Future<byte[]> receive() {
        return executor.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                try (Socket s = filePort.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // retry, length, lfn, compression
                    in.readInt();
                    // The length comes as a long; the test files are a few bytes.
                    byte[] data = new byte[(int) in.readLong()];
                    in.readInt();
                    in.read();
                    // A 0 byte after the header and another after the data; the client waits for
                    // each before it goes on.
                    out.write(0);
                    in.readFully(data);
                    out.write(0);
                    // Waits for the client's last byte or its close.
                    in.read();
                    return data;
                }
            }
        });
    }
}
