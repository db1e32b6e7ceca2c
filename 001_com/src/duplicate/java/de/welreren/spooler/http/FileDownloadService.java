/*
 * Downloads job data over HTTP in the background and hands the finished file to the spooler's job
 * handler. addDownloadTask queues one DownloadAndCommitJobTask on a fixed thread pool, which is
 * created at the first task with the size given to setThreadPoolSize; start only logs and stop
 * shuts the pool down. Each task fetches the parts with HTTPDownloader, adds the size and base
 * name to the job properties and commits the job, or aborts the job if any step fails.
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

public class FileDownloadService {

	private static final Logger log = Logger.getLogger("spooler.http.file-download.service");

	private static final int THREAD_POOL_SIZE_DEFAULT = 10;
	private static final int THREAD_POOL_SIZE_MAX = 250;

	private int threadPoolSize;
	private ExecutorService executorService;

	public void start() throws Exception {
		log.info("starting, thread pool size [" + threadPoolSize + "]");
	}

	/**
	 * shutdownNow interrupts running downloads and discards queued ones; the field keeps holding
	 * the stopped executor.
	 */
	public void stop() {
		if (this.executorService != null) {
			this.executorService.shutdownNow();
		}
	}

	public synchronized void addDownloadTask(JobLocator aJobLocator, String aDataURL, int aParts, Map<String, String> aProperties) {
		this.getExecutorService().execute(
				new DownloadAndCommitJobTask(aJobLocator, aDataURL, aParts, aProperties));
	}

	/**
	 * The pool size is read only here, when the first task arrives, so setThreadPoolSize has an
	 * effect only before that.
	 */
	private synchronized ExecutorService getExecutorService() {
		if (this.executorService == null) {
			this.executorService = Executors.newFixedThreadPool(this.threadPoolSize);
		}
		return this.executorService;
	}

	/**
	 * @param aValue
	 *            the threadPoolSize to set
	 */
	public void setThreadPoolSize(int aValue) {
		// Clamps the size: for example 300 becomes 250, 0 or -5 becomes 10, and 40 stays 40.
		if (aValue > THREAD_POOL_SIZE_MAX) {
			log.warn("thread pool size [" + aValue + "] is more than max value, decreasing to max ["
					+ THREAD_POOL_SIZE_MAX + "]");
			this.threadPoolSize = THREAD_POOL_SIZE_MAX;
		} else if (aValue < 1) {
			log.warn("thread pool size [" + aValue + "] is less than 1, setting to default ["
					+ THREAD_POOL_SIZE_DEFAULT + "]");
			this.threadPoolSize = THREAD_POOL_SIZE_DEFAULT;
		} else {
			this.threadPoolSize = aValue;
		}
	}

	private static final class DownloadAndCommitJobTask implements Runnable {
		private final JobLocator jobLocator;
		private final String dataURL;
		private final int partsTotal;
		private final Map<String, String> properties;
		private HTTPDownloader downloader;

		private DownloadAndCommitJobTask(JobLocator aJobLocator, String aDataURL, int aParts,
				Map<String, String> aProperties) {
			this.jobLocator = aJobLocator;
			this.dataURL = aDataURL;
			this.partsTotal = aParts;
			this.properties = aProperties;
		}

		@Override
		public void run() {
			log.debug("starting download job " + this.jobLocator + "...");
			// Each task builds its own HttpClient and downloader, so concurrent tasks share no
			// client.
			this.downloader = new HTTPDownloader(new HttpClient());
			File downloadedFile = null;
			try {
				// Properties are updated only after the whole file is on disk, and the caller's
				// map is modified in place before it is passed to commitJob.
				downloadedFile = this.downloader.download(
					getPartsUrls(this.dataURL, this.partsTotal), getHeader(this.properties));
				// restore incoming size
				this.properties.put("INCOMINGSIZE", String.valueOf(downloadedFile.length()));
				// restore BASENAME
				this.properties.put("BASENAME", SpoolerUtil.parseBaseName(this.properties.get("FILE_NAME")));
				log.debug("job " + this.jobLocator + " is downloaded, committing...");
				Spooler.getSpoolerInstance().getJobHandler().commitJob(
					this.jobLocator, downloadedFile, this.properties);
				log.debug("job " + this.jobLocator + " is committed");
			} catch (Throwable t) {
				String message = "can't download file '" + this.dataURL + "'";
				abortJobSilently(this.jobLocator, message);
				log.error(message, t);
			} finally {
				// The downloaded file is removed if it still exists, even after a successful
				// commit, so commitJob has to be finished with it by then.
				if ((downloadedFile != null) && downloadedFile.exists()) {
					downloadedFile.delete();
				}
			}
		}

		private static List<String> getPartsUrls(String aBaseUrl, int aParts) {
			List<String> result = new ArrayList<>();
			// Fewer than two parts means the base URL is fetched as is; with 3 parts the URLs are
			// base/1, base/2 and base/3, in that order.
			if (aParts < 2) {
				result.add(aBaseUrl);
			} else {
				for (int i = 1; i <= aParts; i++) {
					result.add(aBaseUrl + "/" + i);
				}
			}
			return result;
		}

		private static Header getHeader(Map<String, String> aProperties) {
			String jobToken = aProperties.get("BCXOM_PIN");
			return jobToken != null ? new Header("X-BCXOM-JobToken", jobToken) : null;
		}

		/**
		 * Errors from abortJob are swallowed so that run still logs the original download error.
		 */
		private static void abortJobSilently(JobLocator aJobLocator, String aMessage) {
			try {
				Spooler.getSpoolerInstance().getJobHandler().abortJob(aJobLocator, aMessage);
			} catch (Throwable ignored) {
			}
		}
	}
}
