/*
 * Builds a pair of preview URLs for each requested job, one with a size limit and one without, and
 * returns them as a list of maps. The job locators and the compression flag are mandatory. The
 * size limit comes from the session's user data provider. The user descriptor returned by the
 * access check is passed into every URL, together with an expiration computed from configuration.
 * Jobs that cannot be found, or that carry the NOVIEW variable, are left out of the reply without
 * notice. Any error while building a URL is logged and rethrown, which aborts the whole request.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetPreviewJobsUrlsProcessor extends RemoteSessionMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.processor.job.get-preview-job-urls");
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    // first get mandatory information
    @SuppressWarnings("unchecked")
    Collection<JobLocator> locators = aMessage.getMandatory("jobLocators", Collection.class);
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    boolean useCompression = aMessage.getBooleanMandatory("compressed");
    // The same limit goes into the access command and into every "withLimit" URL, so the check
    // sees the size that will actually be served.
    long maxPreviewSize = userDataProvider.getMaxViewDataSize();
    UserDescriptor userDescriptor = checkAccess(aService, new GetPreviewJobsURL_CMD(locators, useCompression, maxPreviewSize));

    JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
    HTTPService httpService = Spooler.getSpoolerInstance().getHTTPService();
    // This is read once per request, so every URL in one reply shares the same expiration.
    int expirationPeriod = getExpirationPeriod();
    List<Map<String, Object>> jobsURLs = new ArrayList<Map<String,Object>>();
    for (JobLocator locator : locators) {
      try {
        SpoolJob job = jobHandler.getJob(locator);
        
        // A null job or a true NOVIEW flag drops the locator from the reply. An empty result is
        // still returned normally.
        if (job != null && !job.getBooleanVariable("NOVIEW")) {
          Map<String, Object> data = new HashMap<String, Object>();
          // The compressed and plain branches build the same two keys. "withNoLimit" always passes
          // 0L as the size argument.
          if (useCompression) {
            URL url = httpService.getJobPreviewCompressedURL(userDescriptor, locator, 0L, expirationPeriod);
            data.put("withLimit", httpService.getJobPreviewCompressedURL(userDescriptor, locator, maxPreviewSize, expirationPeriod).toString());
            data.put("withNoLimit", url.toString());
          } else {
            data.put("withLimit", httpService.getJobPreviewURL(userDescriptor, locator, maxPreviewSize, expirationPeriod).toString());
            data.put("withNoLimit", httpService.getJobPreviewURL(userDescriptor, locator, 0L, expirationPeriod).toString());
          }
          data.put("jobLocator", locator);
          jobsURLs.add(data);
        }
      }catch (Throwable t) {
        log.error("can't generate preview-url for locator: " + locator, t);
        // Rethrowing discards the URLs already built for earlier locators, so the caller gets an
        // error instead of a partial list.
        throw t;
      }
    }
    return (new RemoteMessage()).withType("getJobsPreviewURLs").with("data", jobsURLs);
  }
  /**
   * The configured value is read as seconds and multiplied by 1000. For example, "30" gives 30000.
   * The default "-1" gives -1000, and an unparsable value gives -1. An absent or bad setting
   * therefore yields a negative period.
   */
  private int getExpirationPeriod() {
    try {
      return  Integer.parseInt(Config.getProperty("spooler.http-service.job-preview.expiration", "-1"))* 1000;
    } catch (Throwable t) {
      return -1;
    }
  }
}
