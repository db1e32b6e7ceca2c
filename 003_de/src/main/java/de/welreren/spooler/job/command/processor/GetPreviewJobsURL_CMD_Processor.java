/*
 * Answers a GetPreviewJobsURL_CMD with preview URLs for the named jobs, but only after the
 * spooler's security service accepts the request for this user and host. Each viewable job yields
 * a map holding a size-limited and an unlimited URL, compressed or plain as the command asks. All
 * URLs share one expiration period read from configuration. The maps go back together in a single
 * SetPreviewJobsURL_CMD, and when none was made nothing is sent.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.job.command.SetPreviewJobsURL_CMD;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.user.UserDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * a processor for GetPreviewJobsURL_CMD command.
 * 
 */
public class GetPreviewJobsURL_CMD_Processor extends AbstractSpoolerCommandProcessor {
    protected static Logger log = Logger.getLogger("spooler.processor.get-preview-jobs-url");

    public GetPreviewJobsURL_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    /**
     * check if user is allow to request a preview-URL.
     */
    private boolean isPreviewGranted(GetPreviewJobsURL_CMD aCommand) throws Exception {
        // Only OMSSecurityExcepton counts as denial; other exceptions from checkAccess propagate
        // to the caller.
        boolean result = false;
        try {
            Connection c = getConnection();
            c.getSpooler().getSecurityService().checkAccess(
                c.getUserDescriptor(), c.getHostAddress(), aCommand);
            result = true;
        }
        catch (OMSSecurityExcepton excepton) {
            // access denied, no preview
        }

        return result;
    }

    public void processMessage(Object aMessage) throws Exception {
        GetPreviewJobsURL_CMD cmd = (GetPreviewJobsURL_CMD) aMessage;

        // A denied request is dropped without any reply.
        if (!isPreviewGranted(cmd)) return;

        JobHandlerInt jobHandler = getConnection().getSpooler().getJobHandler();
        HTTPService httpService = getConnection().getSpooler().getHTTPService();
        UserDescriptor descriptor = getConnection().getUserDescriptor();
        
        int expirationPeriod = getExpirationPeriod();

        Collection<Map<String, URL>> jobsURL = new ArrayList<>();
        for (Iterator<JobLocator> it = cmd.getLocators().iterator(); it.hasNext();) {
            JobLocator locator = it.next();
            try {
                SpoolJob job = jobHandler.getJob(locator);
                // Jobs that are missing or have NOVIEW set are skipped. The reply can therefore
                // hold fewer maps than there were locators, and the maps carry no locator.
                if (job != null && !job.getBooleanVariable("NOVIEW")) {
                    Map<String, URL> urls = new HashMap<>();
                    if (cmd.isCompressed()) {
                        urls.put("withLimit", httpService.
                            getJobPreviewCompressedURL(descriptor, locator, cmd.getMaxPreviewSize(), expirationPeriod));
                        // A size limit of 0 asks for the unlimited preview.
                        urls.put("withNoLimit", httpService.
                            getJobPreviewCompressedURL(descriptor, locator, 0L, expirationPeriod));
                    }
                    else {
                        urls.put("withLimit", httpService.
                            getJobPreviewURL(descriptor, locator, cmd.getMaxPreviewSize(), expirationPeriod));
                        urls.put("withNoLimit", httpService.getJobPreviewURL(descriptor, locator, 0L, expirationPeriod));
                    }
                    
                    jobsURL.add(urls);
                }

            }
            catch (Exception e) {
                // An error on one locator is logged and the other locators are still processed.
                log.error("can't generate preview-url for locator: " + locator, e);
            }
        }

        if (!jobsURL.isEmpty()) getConnection().sendMessage(new SetPreviewJobsURL_CMD(jobsURL));

    }
    
    /**
     * get the expiration period in millis. If an exception occurs, -1 was
     * returned.
     */
    private int getExpirationPeriod() {
        try {
            // The setting is in seconds: 300 gives 300000 ms, while the default "-1" gives -1000.
            // Only an unparsable value yields -1.
            return Integer.parseInt(Config.getProperty("spooler.http-service.job-preview.expiration", "-1")) * 1000;
        }
        catch (Throwable t) {
            return -1;
        }
    }
}
