/*
 * Serves a spool job's data, or one named data file of the job, as a preview capped at a
 * per-request byte limit. serveGetRequest has createPreviewContainer build a PreviewFileContainer
 * from the signed request token, passes it to deliver, and always calls release afterwards so that
 * a temporary trimmed copy is deleted. When the job data is a PDF larger than the limit, an
 * external PDF driver is run to make a smaller copy. Otherwise the original file is streamed and
 * cut off at the limit. Each preview is written to the access log, and subclasses override deliver
 * to change what is sent.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.DataTyp;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;
import de.welreren.user.UserDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Delivers the data of a spool job for preview, limited to the data limit of the client.
 * PDF files exceeding the limit are trimmed by the PDF driver before delivery.
 */
public class GetJobPreview extends AbstractHttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger("spooler.http.get-job-preview");
    /**
     * Gets one line per preview from protocolPreviewAccess; kept apart from the servlet's own log.
     */
    private static final Logger accessLog = Logger.getLogger("spooler.connection.access");

    @Override
    protected boolean isResourceRequiresSignature() {
        return true;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    /**
     * Builds the line as user@client-ip -> spool-job: locator preview-file: absolute path, with
     * the IP taken from the request by ServletUtil.
     */
    private void protocolPreviewAccess(HttpServletRequest aRequest, JobLocator aLocator, File aFile, String aUserName) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(aUserName)
            .append("@")
            .append(ServletUtil.getIPAddress(aRequest))
            .append(" -> spool-job: " + aLocator.toString())
            .append(" preview-file: ")
            .append(aFile.getAbsolutePath());
        accessLog.info(sb.toString());
    }

    /**
     * Reads job, file and user from the token, checks the link's expiry first, resolves the file,
     * logs the access and, for an oversized PDF, tries to trim it. The result is either a trimmed
     * temporary copy that the container owns or the untouched original. A missing or non-numeric
     * id in the token makes Long.parseLong throw NumberFormatException.
     */
    private PreviewFileContainer createPreviewContainer(HttpServletRequest aRequest) throws Exception {
        PreviewFileContainer result = null;

        Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);

        // Runs before any job data or user is looked up.
        checkLinkExpiration(params);

        JobLocator locator = new JobLocator(Long.parseLong((String) params.get("info-job-id")), Long.parseLong((String) params.get("job-id")));
        String fileName = (String) params.get("file");

        // A limit of zero or less means no limit: it becomes Long.MAX_VALUE, so the trim branch
        // cannot fire and deliver streams the whole file.
        long limit = ServletUtil.getJobDataLimit(aRequest);
        limit = limit > 0 ? limit : Long.MAX_VALUE;
        JobDataProviderInt provider = HTTPServiceFactory.getJobDataProvider();
        // With a "file" parameter, that named data file of the job is fetched; otherwise the job's
        // main data is used.
        File file = fileName != null ? provider.getData(locator, fileName) : provider.getJobData(locator);

        Long userID = Long.parseLong((String) params.get("user-id"));
        SpoolerInt spooler = Spooler.getSpoolerInstance();
        UserDescriptor user = spooler.getUserService().findByLocator(new ObjectLocator(userID));

        protocolPreviewAccess(aRequest, locator, file, user.getUserName());

        // Named files always get the type "UNKNOWN", so only a job's main data can ever be
        // trimmed.
        String fileType = fileName != null ? "UNKNOWN" : provider.getJobDataType(locator);
        boolean pdfType = fileType.equalsIgnoreCase("pdf");

        // Trimming needs all three conditions: the file exists, it is larger than the limit, and
        // its type is "pdf" in any case.
        if (file.exists() && file.length() > limit && pdfType)
            try {
                File trimExecutable = spooler.getConfig().getPDFDriverPath().toFile();
                // temporary file for the trimmed PDF, next to the original
                File outFile = File.createTempFile(file.getName(), "_trim.pdf", file.getParentFile());
                // The driver takes its size in whole millions of bytes, truncated and at least 1.
                // A limit of 2,500,000 gives 2, and a limit of 300,000 gives 0, which is raised to
                // 1.
                int pdfSizeInt = (int)(limit / 1000000); pdfSizeInt = pdfSizeInt <=0 ? 1 : pdfSizeInt;
                ProcessBuilder builder = new ProcessBuilder(
                                trimExecutable.getAbsoluteFile().getAbsolutePath(),
                                file.getAbsolutePath(),
                                "-pdfsize", String.valueOf(pdfSizeInt),
                                outFile.getAbsolutePath());
                builder.environment().clear(); // the driver runs without environment
                // The driver runs in the original file's directory, with stderr merged into stdout
                // so one stream drains both.
                Process process = builder.directory(file.getParentFile()).redirectErrorStream(true).start();
                // The driver's output and errors are read and dropped, so a full pipe can't block
                // it. Blocks the request thread until the driver exits, and the trimmed file is
                // used only on exit code 0.
                IOUtils.consume(process.getInputStream());
                int exitCode = process.waitFor();
                process.destroy();
                // On success the container owns the copy: deleteOnRelease and trimmed are both
                // true, so release deletes the copy after delivery and deliver reports it as
                // trimmed.
                if (exitCode == 0) // successful trimming
                    result = new PreviewFileContainer(outFile, fileName, fileType, limit, true, true);
                else {
                    outFile.delete(); // can not trim PDF - delete temporary file
                }
            } catch (Throwable t) {
                // Any failure, including Errors, only logs a warning and falls through to the
                // untrimmed original.
                log.warn("can not trim PDF file for client-preview", t);
                result = null;
            }

        // The fallback container is never deleted on release; deliver still stops at the limit, so
        // an oversized file is cut rather than sent in full.
        result = result == null ? new PreviewFileContainer(file, fileName, fileType, limit, false, false) : result;
        return result;
    }

    /**
     * Sends the headers first and then copies at most limit bytes of the file to the response.
     * Content type, file extension and disposition each depend on a configuration flag.
     */
    protected void deliver(HttpServletResponse aResponse, PreviewFileContainer aPreview) throws ServletException, IOException {
        FileInputStream in = null; OutputStream out = null;
        try {
            in = new FileInputStream(aPreview.getFile());
            out = aResponse.getOutputStream();
            aResponse.setHeader("Content-Length", String.valueOf(Math.min(aPreview.getFile().length(), aPreview.getLimit())));

            DataType dataType = DataType.getDataType(aPreview.getFileType());
            String filename = aPreview.getFileNameSafe();
            // These flags are read on each request. Their defaults are: no added extension, the
            // raw file type as the content type, and inline disposition.
            if ("true".equalsIgnoreCase(Config.getProperty("spooler.http-service.job-preview.add-extension", "false"))) {
                filename = dataType.addExtension(filename);
            }

            // Without the flag, the content type is the job's type string as stored, for example
            // "pdf", not a MIME type.
            String contentType = "true".equalsIgnoreCase(Config.getProperty("spooler.http-service.job-preview.add-content-type", "false")) ? dataType.getContentType() : aPreview.getFileType();
            String contentDisposition = "true".equalsIgnoreCase(Config.getProperty("spooler.http-service.job-preview.content-disposition-inline", "true")) ? "inline" : "attachment";

            aResponse.setHeader("Content-Disposition", contentDisposition + "; filename=\"" + filename + "\"");
            aResponse.setContentType(contentType);
            // OMS-TRIM is FALSE only when the driver did not trim and the file fits the limit. An
            // untrimmed 5 MB file with a 1 MB limit reports TRUE because the loop below cuts it.
            if (!aPreview.isTrimmed() && aPreview.getFile().length() <= aPreview.getLimit())
                aResponse.setHeader("OMS-TRIM", "FALSE");
            else
                aResponse.setHeader("OMS-TRIM", "TRUE");
            // trim amount of bytes to deliver
            byte[] buf = new byte[4096]; int count = 0; long total = 0;
            // Each read takes at most the bytes left up to the limit, so the bytes written are the
            // file length or the limit, whichever is less, as the Content-Length header says.
            while (total < aPreview.getLimit() && (count = in.read(buf, 0, (int) Math.min(buf.length, aPreview.getLimit() - total))) >= 0) {
                // With a limit of 10000, reads take 4096, 4096 and then 1808 bytes, and the loop
                // ends at total 10000. The int cast cannot overflow because the value is at most
                // 4096.
                out.write(buf, 0, count); total += count;
            }

        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        PreviewFileContainer preview = null;
        try {
            // Any exception from building or delivering goes to processException, and the finally
            // block still releases the container.
            preview = createPreviewContainer(aRequest);
            deliver(aResponse, preview);
        } catch (Exception e) { processException(e, aResponse, "GET"); }
          finally {
            // Deletes the file only when the container owns a trimmed copy; the job's original
            // data is left in place.
            if (preview != null)
                preview.release();
        }
    }

    /**
     * Maps a job data type name to a file extension and a MIME type. Each constant's name comes
     * from DataTyp.getTypName for its index, lowercased; the index itself is not stored.
     */
    private static enum DataType {
            UNKNOWN   (0,  null,    "application/octet-stream"),
            PCL       (1,  "pcl",   "application/octet-stream"),
            PDF       (2,  "pdf",   "application/pdf"),
            POSTSCRIPT(3,  "ps",    "application/octet-stream"),
            RDI       (4,  "rdi",   "application/octet-stream"),
            JETFORM   (5,  null,   "application/octet-stream"),
            TEXT      (6,  "txt",   "text/plain"),
            PJL       (7,  "pjl",   "application/octet-stream"),
            XML       (8,  "xml",   "application/xml"),
            ZIP       (9,  "zip",   "application/zip"),
            GZIP      (10, "gzip",  "application/gzip"),
            AFP       (11, "afp",   "application/octet-stream"),
            ZPL       (12, "zpl",   "application/octet-stream"),
            XPS       (13, "xps",   "application/oxps"),
            SAPGOF    (14, "sapgof","application/octet-stream"),
            SAPXFP    (15, "xfp",   "application/octet-stream");

            private final String name;
            private final String extension;
            private final String contentType;

            DataType(int aDataTypeIdx, String aExtension, String aContentType) {
                this.name      = DataTyp.getTypName(aDataTypeIdx).toLowerCase();
                this.extension = aExtension;
                this.contentType = aContentType;
            }

            /**
             * Compares case-insensitively by lowercasing the argument against the lowercased
             * names, and falls back to UNKNOWN when nothing matches. A null argument throws
             * NullPointerException.
             */
            static DataType getDataType(String aDataType) {
                String dataType = aDataType.toLowerCase();
                for (DataType t : DataType.values()) {
                    if (dataType.equals(t.name))
                        return t;

                }
                return DataType.UNKNOWN;
            }

            /**
             * Leaves the name as it is when the type has no extension, the name is null, or the
             * name already ends with the extension in any case. For PDF, "report" becomes
             * "report.pdf" and "REPORT.PDF" is unchanged.
             */
            String addExtension(String aFilename) {
                if (extension == null || aFilename == null || aFilename.toLowerCase().endsWith(extension))
                    return aFilename;
                return aFilename + "." + extension;
            }

            String getContentType() {
                return contentType;
            }
    }

    /**
     * Holds the file to send with its request name, type and limit. deleteOnRelease marks that the
     * container owns the file and must delete it in release.
     */
    protected static class PreviewFileContainer {
        private final File file;
        private final String fileName;
        private final String fileType;
        private long limit;
        private boolean deleteOnRelease;
        private boolean trimmed;

        public PreviewFileContainer(File aFile, String aFileName, String aFileType, long aLimit, boolean aDeleteOnRelease, boolean aTrimmed) {
            this.file = aFile;
            this.fileName = aFileName;
            this.fileType = aFileType;
            this.limit = aLimit;
            this.deleteOnRelease = aDeleteOnRelease;
            this.trimmed = aTrimmed;
        }

        /**
         * Gives the name for Content-Disposition: the requested file name if there was one, else
         * the file's own name. For a trimmed copy that is the temporary file's name.
         */
        public String getFileNameSafe() {
            return fileName != null ? fileName : file.getName();
        }

        public boolean isTrimmed() {
            return this.trimmed;
        }

        public long getLimit() {
            return limit;
        }

        public String getFileType() {
            return fileType;
        }

        public File getFile() {
            return file;
        }

        public void release() {
            if (deleteOnRelease)
                file.delete();
        }
    }
}
