package com.lh.spooler.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.migration.version_3_4.ExportOMS2OMS;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * From the program's start (spoolerstart, in a JVM of its own with a temp working directory): the
 * file printer of an old config.xml and an exported OMS2OMS store are migrated; a job uploaded by
 * HTTP is stored, recognised, worked by its task's program, its output printed by the file
 * printer, found by the search on an indexed variable, and still there after a restart; deleted,
 * its variables are exported first and it leaves the store, its directory and the index.
 */
public class JobWorkflowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Chosen once and reused, so the restarted server listens on the same port as the first one.
     */
    private int httpPort;

    @Test(timeout = 240000)
    public void jobIsPrintedFoundAndKeptAcrossRestart() throws Exception {
        File root = tmp.getRoot();
        File bin = new File(root, "run/bin");
        bin.mkdirs();
        File out = new File(root, "run/out.prn");
        File exported = new File(root, "run/exported.xml");
        File config = prepareConfig(new File(root, "config"), out, exported);
        File classes = prepareProperties(new File(root, "classes"), false);

        // an OMS2OMS store of an older installation, exported, for the start's migration
        File oldStore = new File(root, "old-oms2oms");
        PrevaylerOMS2OMSDAO dao = new PrevaylerOMS2OMSDAO(oldStore.getAbsolutePath());
        dao.start();
        OMS2OMSMessage message = new OMS2OMSMessage(dao.nextLocator(), "pending message");
        message.setDestinationDescriptor(new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100"));
        dao.addOutgoingMessage(message);
        dao.stop();
        new ExportOMS2OMS().doExport(oldStore, new File(bin, "oms2oms_3_4.dat"));

        Map<String, String> first = run(classes, bin, config, "first", out);
        String job = first.get("job");
        // For job "[12:13]", id is "12", the info-job is "[12:12]" and the child is "[12:14]".
        String id = job.substring(1, job.indexOf(':'));
        String infoJob = "[" + id + ":" + id + "]";
        // the ids come one after the other: info-job, job, then the job's child
        String child = "[" + id + ":" + (Long.parseLong(id) + 2) + "]";
        // the file printer of config.xml was migrated into the printers store at the start
        assertEquals("[FILEPRN:" + out.getAbsolutePath() + "]", first.get("printers"));
        assertTrue(new File(config, "config.xml.migrated").exists());
        assertEquals("TEXT", first.get("datatype"));
        // the standard task runs the program (cp) on the job; its output file becomes a child job
        // that the task PRINT sends to the file printer
        assertEquals("CONVERT", first.get("task"));
        String states = first.get("states");
        for (String state : new String[] { job + ":PROCESSING", job + ":PRINTED", child + ":PRINTING", child + ":PRINTED" }) {
            assertTrue(states, states.contains(state));
        }
        // Order is checked by position in the recorded list: PROCESSING before PRINTED for the
        // job, PRINTING before PRINTED for the child.
        assertTrue(states, states.indexOf(job + ":PROCESSING") < states.indexOf(job + ":PRINTED"));
        assertTrue(states, states.indexOf(child + ":PRINTING") < states.indexOf(child + ":PRINTED"));
        assertEquals("hello world\nline 2\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
        // A single top-level info-job, printed, holding one child.
        assertEquals("[" + infoJob + ":PRINTED:1]", first.get("jobs"));
        // the task item set CUSTOMER from the upload's form field: info-job, job and child carry it
        String found = "[" + infoJob + ", " + job + ", " + child + "]";
        assertEquals(found, first.get("search"));
        assertEquals("[]", first.get("search-other"));

        // the OMS2OMS data was migrated into the store the server keeps it in
        assertTrue(new File(bin, "oms2oms_3_4.dat.migrated").exists());
        // The migration target is bin/data/oms2oms, not a store next to run/bin.
        assertFalse(new File(root, "run/oms2oms").exists());
        dao = new PrevaylerOMS2OMSDAO(new File(bin, "data/oms2oms").getAbsolutePath());
        dao.start();
        // The store is read only after the server process has ended.
        assertEquals("pending message", dao.nextOutgoingMessage().getObject());
        dao.stop();

        // restarted with the job-handler's cache and monitoring decorators
        Map<String, String> again = run(prepareProperties(new File(root, "classes-decorated"), true), bin, config, "again", out);
        assertEquals(first.get("printers"), again.get("printers"));
        assertEquals("[" + infoJob + ":PRINTED:1]", again.get("jobs"));
        assertEquals(found, again.get("search"));
        assertEquals("[]", again.get("deleted-jobs"));
        assertEquals("[]", again.get("deleted-search"));
        assertEquals("gone", again.get("deleted-home"));
        String export = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(export, export.startsWith("<job>"));
        assertTrue(export, export.contains("<string>CUSTOMER</string>\n      <string>acme</string>"));
    }

    private File prepareConfig(File aConfig, File aOut, File aExported) throws Exception {
        // the plain configuration of the project, with a file printer in config.xml (as before
        // version 3.4) and the tasks of tasks.xml: CONVERT runs the program COPY, whose output
        // goes on to PRINT and the file printer
        Path base = Paths.get("config");
        try (Stream<Path> files = Files.walk(base)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // a printers store left there by a run is not part of the configuration
                if (p.startsWith(base.resolve("printers"))) continue;
                Path target = aConfig.toPath().resolve(base.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String name : new String[] { "tasks.xml", "spooler.index" }) {
            // These files come from the resources next to this class and replace the project's
            // copies.
            try (InputStream in = getClass().getResourceAsStream(name)) {
                Files.copy(in, new File(aConfig, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // the program run before a job is deleted keeps its exported variables
        Path tasksXml = new File(aConfig, "tasks.xml").toPath();
        String tasks = new String(Files.readAllBytes(tasksXml), StandardCharsets.UTF_8);
        // The EXPORT_FILE placeholder in tasks.xml becomes the path that the test reads the export
        // from.
        Files.write(tasksXml, tasks.replace("EXPORT_FILE", aExported.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        Path configXml = new File(aConfig, "config.xml").toPath();
        String xml = new String(Files.readAllBytes(configXml), StandardCharsets.UTF_8);
        // Fails fast if the project's config.xml has no empty printers element to replace.
        assertTrue(xml.contains("<printers/>"));
        xml = xml.replace("<printers/>", "<printers><printer Name=\"FILEPRN\" Typ=\"1\"><Resource>"
                + aOut.getAbsolutePath() + "</Resource></printer></printers>");
        Files.write(configXml, xml.getBytes(StandardCharsets.UTF_8));
        return aConfig;
    }

    private File prepareProperties(File aClasses, boolean aDecorated) throws Exception {
        // spooler.properties ahead of the project's: a free HTTP port, no client port 7033, no
        // broker, the search index on, a job's variables exported before it is deleted
        aClasses.mkdirs();
        Properties p = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("spooler.properties")) {
            // Without a spooler.properties on the class path, the properties start empty.
            if (in != null) p.load(in);
        }
        if (httpPort == 0) {
            // Port 0 lets the OS choose a free port; the socket is closed again before the server
            // uses it.
            try (ServerSocket s = new ServerSocket(0)) {
                httpPort = s.getLocalPort();
            }
        }
        p.setProperty("spooler.http-service.port", String.valueOf(httpPort));
        // the test's upload carries no signature
        p.setProperty("spooler.http-service.accept-unsigned-request", "true");
        p.setProperty("spooler.java-client.enabled", "false");
        p.setProperty("spooler.apollo.enabled", "false");
        p.setProperty("spooler.index.enabled", "true");
        p.setProperty("spooler.job-handler.export-variables-before-delete", "max");
        p.setProperty("spooler.job-handler.execute-process-before-delete", "KEEP");
        p.setProperty("spooler.job-handler.cache", aDecorated ? "on" : "off");
        p.setProperty("spooler.job-handler.monitoring", aDecorated ? "on" : "off");
        try (java.io.OutputStream o = Files.newOutputStream(new File(aClasses, "spooler.properties").toPath())) {
            p.store(o, null);
        }
        return aClasses;
    }

    private Map<String, String> run(File aClasses, File aWorkDir, File aConfig, String aStep, File aOut) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // aClasses comes first on the class path, so its spooler.properties is found ahead of the
        // project's.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp",
                aClasses.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
                JobWorkflowRun.class.getName(), aConfig.getAbsolutePath() + File.separator, aStep,
                aOut.getAbsolutePath(), String.valueOf(httpPort));
        pb.directory(aWorkDir);
        pb.redirectErrorStream(true);
        File log = new File(aWorkDir, aStep + ".log");
        pb.redirectOutput(log);
        Process process = pb.start();
        // Each run gets 100 s before the process is killed.
        if (!process.waitFor(100, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("server run '" + aStep + "' did not end, see " + log);
        }
        Map<String, String> result = new HashMap<String, String>();
        // ISO-8859-1 decodes any byte. indexOf is used because other output can come before
        // "RESULT " on the same line. The key ends at the first '=', so "RESULT jobs=[a=b]" gives
        // key "jobs" and value "[a=b]". A repeated key keeps its last value.
        for (String line : Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1)) {
            int idx = line.indexOf("RESULT ");
            if (idx >= 0) {
                String kv = line.substring(idx + 7);
                result.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        // Both steps print "jobs", so if it is missing the run failed before listing.
        assertTrue("no results of run '" + aStep + "': " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1),
                result.containsKey("jobs"));
        return result;
    }
}
