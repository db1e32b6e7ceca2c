/*
 * Starts the server in this JVM through spoolerstart's main, then hands one job in through each
 * input and records the jobs it sees. The inputs are the local-file producer, the FTP producer
 * against an embedded FTP server, the HTTP pull producer, one directory-scan run, the LPD listener
 * fed by a small RFC 1179 client, and a STOMP message to the broker. A job-state listener,
 * registered before any job is handed in, collects one line per distinct job. The lines are
 * written to the output file after any stack trace, and InputsInRunningServerTest searches that
 * file.
 */
package de.welreren.spooler.input;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.dirscan.DirScanDaemonTask;
import com.lh.spooler.input.dirscan.DirScanSessionService;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.welreren.spooler.FtpTestServer;
import de.welreren.spooler.input.lpd.LPDStarter;
import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;
import de.welreren.spooler.service.input.ftp.FTPSpoolJobProducerFactory;
import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.producer.JobProducer;
import de.welreren.spooler.ws.input.producer.JobProducerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.ftpserver.FtpServer;
import org.fusesource.stomp.jms.StompJmsConnectionFactory;
import org.fusesource.stomp.jms.StompJmsDestination;

/**
 * Started by InputsInRunningServerTest in a JVM of its own (working directory run/bin of a temp
 * dir): starts the server as spoolerstart does, hands a job in through each input and writes the
 * jobs it sees as "JOB showname client driver jobprinter" lines.
 * <p/>
 * args: config-dir, output file, JMS port (the broker's, from spooler.properties). LPD and the
 * directory scan are behind the licence check: they are created here directly, the LPD the way the
 * Spooler sets it up.
 */
public class InputsRun {

    public static void main(String[] args) throws Exception {
        // spoolerstart is in the default package, so it is reached by reflection; the array is
        // cast to Object so that invoke takes it as the one String[] argument of main instead of
        // spreading it as the argument list.
        Class.forName("spoolerstart").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "-doNotCheckJavaVersion", "-configdir=" + args[0] });
        Spooler spooler = (Spooler) Spooler.getSpoolerInstance();
        // Synchronized because the listener adds from server threads while the main thread polls
        // with has(); iterating still needs the list's own lock, as taken further down.
        final List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
        spooler.getJobHandler().addSpoolJobEventListener(new SpoolJobEventListenerInt() {
            // Called on every state change, so one job passes here several times; the contains
            // check keeps one line per distinct text, and a variable that is not set appears as
            // the word null, as in the expected line "JOB dirscan-job null null dirscan-job".
            public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
                String line = "JOB " + aJob.getVar("SHOWNAME") + " " + aJob.getVar("OMS:INPUT-CLIENT") + " "
                        + aJob.getVar("OMS:INPUT-DRIVER") + " " + aJob.getVar("JOBPRINTER");
                if (!jobs.contains(line)) {
                    jobs.add(line);
                }
            }
        });
        // The file is opened before any input is tried, so a failure still leaves a file (stack
        // trace plus the jobs seen so far) for the parent test's assertion message.
        try (PrintWriter out = new PrintWriter(args[1], "UTF-8")) {
            try {
                handInJobs(spooler, Integer.parseInt(args[2]), jobs);
            } catch (Throwable t) {
                t.printStackTrace(out);
            }
            synchronized (jobs) {
                for (String job : jobs) {
                    out.println(job);
                }
            }
        }
        // Ends the JVM whatever threads the started server left running, so the parent's waitFor
        // returns.
        System.exit(0);
    }

    /**
     * Inputs run in sequence; the FTP part needs ftpPort, which startFtpServer sets, and the final
     * wait covers only the LPD and JMS jobs.
     */
    private static void handInJobs(Spooler aSpooler, int aJmsPort, List<String> aJobs) throws Exception {
        // local file
        SpoolJobProducer producer = aSpooler.getLocalFileSpoolJobProducerFactory().createProducer();
        try (OutputStream out = producer.open("data")) {
            out.write("local file".getBytes("ISO-8859-1"));
        }
        // Commits under the same name the data was opened with; the map only sets SHOWNAME, which
        // the listener prints first.
        producer.commit("data", vars("local-file-job"));

        // FTP: an FTP server whose root is the remote work dir of the spooler
        FtpServer ftpServer = startFtpServer(new File("data/input").getAbsoluteFile());
        try {
            FTPSpoolJobProducerFactory ftpFactory = new FTPSpoolJobProducerFactory();
            // The producer commits through the server's own remote session service bean, so the
            // job lands in the running server.
            ftpFactory.setService((SpoolJobProducerSessionService) aSpooler.getApplicationContext()
                    .getBean("jobProducerSessionServiceRemote"));
            ftpFactory.setHost("127.0.0.1");
            // Valid only because startFtpServer stored the port in the static field just before.
            ftpFactory.setPort(ftpPort);
            ftpFactory.setUserName("oms");
            ftpFactory.setPassword("secret");
            SpoolJobProducer ftp = ftpFactory.createProducer();
            try (OutputStream out = ftp.open("ftp.dat")) {
                out.write("ftp".getBytes("ISO-8859-1"));
            }
            ftp.commit("ftp.dat", vars("ftp-job"));
        } finally {
            ftpServer.stop();
        }

        // pull
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/doc.txt", new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                byte[] body = "pulled".getBytes("ISO-8859-1");
                // The announced length is the exact body length, so no chunked encoding is used.
                aExchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = aExchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
        try {
            JobProducer pull = ((JobProducerFactory) aSpooler.getApplicationContext().getBean("inputJobProducerFactory"))
                    .getProducer(new HashMap<String, String>());
            pull.addJobData(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/doc.txt"), "doc.txt");
            TransactionStatus status = pull.getStatus();
            // Polled every 50 ms while the fetch is NEW or RUNNING; any other status ends the loop
            // and the commit follows.
            while (status == TransactionStatus.NEW || status == TransactionStatus.RUNNING) {
                Thread.sleep(50);
                status = pull.getStatus();
            }
            pull.commit("doc.txt", vars("pull-job"));
        } finally {
            http.stop(0);
        }

        // directory scan
        File scanDir = Files.createTempDirectory("scan").toFile();
        File dropped = new File(scanDir, "dirscan-job.txt");
        Files.write(dropped.toPath(), "dropped".getBytes("ISO-8859-1"));
        DirScanSessionService sessionService = new DirScanSessionService();
        DirScanDaemonTask task = new DirScanDaemonTask();
        task.setSessionService(sessionService);
        task.setSession(sessionService.createSession(dropped));
        task.setScanFile(dropped);
        // run() is called directly, on this thread, for the one file set above, so the scan is
        // done when it returns.
        task.run();

        // LPD, set up as the Spooler does it
        int lpdPort;
        // A free port is found by binding port 0 and closing the socket again before the LPD binds
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            lpdPort = s.getLocalPort();
        }
        LPDStarter lpd = new LPDStarter();
        // The parent context is where the LPD finds the server's beans, such as the remote session
        // service.
        lpd.setParentContext(aSpooler.getApplicationContext());
        lpd.setRemoteHost("127.0.0.1");
        lpd.setLpdPort(lpdPort);
        lpd.setTimeout(5000);
        lpd.setKeepOrder(false);
        lpd.setRemoteWorkDir("data/input");
        lpd.setMaxThreads(4);
        lpd.start();
        try {
            // Sends the job to queue lpd-queue, the name the wait below looks for.
            lpr(lpdPort, "lpd-queue", "lpd data".getBytes("ISO-8859-1"));

            // JMS
            StompJmsConnectionFactory jms = new StompJmsConnectionFactory();
            jms.setBrokerURI("tcp://127.0.0.1:" + aJmsPort);
            // Sent through the STOMP JMS client to the embedded broker on the port from the
            // arguments; the showname property gives the job the name jms-job.
            Connection connection = jms.createConnection("admin", "password");
            try {
                connection.start();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                BytesMessage message = session.createBytesMessage();
                message.writeBytes("from the queue".getBytes("ISO-8859-1"));
                message.setStringProperty("showname", "jms-job");
                session.createProducer(new StompJmsDestination("/queue/create-job")).send(message);
            } finally {
                connection.close();
            }

            // the workers poll the queue every few seconds
            long end = System.currentTimeMillis() + 60000;
            // Stops as soon as both lines are seen or after 60 s; a timeout raises nothing here,
            // the parent test's assertions report what is missing.
            while (System.currentTimeMillis() < end && (!has(aJobs, "jms-job") || !has(aJobs, "lpd-queue"))) {
                Thread.sleep(200);
            }
        } finally {
            // Stopped only after the wait, or when sending fails.
            lpd.stop();
        }
    }

    private static boolean has(List<String> aJobs, String aName) {
        synchronized (aJobs) {
            for (String job : aJobs) {
                // The trailing space makes the match exact on the name: "jms-job" does not match a
                // line for "jms-job2".
                if (job.startsWith("JOB " + aName + " ")) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Map<String, String> vars(String aShowName) {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("SHOWNAME", aShowName);
        return vars;
    }

    /**
     * Shared between startFtpServer, which sets it, and handInJobs, which reads it.
     */
    private static int ftpPort;

    private static FtpServer startFtpServer(File aRoot) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            ftpPort = s.getLocalPort();
        }
        return FtpTestServer.start(ftpPort, "oms", "secret", aRoot);
    }

    /** sends one job after RFC 1179 */
    private static void lpr(int aPort, String aQueue, byte[] aData) throws Exception {
        Socket s = null;
        // the LPD binds its port in its own thread
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", aPort);
            } catch (IOException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // RFC 1179 command 02, receive a printer job, for the named queue; the LPD answers
            // with one zero byte.
            out.write(("\002" + aQueue + "\n").getBytes("ISO-8859-1"));
            out.flush();
            expectAck(in);
            // Control lines per RFC 1179: H host, P user, J job name, l the data file to print,
            // which names the data file sent next.
            byte[] control = "Hlocalhost\nPoms\nJlpd-job\nldfA001localhost\n".getBytes("ISO-8859-1");
            sendFile(out, in, 2, "cfA001localhost", control);
            sendFile(out, in, 3, "dfA001localhost", aData);
        }
    }

    private static void sendFile(OutputStream aOut, InputStream aIn, int aCode, String aName, byte[] aContent) throws Exception {
        aOut.write(aCode);
        // Subcommand byte, then "count name" and LF, e.g. "8 dfA001localhost" for the eight bytes
        // of lpd data.
        aOut.write((aContent.length + " " + aName + "\n").getBytes("ISO-8859-1"));
        aOut.flush();
        expectAck(aIn);
        aOut.write(aContent);
        // The zero byte ends the file's content per RFC 1179 and is answered with a second
        // acknowledgement.
        aOut.write(0);
        aOut.flush();
        expectAck(aIn);
    }

    private static void expectAck(InputStream aIn) throws IOException {
        // read() gives -1 when the LPD has closed the connection, which also fails here.
        int ack = aIn.read();
        if (ack != 0) {
            throw new IOException("lpd refused: " + ack);
        }
    }
}
