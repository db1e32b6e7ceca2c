package de.welreren.spooler.bcxom.rest;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.BCXOMInterfaceJobID;

import de.welreren.spooler.bcxom.APIKeyVerificationService;
import de.welreren.spooler.http.FileDownloadService;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves job calls.
 * <ul>
 * <li>POST / with <code>{"dataURL", "parts", "properties"}</code>: creates a BCXOM job, whose data
 * the {@link FileDownloadService} downloads from dataURL (in parts dataURL/1..n when parts &gt; 1)
 * and commits with the properties (CALLBACK, BCXOM_PIN, JOBPRINTER ...); answers the job's
 * locator</li>
 * </ul>
 * The caller's API key comes in the header {@value #API_KEY_HEADER}.
 */
public class JobServlet extends AbstractBCXOMServlet
{
    private static final long serialVersionUID = 1L;

    public static final String API_KEY_HEADER = "X-BCXOM-APIKey";

    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    @Override
    protected void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        // Checks in this order: API key (403), then the accepting-jobs switch (503), then the
        // overload check (503). A bad key gets 403 even while the server is busy.
        if (!getSpooler().getApplicationContext().getBean(APIKeyVerificationService.class).isApiKeyValid(aRequest.getHeader(API_KEY_HEADER))) {
            throw createJsonException(403, "invalid API key", "api-key.invalid");
        }
        if (!getSpooler().getConfig().getIsBCXOMAcceptingNewJobs()) {
            throw createJsonException(503, "server is not accepting new jobs", "server.not-accepting-new-jobs");
        }
        if (getWorkloadMonitor().isServerOverloaded()) {
            throw createJsonException(503, "server is overloaded", "server.overloaded");
        }

        // A missing "parts" field leaves parts at 0.
        final JobRequest job = getGson().fromJson(aRequest.getReader(), JobRequest.class);
        // The job is created first and the download only queued, so the locator is answered before
        // the job's data has arrived.
        final JobLocator jobLocator = getJobHandler().createJob(new BCXOMInterfaceJobID(job.dataURL));
        getSpooler().getApplicationContext().getBean(FileDownloadService.class)
                .addDownloadTask(jobLocator, job.dataURL, job.parts, job.properties);

        addJsonResponseHeaders(aResponse);
        // try-with-resources closes the writer after the locator is written.
        try (PrintWriter out = aResponse.getWriter()) {
            getGson().toJson(jobLocator, out);
        }
    }

    /** The request's JSON document. */
    private static final class JobRequest {
        private String dataURL;
        private int parts;
        private Map<String, String> properties = new HashMap<>();
    }
}
