/*
 * Downloads jobs on a fixed thread pool that is created on first use. Each task fetches one or
 * more URLs through HTTPDownloader into a file, writes the file's size and base name into the
 * job's properties and commits the job to the spooler's job handler. On any failure the task
 * aborts the job and logs the error, and the downloaded file is deleted in both outcomes.
 * setThreadPoolSize clamps the pool size, which is read only once, when the pool is created.
 */
package de.welreren.spooler.http;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.util.SpoolerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

/**
 * <b>Description:</b><br> Downloads files from remote server via HTTP and submits it to the spooler
 */
public class FileDownloadService {

    private static final Logger log = Logger.getLogger("spooler.http.file-download.service");

    private static final int THREAD_POOL_SIZE_DEFAULT = 10;

    private static final int THREAD_POOL_SIZE_MAX = 250;

    private int threadPoolSize;

    /**
     * Created by the first addDownloadTask and kept until stop, which calls shutdownNow and so
     * interrupts running tasks.
     */
    private ExecutorService executorService;

    /**
     * Only logs the size; the pool is not created until the first task arrives.
     */
    public void start() throws Exception {
        log.info("starting, thread pool size [" + threadPoolSize + "]");
    }

    public void stop() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * Synchronized together with getExecutorService, so concurrent first calls create a single
     * pool; the task later writes into aProperties, so the caller passes that map on to it.
     */
    public synchronized void addDownloadTask(@Nonnull final JobLocator aJobLocator, @Nonnull final String aDataURL, final int aParts, @Nonnull final Map<String, String> aProperties) {
        getExecutorService().execute(new DownloadAndCommitJobTask(aJobLocator, aDataURL, aParts, aProperties));
    }

    @Nonnull
    private synchronized ExecutorService getExecutorService() {

        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(threadPoolSize);
        }

        return executorService;
    }

    /**
     * Clamps the size into 1..250: e.g. 300 becomes 250 with a warning, 0 or -5 become the default
     * 10, and 40 stays 40. It only has an effect before the pool is created.
     */
    public void setThreadPoolSize(final int aValue) {
        if (aValue > THREAD_POOL_SIZE_MAX) {
            log.warn(new StringBuilder().append("thread pool size [").append(aValue)
                    .append("] is more than max value, decreasing to max [").append(THREAD_POOL_SIZE_MAX).append("]").toString());
            threadPoolSize = THREAD_POOL_SIZE_MAX;
        } else if (aValue < 1) {
            log.warn(new StringBuilder().append("thread pool size [").append(aValue).append("] is less than 1, setting to default [").append(THREAD_POOL_SIZE_DEFAULT).append("]").toString());
            threadPoolSize = THREAD_POOL_SIZE_DEFAULT;
        } else {
            threadPoolSize = aValue;
        }
    }

    private static final class DownloadAndCommitJobTask implements Runnable {

        private final JobLocator jobLocator;

        private final String dataURL;

        private final int partsTotal;

        private final Map<String, String> properties;

        private DownloadAndCommitJobTask(@Nonnull final JobLocator aJobLocator, @Nonnull final String aDataURL, final int aParts, @Nonnull final Map<String, String> aProperties) {

            jobLocator = aJobLocator;

            dataURL = aDataURL;

            partsTotal = aParts;

            properties = aProperties;
        }

        @Override
        public void run() {

            log.debug("starting download job " + jobLocator + "...");

            final HTTPDownloader downloader = new HTTPDownloader(new HttpClient());

            File downloadedFile = null;

            try {

                downloadedFile = downloader.download(getPartsUrls(dataURL, partsTotal), getHeader(properties));

                // Size and base name are written into the same properties map that is passed to
                // commitJob.
                properties.put("INCOMINGSIZE", String.valueOf(downloadedFile.length()));

                properties.put("BASENAME", SpoolerUtil.parseBaseName(downloadedFile.getAbsolutePath()));

                log.debug("job " + jobLocator + " is downloaded, committing...");

                Spooler.getSpoolerInstance().getJobHandler().commitJob(jobLocator, downloadedFile, properties);

                log.debug("job " + jobLocator + " is committed");

            } catch (final Throwable t) {

                // Catching Throwable covers failures of both download and commit; the job is
                // aborted before logging, and abortJobSilently swallows its own errors so this log
                // still happens.
                final String message = "can't download file '" + dataURL + "'";

                abortJobSilently(jobLocator, message);

                log.error(message, t);

            } finally {

                // Runs after commit or abort, so the local file does not outlive the task;
                // downloadedFile stays null when the download itself threw.
                if (downloadedFile != null && downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            }
        }

        @Nonnull
        private static List<String> getPartsUrls(@Nonnull final String aBaseUrl, final int aParts) {

            final List<String> result = new ArrayList<>();

            if (aParts < 2) {

                result.add(aBaseUrl);

            } else {

                for (int i = 1; i <= aParts; i++) {
                    result.add(aBaseUrl + '/' + i);
                }
            }

            return result;
        }

        @Nullable
        private static Header getHeader(@Nonnull final Map<String, String> aProperties) {

            final String jobToken = aProperties.get("BCXOM_PIN");

            // Returns null when the property is absent, so the downloader gets no header.
            return jobToken != null ? new Header("X-BCXOM-JobToken", jobToken) : null;
        }

        private static void abortJobSilently(@Nonnull final JobLocator aJobLocator, @Nonnull final String aMessage) {
            try {
                Spooler.getSpoolerInstance().getJobHandler().abortJob(aJobLocator, aMessage);
            } catch (final Throwable e) {
            }
        }
    }
}
