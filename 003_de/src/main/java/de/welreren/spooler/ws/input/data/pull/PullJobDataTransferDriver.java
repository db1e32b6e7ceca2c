/*
 * Copies one job-data item from its URL into a file of the same name inside the session's home
 * directory, in 64 KB chunks. doTransfer looks up and localizes the home directory through the
 * runtime's home-dir service and checks that the name stays inside it. It then streams the
 * content, closes both streams whatever happens, and raises an error if the interrupted flag cut
 * the copy short.
 */
package de.welreren.spooler.ws.input.data.pull;

import de.welreren.spooler.ws.input.InputSessionHomeDir;
import de.welreren.spooler.ws.input.data.AbstractJobDataTransferDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * implementation of a pull transfer driver - this is a simple driver working on
 * URL connections
 */
public class PullJobDataTransferDriver extends AbstractJobDataTransferDriver {
    
    private static Log log = LogFactory.getLog("spooler.ws.input.data-pull-driver");
    
    private static final int K_64 = 64 * 1024;

    protected Log log() {
        return log;
    }

    protected void doTransfer() throws Exception {
        try {
            InputStream in = null;
            OutputStream out = null;
            try {
                
                InputSessionHomeDir sessionHome = runtime.getSessionHomeDirService().get(sessionID);
                File homeDir = runtime.getSessionHomeDirService().localize(sessionHome);
                // The name is checked before any connection is opened, so a rejected name never
                // fetches the URL.
                File file = resolveInHome(homeDir, data.getName());
                in = new BufferedInputStream(data.getUrl().openConnection().getInputStream());
                // Passing false truncates an existing file of that name, so a repeated transfer
                // replaces the content instead of appending.
                out = new BufferedOutputStream(new FileOutputStream(file, false));
                long size = 0;
                byte[] buf = new byte[K_64];
                int len;
                // The interrupted flag is only checked between chunks, so a stop takes effect
                // after at most one more 64 KB block; read returns -1 at end of stream, which ends
                // the loop.
                while ((len = in.read(buf)) > 0 && !interrupted) {
                    out.write(buf, 0, len);
                    size += (long) len;
                }
                out.flush();
                log.info("transferred [" + size + "] bytes");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Throwable t) {
                    // ignore
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
            // The streams are already closed here, so an interrupted copy leaves a partial file
            // behind while the caller still gets an exception.
            if (interrupted) {
                throw new RuntimeException("transfer interrupted");
            }
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so callers still see its original
            // type.
            log.error("transfer failed " + e.getMessage());
            throw e;
        }
    }

    private static File resolveInHome(File aHome, String aName) throws IOException {
        File file = new File(aHome, aName);
        String basePath = aHome.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." and links, so a name such as "../x" ends up outside the
        // base and is rejected; the appended separator stops a sibling such as "home2" from
        // passing the prefix check for "home".
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid job-data name [" + aName + "]");
        }
        return file;
    }

}
