package de.welreren.spooler.monitor.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor's value writers: points reach an InfluxDB (v2 API and the v1 compatibility API,
 * both on a local stand-in), and the log writers produce the CSV line and the InfluxDB export
 * lines through their loggers.
 */
public class MonitorValuesWritersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pointsReachInfluxDBv2() throws Exception {
        InfluxDBStandIn influx = new InfluxDBStandIn("monitor-token");
        String url = influx.start();
        InfluxDBRemoteValuesWriter writer = InfluxDBRemoteValuesWriter.create(url, "monitor-token", "spooler-org", "monitoring");
        try {
            // add returns the writer, so a round of values is chained and sent by write; each
            // value becomes its own line-protocol point, in the order added.
            writer.add(ValuesWriter.JOBS_COUNTER, 5).add(ValuesWriter.HEAP_MAX, 1024).write();
            List<String> lines = waitForLines(influx, "monitoring", 2);
            // Measurement, an integer field marked by the i suffix, then a timestamp.
            assertTrue(lines.toString(), lines.get(0).matches("jobs_counter value=5i \\d+"));
            assertTrue(lines.toString(), lines.get(1).matches("heap_max value=1024i \\d+"));
        }
        finally {
            writer.close();
            influx.stop();
        }
    }

    @Test
    public void pointsReachInfluxDBv1Database() throws Exception {
        InfluxDBStandIn influx = new InfluxDBStandIn("monitor:secret");
        String url = influx.start();
        InfluxDBRemoteValuesWriter writer = InfluxDBRemoteValuesWriter.createV1(url, "spooler", "monitor", "secret");
        try {
            writer.add(ValuesWriter.ACTIVE_THREADS, 42).write();
            List<String> lines = waitForLines(influx, "spooler/", 1);
            assertTrue(lines.toString(), lines.get(0).matches("active_threads value=42i \\d+"));
        }
        finally {
            writer.close();
            influx.stop();
        }
    }

    @Test
    public void closedWriterSendsNothing() throws Exception {
        InfluxDBStandIn influx = new InfluxDBStandIn("monitor-token");
        String url = influx.start();
        InfluxDBRemoteValuesWriter writer = InfluxDBRemoteValuesWriter.create(url, "monitor-token", "spooler-org", "monitoring");
        try {
            writer.close();
            writer.add(ValuesWriter.JOBS_COUNTER, 1).write();
            // Gives a stray request time to arrive before the count is checked.
            Thread.sleep(300);
            assertEquals(0, influx.getRequests());
        }
        finally {
            influx.stop();
        }
    }

    @Test
    public void csvLineHasAllColumnsInOrderWithMinusOneForMissingValues() throws Exception {
        File csv = tmp.newFile("monitor.csv");
        Logger logger = Logger.getLogger("test.monitor.scrappable");
        // Without additivity the lines go only to this file, not to the root logger's appenders.
        logger.setAdditivity(false);
        FileAppender appender = new FileAppender(new PatternLayout("%m%n"), csv.getAbsolutePath(), false);
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            CSVLogValuesWriter writer = new CSVLogValuesWriter("test.monitor.scrappable");
            writer.add(ValuesWriter.JOB_HANDLER_EVENT_QUEUE, 3)
                  .add(ValuesWriter.LPD_MAX_POOL_SIZE, 20)
                  .add("not_a_column", 99)
                  .write();
            writer.add(ValuesWriter.JOBS_COUNTER, 7).write();
        }
        finally {
            logger.removeAppender(appender);
            appender.close();
        }
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        String[] first = lines.get(0).split(";");
        // The date plus 20 columns: here column 1 is the event queue, column 20 the LPD pool size,
        // and column 2, never set, holds -1.
        assertEquals(21, first.length);
        assertTrue(first[0], first[0].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("3", first[1]);
        assertEquals("-1", first[2]);
        assertEquals("20", first[20]);
        assertTrue(!lines.get(0).contains("99"));
        // the values of a round do not stay for the next one
        String[] second = lines.get(1).split(";");
        assertEquals("-1", second[1]);
        // Column 9 holds the jobs counter.
        assertEquals("7", second[9]);
    }

    @Test
    public void influxExportLogWritesOneLineProtocolLinePerValue() throws Exception {
        File log = tmp.newFile("monitor.export");
        Logger logger = Logger.getLogger("test.monitor.export");
        logger.setAdditivity(false);
        // The layout adds no line break, so the two lines read back must be separated by the
        // writer's own output.
        FileAppender appender = new FileAppender(new PatternLayout("%m"), log.getAbsolutePath(), false);
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            new InfluxDBLogValuesWriter("test.monitor.export").add(ValuesWriter.HEAP_FREE, 10).add(ValuesWriter.HEAP_MAX, 30).write();
        }
        finally {
            logger.removeAppender(appender);
            appender.close();
        }
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // The log export marks values with u, unlike the i of the remote writer.
        assertTrue(lines.get(0), lines.get(0).matches("heap_free value=10u \\d+"));
        assertTrue(lines.get(1), lines.get(1).matches("heap_max value=30u \\d+"));
    }

    private static List<String> waitForLines(InfluxDBStandIn aInflux, String aBucket, int aCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<String> lines = aInflux.getLines(aBucket);
        while (lines.size() < aCount && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            lines = aInflux.getLines(aBucket);
        }
        assertEquals(lines.toString(), aCount, lines.size());
        return lines;
    }
}
