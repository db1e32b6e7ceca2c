package de.welreren.spooler.monitor;

import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * The running server writes its monitor values every minute, the first round at start: the CSV
 * line (monitor.csv) and the monitor line of the log (monitor.log), both in its log directory.
 */
public class MonitorFilesOfTheRunningServerTest {

    private static List<String> waitForLines(Path aFile) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Files.exists(aFile)) {
                List<String> lines = Files.readAllLines(aFile, StandardCharsets.UTF_8);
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
}
