/*
 * Sends the files of a log folder as a zip download. The folder and the comma-separated include
 * and exclude wildcard patterns come from configuration, and only regular files directly in the
 * folder are taken. Patterns are turned into regular expressions that must match the whole file
 * name. All errors during collection or streaming go to processException.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet delivers the files of the log folder as zip archive
 *
 */
public class GetServerDebugData extends AbstractHttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isResourceRequiresSignature() {
        return true;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    private List<File> getFilesToArchive(String aFolderName, String aIncludes, String aExcludes) throws Exception {
        File folder = new File(aFolderName);
        // A missing folder and a path that is not a directory are reported as separate server
        // errors.
        if (!folder.exists()) {
            throw new InternalServerErrorException("folder '" + aFolderName + " with files to archive can't be found");
        }
        if (!folder.isDirectory()) {
            throw new InternalServerErrorException("'" + aFolderName + " should be a folder");
        }
        // filter files in folder based on provided matches
        final List<String> includes = splitPatterns(aIncludes);
        final List<String> excludes = splitPatterns(aExcludes);
        // Only direct children are listed; subfolders are neither added nor entered.
        File[] files = folder.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File aDir, String aName) {
                // A regular file is kept if it matches any include pattern and no exclude
                // pattern. An empty include list matches nothing.
                return new File(aDir, aName).isFile() && matchesAny(aName, includes) && !matchesAny(aName, excludes);
            }
        });
        return Arrays.asList(files);
    }

    private boolean matchesAny(String aStr, List<String> aPatterns) {
        // String.matches needs the whole name to match, so ".*\.log" accepts "a.log" but not
        // "a.log.1".
        return aPatterns.stream().anyMatch(p -> aStr.matches(p));
    }

    private List<String> splitPatterns(String aPatternsStr) {
        // convert comma separated wildcard patterns to regular expressions
        return Arrays.asList(aPatternsStr == null ? new String[] {} : aPatternsStr.split(",")).stream()
                .map(s -> s.trim().replace(".", "\\.").replace("*", ".*").replace("?", "."))
                .collect(Collectors.toList());
    }

    private void deliver(HttpServletResponse aResponse) throws ServletException, Exception {
        // The defaults are the spooler's logs directory, include "*" for every file and no
        // excludes, since null gives an empty exclude list.
        List<File> files = getFilesToArchive(
                Config.getProperty("spooler.debug-data.log-dir",
                                   Spooler.getSpoolerInstance().getConfig().getLogsDirectory().toString()),
                Config.getProperty("spooler.debug-data.log-dir.includes", "*"),
                Config.getProperty("spooler.debug-data.log-dir.excludes", null));

        // The archive name holds the current time in ZIP_FILENAME_DATE_FORMAT, e.g.
        // "oms-spooler-<time>.zip".
        addZipHeaders(aResponse, "oms-spooler-" + ZIP_FILENAME_DATE_FORMAT.format(new Date()) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(aResponse.getOutputStream())) {
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    // Each entry has only the bare file name; the names are unique, since all the
                    // files come from one folder.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    byte[] buf = new byte[4096];
                    for (int count = 0; (count = in.read(buf)) >= 0;) {
                        out.write(buf, 0, count);
                        // Flushing after each chunk pushes data to the client as it is read
                        // instead of collecting a large buffer.
                        out.flush();
                    }
                    // Each entry is closed before its input stream, and closing the zip stream at
                    // the end finishes the archive.
                    out.closeEntry();
                }
            }
        }
    }

    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        try {
            deliver(aResponse);
        } catch (Exception e) {
            processException(e, aResponse, "GET");
        }
    }
}
