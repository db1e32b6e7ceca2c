/*
 * Sends the preview as a ZIP archive holding one entry. It reuses the parent's container building
 * and release, and overrides only deliver. A counting stream under the ZIP stream measures the
 * compressed bytes sent, and reading stops once that count reaches the limit. The header OMS-TRIM
 * is not set here.
 */
package de.welreren.spooler.http.servlet;

import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class GetJobPreviewCompressed extends GetJobPreview {
    private static final long serialVersionUID = 1L;

    @Override
    protected void deliver(HttpServletResponse aResponse, PreviewFileContainer aPreview) throws ServletException, IOException {
        FileInputStream in = null; ZipOutputStream zipOut = null;
        try {
            in = new FileInputStream(aPreview.getFile());

            // No Content-Length: the length of the zipped body is not known before it is written.
            addZipHeaders(aResponse, aPreview.getFileNameSafe() + ".zip");//setting headers
            aResponse.setContentType(aPreview.getFileType());

            // The counter sits beneath the ZIP stream, so it counts compressed bytes that reach
            // the response, not bytes read from the file.
            OutputStreamWithCounter out = new OutputStreamWithCounter(aResponse.getOutputStream());
            zipOut = new ZipOutputStream(out);
            zipOut.putNextEntry(new ZipEntry(aPreview.getFile().getName()));

            int chunk = 100*1024;
            // The limit is checked before each read against the bytes already passed down. Data
            // still held in the deflater is not counted yet, so the limit is approximate. A flush
            // happens whenever the total read is a multiple of 100 KiB, for example after 25 full
            // 4096-byte reads, and it pushes buffered output through the counter.
            byte[] buf = new byte[4096]; int count = 0; long read = 0L;
            // limit applies to the compressed bytes written to the response
            while (out.getCounter() < aPreview.getLimit() && (count = in.read(buf)) >= 0) {
                zipOut.write(buf, 0, count);
                read += count;
                if (read % chunk == 0)
                    zipOut.flush();
            }
            zipOut.closeEntry();
        } finally {
            if (in != null)
                in.close();
            // Closing the ZIP stream also writes the archive's trailing directory and closes the
            // response stream.
            if (zipOut != null)
                zipOut.close();
        }
    }

    /**
     * Counts every byte passed through either write overload. The array overload writes straight
     * to the wrapped stream rather than using FilterOutputStream's byte-by-byte default.
     */
    public static class OutputStreamWithCounter extends FilterOutputStream {
        private long counter;
        public OutputStreamWithCounter(OutputStream aOut) {
            super(aOut);
        }

        public long getCounter() {
            return counter;
        }

        @Override
        public void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
            out.write(aBytes, aOffset, aLength);
            counter += aLength;
        }

        @Override
        public void write(int aByte) throws IOException {
            out.write(aByte); counter += 1;
        }
    }


}
