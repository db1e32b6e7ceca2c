package com.lh.xom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.spooler.Config;
import com.lh.spooler.SAPCom;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.SAPInterfaceJobID;
import com.lh.xom.client.XOMSClient;
import com.lh.xom.client.XOMSClientCommand;
import com.lh.xom.client.XOMSClientObject;
import com.lh.xom.client.XOMSClientProperties;
import com.lh.xom.client.XOMSClientStarter;
import com.lh.xom.client.legacy.LegacyXOMSClient;
import com.lh.xom.util.XOMSUtil;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The XOM server of the XOM tests, created behind the licence check as Spooler does (new
 * SAPCom(spooler), startOMS) with a SpoolerInt test double, and the clients that talk to it. The
 * spooler's side of the job hand-over is the test's: it keeps the jobs handed to it (transfers)
 * and the deletes asked of it. {@link #main} runs the XOM server of the running server instead,
 * whose spooler prints the jobs and reports their states.
 */
class XOMSTestServer {

    /**
     * Static: a test class starts one server and reads its state through these.
     */
    static File dir;
    static int port;
    static SAPCom sapCom;
    /**
     * Copy-on-write: the server's threads add while the await methods iterate.
     */
    static final List<Integer> deletes = new CopyOnWriteArrayList<Integer>();
    static final List<String[]> transfers = new CopyOnWriteArrayList<String[]>();

    /**
     * Starts the XOM server in a new directory on free ports of this machine: SAPCom and the XOM
     * configuration as Spooler would hand them over, the SAP system the stand-in of stubs/.
     */
    static void start(String... aSettings) throws Exception {
        // A new directory on each start; cleanup deletes it.
        dir = Files.createTempDirectory("xoms").toFile();
        File etc = new File(dir, "etc");
        etc.mkdirs();
        port = configure(etc, aSettings);
        // Config holds these statically, so every start points them at its own directory.
        Config.ConfigDir = etc.getAbsolutePath() + File.separator;
        Config.LogDir = new File(dir, "log").getAbsolutePath() + File.separator;
        // as Spooler does before it creates SAPCom (spooler.xoms.thread-pool.*), with room for the
        // command threads, their transfer watchers and the printer queries of this test
        XOMSThreadPoolConfig.init(200, 20, 120000, 4, true, 50);
        final Config config = new Config();
        config.setSAPDirectory(new File(dir, "sap").getAbsolutePath());
        // The proxy answers only getConfig; any other call throws UnsupportedOperationException
        // with the method's name.
        SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(), new Class[] { SpoolerInt.class },
            new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    if (aMethod.getName().equals("getConfig")) {
                        return config;
                    }
                    throw new UnsupportedOperationException(aMethod.getName());
                }
            });
        // Set before SAPCom is made, to the file configure wrote beside etc.
        System.setProperty("sap.standin.file", new File(dir, "sap-system.properties").getAbsolutePath());
        // Overrides the spooler's side: deletes and transfers are recorded and always reported as
        // done.
        sapCom = new SAPCom(spooler) {
            public boolean setjobdelete(int aLfn) {
                deletes.add(aLfn);
                return true;
            }

            /** the spooler's side of the hand-over: takes the job */
            public boolean setjobtransfer(String[] aNewJob) {
                transfers.add(aNewJob);
                return true;
            }
        };
        sapCom.setAddress(InetAddress.getLoopbackAddress());
        sapCom.startOMS();
    }

    /**
     * Writes the XOM configuration xoms_server.cfg with aSettings to the config dir aEtc, on free
     * ports of this machine, and beside aEtc the SAP system of the stand-in (sap-system.properties);
     * returns the command port.
     */
    static int configure(File aEtc, String... aSettings) throws Exception {
        // Seven ports from the command port on, as the range line says (port+6): base 40000 takes
        // 40000 to 40006.
        int port = freePorts(7);
        StringBuilder cfg = new StringBuilder();
        cfg.append(";Konfiguration OutputManagementSystem OMS\r\n;\r\n");
        cfg.append("CommandPorts=" + port + ";Used Ports (Range is port+6)\r\n");
        cfg.append("OMS_NAME=XOMTEST;OMSName\r\n");
        cfg.append("FileMarker=xomtest;OMS spool ID\r\n");
        // The config holds the password as XOMSUtil.enc gives it; sap-system.properties holds it
        // plain for user XOMUSER, and both come from the same text.
        cfg.append("UserName=XOMUSER;Username OMS\r\nUserPassword=" + XOMSUtil.enc("secret") + ";Password OMS\r\nSapHostName=;used R3 Logon Hostname\r\n");
        cfg.append("LoadBalancing=0;use LB\r\nFailOver=0;use BackupMode\r\n");
        // Each extra setting becomes a line of its own after the standard lines.
        for (String next : aSettings) {
            cfg.append(next + "\r\n");
        }
        // Filler comment lines until the file has at least 1100 characters.
        while (cfg.length() < 1100) {
            cfg.append(";------------------------------\r\n");
        }
        // Written as ISO-8859-1 with CRLF line ends.
        FileOutputStream fos = new FileOutputStream(new File(aEtc, XOMSCom.CFG_NAME));
        fos.write(cfg.toString().getBytes("ISO-8859-1"));
        fos.close();
        Properties sap = new Properties();
        sap.setProperty("user.XOMUSER", "secret");
        // the output management settings SAP holds for this server: one reply group
        sap.setProperty("SXMI_XOM_RMGS_QUERY.export.OMSFLAGS", "SAPHOST_ABC_00_100");
        sap.setProperty("SXMI_XOM_RMGS_QUERY.export.RECONFIG", "600");
        String group = "SXMI_XOM_RMGS_QUERY.table.REPLY_GROUPS.1.";
        sap.setProperty(group + "RMGID", "XABCPRINT");
        sap.setProperty(group + "CALLBTRGT", "SAPHOST_ABC_00");
        sap.setProperty(group + "R3FLAGS", "14");
        sap.setProperty(group + "RETRYIV", "60");
        sap.setProperty(group + "JCALLBIV", "1");
        sap.setProperty(group + "JCALLBAMNT", "10");
        sap.setProperty(group + "DCALLBIV", "60");
        sap.setProperty(group + "DCALLBAMNT", "10");
        sap.setProperty("SXMI_XOM_JOBS_CALLBACK.export.CALLBACK_AMOUNT", "10");
        sap.setProperty("SXMI_XOM_JOBS_CALLBACK.export.CALLBACK_INTERVAL", "1");
        sap.setProperty("SXMI_XOM_JOBS_CALLBACK.export.CONFIG_DEVICES", "-");
        sap.setProperty("SXMI_XOM_JOBS_CALLBACK.export.CONFIG_GROUPS", "-");
        // In the parent of aEtc: for start() that is dir, the path start() puts in
        // sap.standin.file; for the running server it is its home.
        FileOutputStream sapOut = new FileOutputStream(new File(aEtc.getParentFile(), "sap-system.properties"));
        sap.store(sapOut, "stand-in SAP system");
        sapOut.close();
        return port;
    }

    /**
     * Stops the XOM server as SAPCom does and waits (bounded) until its workers have ended. Its
     * listeners (command port, file port, start port) and the idle pool threads stay, as after
     * every stop of the server (a later start uses them again); they end with this test's JVM.
     */
    static void stop() throws Exception {
        // Nothing to stop when start never got as far as SAPCom.
        if (sapCom == null) {
            return;
        }
        sapCom.stopOMS();
        // Polls every 100 ms for up to 30 s until exit is set and the four worker flags are clear;
        // only exit is asserted, so a worker still running then does not fail the test.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (!XOMSServer.exit || XOMSServer.threadFlags[XOMSServer.XOMSCOM2_INDEX]
                || XOMSServer.threadFlags[XOMSServer.JOBSCHEDULER_INDEX] || XOMSServer.threadFlags[XOMSServer.XOMSOBSERVER_INDEX]
                || XOMSCom.getThreadFlags(XOMSCom.XOMSCOM10_ACTIVE_INDEX))) {
            Thread.sleep(100);
        }
        assertTrue("XOM server did not stop", XOMSServer.exit);
    }

    /** deletes the directory of the server */
    static void cleanup() {
        if (dir != null) {
            delete(dir);
        }
    }

    private static void delete(File aFile) {
        // listFiles gives null for a plain file, which ends the recursion; a failed delete is not
        // reported.
        File[] children = aFile.listFiles();
        if (children != null) {
            for (File next : children) {
                delete(next);
            }
        }
        aFile.delete();
    }

    /** a base port whose next aCount ports (TCP and UDP) are free */
    private static int freePorts(int aCount) throws Exception {
        for (int attempt = 0; attempt < 50; attempt++) {
            // Port 0 lets the system pick a free port as the base; the probe is closed before the
            // range is tried.
            ServerSocket probe = new ServerSocket(0);
            int base = probe.getLocalPort();
            probe.close();
            // A base too close to the top of the port range is skipped.
            if (base + aCount > 65535) {
                continue;
            }
            boolean free = true;
            for (int i = 0; i < aCount && free; i++) {
                try {
                    // Each port must bind both as TCP and as UDP.
                    new ServerSocket(base + i).close();
                    new DatagramSocket(base + i).close();
                } catch (Exception e) {
                    free = false;
                }
            }
            if (free) {
                return base;
            }
        }
        throw new IllegalStateException("no free ports");
    }

    /** runs one client command as XOMSClientStarter does; returns what the client printed */
    static String client(XOMSClientCommand aCommand, String... aParams) throws Exception {
        XOMSClientProperties params = new XOMSClientProperties();
        params.setProperty(XOMSClientObject.TARGETS_KEY, "127.0.0.1");
        params.put(XOMSClientObject.PORT_KEY, port);
        params.put(XOMSClientObject.TIMEOUT_KEY, 5000);
        params.set(XOMSClientObject.COMMAND_KEY, aCommand);
        params.set(XOMSClientObject.COMMAND_PARAMS_KEY, new ArrayList<String>(Arrays.asList(aParams)));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM while doRun prints the answer, so two calls must
        // not run at once; it is restored even when doRun throws, and that exception reaches the
        // caller.
        System.setOut(new PrintStream(printed, true));
        try {
            new XOMSClient().doRun(params);
        } finally {
            System.setOut(out);
        }
        return printed.toString("ISO-8859-1");
    }

    /** submits aText as a file to printer aPrinter of group aRmg with XOMSClient; returns the lfn the server gave */
    static int submit(String aSpoolId, String aRmg, String aPrinter, String aText, String... aOptions) throws Exception {
        return submitTo("-", aSpoolId, aRmg, aPrinter, aText, aOptions);
    }

    /** submits as {@link #submit} does, with the callback target aTarget (SAP's, "-" for none) */
    static int submitTo(String aTarget, String aSpoolId, String aRmg, String aPrinter, String aText, String... aOptions) throws Exception {
        File data = new File(dir, "job" + aSpoolId + ".prn");
        Files.write(data.toPath(), aText.getBytes("ISO-8859-1"));
        // Order of a submit's parameters: spool id, group, printer, file, callback target, printer
        // name, then the options.
        List<String> params = new ArrayList<String>(Arrays.asList(aSpoolId, aRmg, aPrinter, data.getAbsolutePath(), aTarget, aPrinter + "-name"));
        params.addAll(Arrays.asList(aOptions));
        String answer = client(XOMSClientCommand.SUBMIT, params.toArray(new String[params.size()]));
        // <version> <class> <area> <marker><lfn> <state>
        assertTrue(answer, answer.startsWith("2.00 4 1 xomtest:"));
        assertTrue(answer, answer.contains("Transfering\\ Job\\ xomtest:"));
        // Field 3 is "xomtest:<lfn>": "2.00 4 1 xomtest:7 Transfering..." gives 7.
        return Integer.parseInt(answer.split(" ")[3].substring("xomtest:".length()));
    }

    /** waits up to 10 s until the spooler side got the job aLfn */
    static String[] awaitTransfer(int aLfn) throws Exception {
        // 100 tries of 100 ms; next[0] is the lfn as text.
        for (int i = 0; i < 100; i++) {
            for (String[] next : transfers) {
                if (next[0].equals(Integer.toString(aLfn))) {
                    return next;
                }
            }
            Thread.sleep(100);
        }
        fail("job " + aLfn + " not handed to the spooler");
        return null;
    }

    /** waits up to 10 s until the jobquery answer for aLfn starts with aCodes */
    static String awaitJobquery(int aLfn, String aCodes) throws Exception {
        String answer = null;
        for (int i = 0; i < 100; i++) {
            answer = client(XOMSClientCommand.JOBQUERY, "xomtest:" + aLfn);
            // An answer starts with the version "2.00", then the codes.
            if (answer.startsWith("2.00 " + aCodes)) {
                return answer;
            }
            Thread.sleep(100);
        }
        fail("jobquery of " + aLfn + " stays at [" + answer + "], expected codes " + aCodes);
        return null;
    }

    /** waits up to 10 s for the aIndex-th call of aFunction to the SAP stand-in */
    static JCoFunction awaitCall(String aFunction, int aIndex) throws Exception {
        for (int i = 0; i < 100; i++) {
            int n = 0;
            for (JCoFunction next : JCoDestinationManager.getCalls()) {
                // n counts only the calls of aFunction, so aIndex 0 is the first of them recorded.
                if (next.getName().equals(aFunction) && n++ == aIndex) {
                    return next;
                }
            }
            Thread.sleep(100);
        }
        fail(aFunction + " not called");
        return null;
    }

    /** SAP starts the server (client command start), which logs on and gets the reply group XABCPRINT; returns the answer */
    static String startBySap() throws Exception {
        String answer = client(XOMSClientCommand.START, "SAPHOST_ABC_00", "M_100");
        awaitCall("SXMI_XOM_RMGS_QUERY", 0);
        // Waits until XABCPRINT is known, since a submit to it follows; after 10 s it returns
        // anyway.
        for (int i = 0; i < 100 && XOMSCom.getRMGDAO().getLomsIndex("XABCPRINT") < 0; i++) {
            Thread.sleep(100);
        }
        return answer;
    }

    /** waits up to 10 s for a job event with a text starting with aText for aSpoolId in a callback of group aRmg to SAP; returns its codes and text */
    static String awaitJobEvent(String aRmg, String aSpoolId, String aText) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (JCoFunction next : JCoDestinationManager.getCalls()) {
                if (next.getName().equals("SXMI_XOM_JOBS_CALLBACK") && aRmg.equals(next.getImportParameterList().getString("RMG_ID"))) {
                    JCoTable events = next.getTableParameterList().getTable("JOB_EVENTS");
                    for (int row = 0; row < events.getNumRows(); row++) {
                        events.setRow(row);
                        // The first matching row is taken.
                        if (aSpoolId.equals(events.getString("SPOOLID")) && events.getString("MSGTEXT").startsWith(aText)) {
                            return events.getString("JOBSTATE") + " " + events.getString("CLASSCODE") + " " + events.getString("AREACODE") + " "
                                + events.getString("RESULTCODE") + " " + events.getString("MSGTEXT");
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("no job event [" + aText + "] of " + aSpoolId + " reached SAP");
        return null;
    }

    /**
     * In a JVM of its own (RunningServer.startMain): the server as spoolerstart starts it on the
     * config dir the test prepared, its XOM server started behind the licence check as Spooler
     * starts it with a product key. SAP starts it; a job submitted for the file printer lp5 is
     * printed by the spooler, one for the paused printer lp6 is deleted in the spooler. Writes
     * what -jobquery (XOMSClientStarter) answers for the printed job and the job events SAP got
     * ("JOBQUERY", "PRINTED", "DELETED" lines), or what failed.
     * <p/>
     * args: config dir, result file, SAP stand-in file, command port
     */
    public static void main(String[] args) throws Exception {
        // Set before spoolerstart runs, so the SAP calls of this JVM read the file the test wrote.
        System.setProperty("sap.standin.file", args[2]);
        // spoolerstart is in the unnamed package, which a class in a named package cannot import,
        // so it is called by reflection.
        Class.forName("spoolerstart").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "-doNotCheckJavaVersion", "-configdir=" + args[0] });
        Spooler spooler = (Spooler) Spooler.getSpoolerInstance();
        // The parent of the result file is the home; the file printers write there.
        dir = new File(args[1]).getParentFile();
        port = Integer.parseInt(args[3]);
        try (PrintWriter out = new PrintWriter(args[1], "UTF-8")) {
            try {
                PrinterManager printers = spooler.getPrinterManager();
                printers.createPrinter(filePrinter("lp5"));
                // lp6 is paused, so its job stays in the spooler until it is removed below.
                printers.setPaused(printers.createPrinter(filePrinter("lp6")), true);
                sapCom = spooler.getSAPServer();
                sapCom.setAddress(InetAddress.getLoopbackAddress());
                sapCom.startOMS();
                startBySap();

                int printed = submitTo("SAPHOST_ABC_00", "4720", "XABCPRINT", "lp5", "printed by the spooler");
                // State 4 once the spooler has printed the job.
                awaitJobquery(printed, "4 ");
                out.println("JOBQUERY " + clientStarter("-timeout=5000", "-targets127.0.0.1", "-port" + port, "-jobquery", "xomtest:" + printed).trim());
                out.println("PRINTED " + awaitJobEvent("XABCPRINT", "4720", "Print successful"));

                int deleted = submitTo("SAPHOST_ABC_00", "4721", "XABCPRINT", "lp6", "deleted in the spooler");
                awaitJobquery(deleted, "2 2 1 2 0 0 0 Printer\\ lp6\\ is\\ on\\ hold");
                // Removing the job in the spooler is what has the server report it to SAP as
                // deleted.
                spooler.getJobHandler().removeJob(spooler.getJobHandler().getJobLocator(new SAPInterfaceJobID(deleted)));
                out.println("DELETED " + awaitJobEvent("XABCPRINT", "4721", "wurde auf"));
            } catch (Throwable t) {
                t.printStackTrace(out);
            }
        }
        // Ends this JVM even while the server's threads still run; the test waits for this end.
        System.exit(0);
    }

    private static PrinterDescriptor filePrinter(String aName) {
        FilePrinterDriverDescriptor driver = new FilePrinterDriverDescriptor();
        driver.setOutputFileName(new File(dir, aName + ".prn").getAbsolutePath());
        PrinterDescriptor printer = new PrinterDescriptor();
        printer.setName(aName);
        printer.setDriverDescriptor(driver);
        return printer;
    }

    /** runs XOMSClientStarter with the command line aArgs; returns what it printed */
    static String clientStarter(String... aArgs) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            XOMSClientStarter.main(aArgs);
        } finally {
            System.setOut(out);
        }
        return printed.toString("ISO-8859-1");
    }

    /** runs LegacyXOMSClient with aArgs in a JVM of its own (it ends with System.exit); returns what it printed */
    static String legacyClient(String... aArgs) throws Exception {
        // The legacy client's own options come first: timeout, host and port, each after a "-".
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), LegacyXOMSClient.class.getName(), "-timeout=5000", "-127.0.0.1", "-" + port));
        command.addAll(Arrays.asList(aArgs));
        // Error output is merged into the printed output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read to the end before waitFor, so a full pipe cannot hold the process.
        byte[] printed = readAll(process.getInputStream());
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        return new String(printed, "ISO-8859-1");
    }

    private static byte[] readAll(InputStream aIn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read gives -1 once the process has closed its output.
        while ((n = aIn.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
