package com.lh.printerstatus;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The printer status read over SNMP from a stand-in agent (UDP 127.0.0.1:161, the port the code
 * asks) and over PJL from a stand-in printer on a free local port, with the server's own
 * printer-status cache configuration (config/tree-cache.xml).
 */
public class PrinterStatusTest {

    /** answers a PJL INFO request the way a printer does: its own reply between the two ECHO lines */
    private static Thread pjlPrinter(final ServerSocket aServer, final String aInfo) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try (Socket s = aServer.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while (!request.toString("ISO-8859-1").contains("@PJL ECHO end") && (n = in.read(buffer)) != -1) {
                        request.write(buffer, 0, n);
                    }
                    Matcher owner = Pattern.compile("@PJL ECHO (\\d+ \\S+)").matcher(request.toString("ISO-8859-1"));
                    owner.find();
                    OutputStream out = s.getOutputStream();
                    out.write(("@PJL ECHO " + owner.group(1) + "\r\n" + aInfo + "@PJL ECHO end \r\n\f").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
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
        ServerSocket server = new ServerSocket(0);
        Thread printer = pjlPrinter(server, "@PJL INFO ID\r\n\"Stand-in LaserJet 4000\"\r\n"
                + "@PJL INFO STATUS\r\nCODE=10001\r\nDISPLAY=\"READY\"\r\nONLINE=TRUE\r\n");
        PrinterStatus status = new PrinterStatus(false, Paths.get("config"));

        PrtStatus state = status.getPrinterStatusPJL("localhost", "", String.valueOf(server.getLocalPort()));
        printer.join(5000);

        assertEquals("\"Stand-in LaserJet 4000\"\r", state.getDeviceDescription());
        assertEquals("READY", state.getConsolenDisplayText());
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
        status.setStatusStrings(state);

        assertEquals("CLOSE DOOR", state.getConsolenDisplayText());
        assertEquals("Down", state.getInterfaceAdminStatusString());
    }

    @Test
    public void statusIsReadFromThePrinterOverSnmp() throws Exception {
        Map<String, Object> mib = new HashMap<String, Object>();
        mib.put("1.3.6.1.2.1.1.1.0", "Stand-in Laser SNMP agent");
        mib.put("1.3.6.1.2.1.2.2.1.7.1", 1);                    // ifAdminStatus up
        mib.put("1.3.6.1.2.1.25.3.2.1.3.1", "Stand-in Laser");  // hrDeviceDescr
        mib.put("1.3.6.1.2.1.25.3.2.1.5.1", 3);                 // hrDeviceStatus warning
        mib.put("1.3.6.1.2.1.25.3.5.1.1.1", 3);                 // hrPrinterStatus idle
        mib.put("1.3.6.1.2.1.43.16.5.1.2.1.1", "READY");        // console display lines
        mib.put("1.3.6.1.2.1.43.16.5.1.2.1.2", "TRAY 2 EMPTY");
        mib.put("1.3.6.1.2.1.43.18.1.1.8.1.1", "Tray 2 empty"); // alert description
        mib.put("1.3.6.1.2.1.43.99.0", 0);
        SnmpPrinterStandIn agent = new SnmpPrinterStandIn(161, mib);
        agent.start();
        try {
            PrtStatus state = new PrinterStatus(true, Paths.get("config")).getPrinterStatusSNMP("127.0.0.1");

            assertEquals("1", state.getInterfaceAdminStatus());
            assertEquals("Up", state.getInterfaceAdminStatusString());
            assertEquals("Stand-in Laser", state.getDeviceDescription());
            assertEquals("READY\nTRAY 2 EMPTY", state.getConsolenDisplayText());
            assertEquals("3", state.getDeviceStatus());
            assertEquals("3", state.getPrinterStatus());
            assertEquals("Tray 2 empty", state.getError());
        } finally {
            agent.close();
        }
    }
}
