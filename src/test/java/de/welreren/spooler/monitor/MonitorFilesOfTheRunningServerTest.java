package de.welreren.spooler.monitor;

import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The running server writes its monitor values every minute, the first round at start: the CSV
 * line (monitor.csv) and the monitor line of the log (monitor.log), both in its log directory; and
 * it serves the monitoring data at /oms/monitoring-data.
 */
public class MonitorFilesOfTheRunningServerTest {

    private static List<String> waitForLines(Path aFile) throws Exception {
        // 30 s leaves room for the first round, which the server writes at start.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Files.exists(aFile)) {
                List<String> lines = Files.readAllLines(aFile, StandardCharsets.UTF_8);
                // An empty file counts as not yet written, and polling goes on.
                if (!lines.isEmpty()) return lines;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("nothing written to " + aFile);
    }

    @Test
    public void monitorValuesReachTheCsvFileAndTheMonitorLog() throws Exception {
        Path log = RunningServer.get().getHome().resolve("run/log");

        String csv = waitForLines(log.resolve("monitor.csv")).get(0);
        // date and the 20 values of the CSV columns
        assertTrue(csv, csv.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(;-?\\d+){20}"));

        String line = waitForLines(log.resolve("monitor.log")).get(0);
        // the per-minute monitor line: date and 23 values
        assertTrue(line, line.matches(".*\\[spooler\\.monitor\\] \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(;-?\\d+){23}"));
    }

    @Test
    public void monitoringDataHoldsTheSAPInterface() throws Exception {
        RunningServer server = RunningServer.get();
        String data = RunningServer.read((HttpURLConnection) server.url("/monitoring-data", Collections.<String, String>emptyMap()).openConnection());
        // without a product key SAP is off and its pools are empty
        assertTrue(data, data.matches("(?s).*<SAP status=\"off\">\\s*<currentPoolSize(?=[^>]* current=\"0\")(?=[^>]* max=\"\\d+\")(?=[^>]* avgMin=)[^>]*/>"
            + "\\s*<pendingPoolSize(?=[^>]* current=\"0\")(?=[^>]* avgMin=)[^>]*/>\\s*</SAP>.*"));
    }
}
