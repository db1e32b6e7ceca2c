/*
 * Checks that LogsArchiver.zipLogs packs the rotated files of a log folder into a new zip whose
 * name starts with "spooler-logs-" and removes them from the folder. Live logs, other files and
 * existing zips stay where they are. The second test shows that a folder with nothing rotated
 * gives null and no new file.
 */
package de.welreren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * At each start the spooler packs the rotated log files into spooler-logs-&lt;time&gt;.zip.
 */
public class LogsArchiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packsRotatedLogsAndKeepsLiveOnes() throws Exception {
        File logDir = folder.getRoot();
        // Rotated files end in a number or a date ("spooler.log.1", "program.log.2026-12-11") and
        // are expected in the zip. "spooler.log" and "monitor.csv" are live, and "spooler.ans" and
        // "old.zip" are neither, so those four must stay.
        for (String name : new String[] {"spooler.log", "spooler.log.1", "spooler.log.2", "monitor.csv", "monitor.csv.1",
                "program.log.2026-12-11", "spooler.ans", "old.zip"}) {
            Files.write(new File(logDir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }

        File zip = new LogsArchiver(logDir).zipLogs();

        List<String> packed = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            packed.add(entry.getName());
        }
        in.close();
        // Entries are sorted before comparing, so the test does not depend on the order they were
        // written in.
        Collections.sort(packed);
        assertEquals(Arrays.asList("monitor.csv.1", "program.log.2026-12-11", "spooler.log.1", "spooler.log.2"), packed);
        assertTrue(zip.getName().startsWith("spooler-logs-"));
        String[] left = logDir.list();
        Arrays.sort(left);
        // The new zip is written into the log folder itself, so the folder listing includes it.
        String[] expected = {"monitor.csv", "old.zip", "spooler.ans", "spooler.log", zip.getName()};
        Arrays.sort(expected);
        assertArrayEquals(expected, left);
    }

    @Test
    public void nothingToPackWritesNoZip() throws Exception {
        Files.write(new File(folder.getRoot(), "spooler.log").toPath(), new byte[] {1});

        assertNull(new LogsArchiver(folder.getRoot()).zipLogs());
        // The live log must keep its one byte, not be emptied.
        assertFalse(new File(folder.getRoot(), "spooler.log").length() == 0);
        // Only spooler.log is left, so no zip was created.
        assertEquals(1, folder.getRoot().list().length);
    }
}
