/*
 * Each test starts a thread that serves one PJL connection on a free local port with a fixed INFO
 * reply, asks PrinterStatus for that port, and checks the fields parsed from the reply. The thread
 * reads the request up to its end marker, echoes the request's first ECHO token and closes the
 * server socket, so the join that follows returns.
 */
package com.lh.printerstatus;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The printer status read over PJL from a stand-in printer on a free local port, with the server's
 * own printer-status cache configuration (config/tree-cache.xml); the status over SNMP is read on
 * the running server (com.lh.spooler.printer2.lpr.KonicaMinoltaOnRunningServerTest).
 */
public class PrinterStatusTest {

    /** answers a PJL INFO request the way a printer does: its own reply between the two ECHO lines */
    private static Thread pjlPrinter(final ServerSocket aServer, final String aInfo) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Only one connection is accepted, and the finally block closes the server socket
                // after it, whether the reply was sent or not.
                try (Socket s = aServer.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    // The marker is checked before each read, so reading stops as soon as the end
                    // line has arrived. ISO-8859-1 turns each byte into one char, so a buffer
                    // boundary can't garble the text.
                    while (!request.toString("ISO-8859-1").contains("@PJL ECHO end") && (n = in.read(buffer)) != -1) {
                        request.write(buffer, 0, n);
                    }
                    // The first ECHO line carries a token of digits, a space and a word, and the
                    // reply starts with that same token. It ends with the ECHO end line and a form
                    // feed.
                    Matcher owner = Pattern.compile("@PJL ECHO (\\d+ \\S+)").matcher(request.toString("ISO-8859-1"));
                    // Without a match, group(1) throws IllegalStateException, which the catch
                    // below takes, so no reply is sent.
                    owner.find();
                    OutputStream out = s.getOutputStream();
                    out.write(("@PJL ECHO " + owner.group(1) + "\r\n" + aInfo + "@PJL ECHO end \r\n\f").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // Keeps the connection open 200 ms after the reply before try-with-resources
                    // closes the socket.
                    Thread.sleep(200);
                } catch (Exception e) {
                    // test ends
                } finally {
                    try {
                        aServer.close();
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        };
        t.start();
        return t;
    }

    @Test
    public void statusIsReadFromThePrinterOverPjl() throws Exception {
        // Port 0 makes the system pick a free port; it is handed on as a string.
        ServerSocket server = new ServerSocket(0);
        Thread printer = pjlPrinter(server, "@PJL INFO ID\r\n\"Stand-in LaserJet 4000\"\r\n"
                + "@PJL INFO STATUS\r\nCODE=10001\r\nDISPLAY=\"READY\"\r\nONLINE=TRUE\r\n");
        // The relative path is the config directory under the working directory, which holds
        // tree-cache.xml.
        PrinterStatus status = new PrinterStatus(false, Paths.get("config"));

        PrtStatus state = status.getPrinterStatusPJL("localhost", "", String.valueOf(server.getLocalPort()));
        // Waits at most 5 seconds for the server thread to finish.
        printer.join(5000);

        // The expected description keeps the quotes and the \r of the CRLF line end.
        assertEquals("\"Stand-in LaserJet 4000\"\r", state.getDeviceDescription());
        assertEquals("READY", state.getConsolenDisplayText());
        // ONLINE=TRUE gives the admin status "1".
        assertEquals("1", state.getInterfaceAdminStatus());
    }

    @Test
    public void offlinePrinterIsDown() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread printer = pjlPrinter(server, "@PJL INFO ID\r\n\"Stand-in\"\r\n"
                + "@PJL INFO STATUS\r\nCODE=40021\r\nDISPLAY=\"CLOSE DOOR\"\r\nONLINE=FALSE\r\n");
        PrinterStatus status = new PrinterStatus(false, Paths.get("config"));

        PrtStatus state = status.getPrinterStatusPJL("localhost", "", String.valueOf(server.getLocalPort()));
        printer.join(5000);
        // setStatusStrings fills in the readable forms, so ONLINE=FALSE reads as "Down".
        status.setStatusStrings(state);

        assertEquals("CLOSE DOOR", state.getConsolenDisplayText());
        assertEquals("Down", state.getInterfaceAdminStatusString());
    }
}
