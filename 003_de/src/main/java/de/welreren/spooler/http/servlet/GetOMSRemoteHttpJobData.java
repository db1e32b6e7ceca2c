/*
 * Streams a job's main data file, or a named file that belongs to the job, as the raw body of a
 * GET response. The job is found from the locator in the request, and the files come from the
 * shared job data provider. Requests must be signed, and the resource stays available in PCI mode.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet delivers an OMS-Job data or referenced data files.
 *
 * For delivering data it needs the JobLocator from the request.
 *
 */
public class GetOMSRemoteHttpJobData extends AbstractHttpServlet {

    private static final long serialVersionUID = 1L;

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
     */
    @Override
    protected boolean isResourceRequiresSignature() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceHiddenInPCIMode()
     */
    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#serveGetRequest(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        FileInputStream in = null;
        OutputStream out = null;
        try {
            JobLocator locator = ServletUtil.getJobLocator(aRequest);
            // optional parameter for file name
            String fileName = aRequest.getParameter("file");

            JobDataProviderInt provider = HTTPServiceFactory.getJobDataProvider();
            // Without the "file" parameter the job's own data is sent with its recorded type; with
            // it, e.g. file=a.pdf, the named file is sent with content type "UNKNOWN".
            File file = fileName == null ? provider.getJobData(locator) : provider.getData(locator, fileName);
            String fileType = fileName == null ? provider.getJobDataType(locator) : "UNKNOWN";
            in = new FileInputStream(file);
            out = aResponse.getOutputStream();
            aResponse.setContentType(fileType);
            // The length is taken from the file before copying, so it holds only while the file
            // does not change during the transfer.
            aResponse.setHeader("Content-Length", String.valueOf(file.length()));
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read returns -1; a read of zero bytes writes nothing
            // and the loop goes on.
            for (int count = 0; (count = in.read(buf)) >= 0;) {
                out.write(buf, 0, count);
            }
        } catch (Exception e) {
            // Every failure, including a failed locator lookup, goes through processException; the
            // finally block may pass null streams to closeSilently when opening failed.
            processException(e, aResponse, "GET");
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
    }

}
