/*
 * Finds the rotated log files in the log directory and copies each one into a new zip named after
 * the current time. Only after the zip stream is closed does it delete the files it packed. The
 * default constructor uses Config.LogDir, or "../log" when that is null or empty.
 */
package de.welreren.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import com.lh.spooler.Config;

/**
 * Packt die abgelegten (rotierten) Log-Dateien des Log-Verzeichnisses in ein Zip
 * "spooler-logs-&lt;Zeitstempel&gt;.zip" und loescht die gepackten Dateien. Die aktuell
 * geschriebenen Log-Dateien (ohne Rotations-Endung) bleiben stehen.
 */
public class LogsArchiver {

    private static final Logger log = Logger.getLogger(LogsArchiver.class);

    /** rotierte log4j-Dateien: "x.log.1", "x.log.2026-12-12", "monitor.csv.3" ... */
    private static final Pattern ROTATED = Pattern.compile(".+\\.[A-Za-z]+\\.(\\d+|\\d{4}-\\d{2}-\\d{2}(-\\d{2})?(-\\d{2})?)");

    private final File logDir;

    public LogsArchiver() {
        this(new File(Config.LogDir != null && Config.LogDir.length() > 0 ? Config.LogDir : ".." + File.separator + "log"));
    }

    public LogsArchiver(File aLogDir) {
        this.logDir = aLogDir;
    }

    /**
     * @return das erzeugte Zip oder null, wenn nichts zu packen war
     */
    public File zipLogs() throws IOException {
        // listFiles gives null when the directory is missing or cannot be read; like an empty
        // result, that ends in null below.
        File[] files = logDir.listFiles(new FilenameFilter() {
            public boolean accept(File aDir, String aName) {
                // The whole name must match: "spooler.log.12" is taken, but the live "spooler.log"
                // is not.
                return ROTATED.matcher(aName).matches() && !aName.toLowerCase().endsWith(".zip");
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        List<File> packed = new ArrayList<File>();
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String stamp = dtf.format(new Date());
        File zipFile = new File(logDir, "spooler-logs-" + stamp + ".zip");
        // The stamp only has one-second resolution, so a second run within the same second finds
        // the name taken and tries _1, then _2, until a name is free.
        for (int i = 1; zipFile.exists(); i++) {
            zipFile = new File(logDir, "spooler-logs-" + stamp + "_" + i + ".zip");
        }
        byte[] buf = new byte[8192];
        // If copying throws, the finally block still closes the zip, but the delete loop is never
        // reached, so no log file is removed.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // A directory whose name matches is neither packed nor deleted.
                if (!file.isFile()) {
                    continue;
                }
                InputStream in = new FileInputStream(file);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
                // A file is recorded only after its entry is completely written, so only fully
                // packed files are deleted.
                packed.add(file);
            }
        } finally {
            out.close();
        }
        // erst loeschen, wenn das Zip vollstaendig geschrieben ist
        for (File file : packed) {
            if (!file.delete()) {
                log.warn("can't delete archived log file: " + file.getAbsolutePath());
            }
        }
        log.info(packed.size() + " log file(s) archived to " + zipFile.getAbsolutePath());
        return zipFile;
    }
}
