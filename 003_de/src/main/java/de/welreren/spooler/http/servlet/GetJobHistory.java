/*
 * Renders the history of a job as plain text or HTML, depending on the Accept header. The user is
 * resolved from the "user-id" parameter of the request token, and ServletUtil decides whether that
 * user sees log-file links. traceJobHistory writes the history records, then the text from the job
 * log service, then optionally links to the files in the job home directory. For an InfoJob it
 * recurses into the child jobs. traceJobLogs and traceEOMSLogs pick the files, and traceJobLog
 * turns each one into a link built by the HTTP service.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolJobHistoryItem;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.Streams;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.job.log.FileJobLogService;
import de.welreren.user.UserDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Servlet to retrieve the history of a given job.
 */
public class GetJobHistory extends AbstractHttpServlet {
  private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
	 */
  @Override protected boolean isResourceRequiresSignature() { return true; }
  @Override protected boolean isResourceHiddenInPCIMode() { return false; }
	
	private static final Logger log = Logger.getLogger("spooler.http.get-job-history");

	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#serveGetRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		PrintWriter out = null;
		try {
			JobLocator  locator	= ServletUtil.getJobLocator(aRequest);
			
			@SuppressWarnings("unchecked") Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);
			// A missing "user-id" makes parseLong throw NumberFormatException, which is handled by
			// processException below.
			Long userID = Long.parseLong((String)params.get("user-id"));
			UserDescriptor user = Spooler.getSpoolerInstance().getUserService().findByLocator(new ObjectLocator(userID));			
			boolean showJobLogs = ServletUtil.isShowJobLogs(getSpooler(), aRequest, user, log);
			ServletUtil.setAccessControlAllowOriginHeader(aResponse);
			aResponse.addHeader("Access-Control-Allow-Methods", "GET");
			// Plain text is chosen unless checkIfContainsHeader finds text/html in the Accept
			// header.
			boolean plainText = !checkIfContainsHeader(aRequest, "Accept", "text/html");
			aResponse.setContentType(plainText ? "text/plain" : "text/html; charset=utf-8");
			out = aResponse.getWriter();
			if (!plainText) out.write("<html><head><meta charset=\"UTF-8\"></head><body><p style='font-family: arial;'>");
			SpoolJob job = JobHandlerUtil.getJob(locator);
			if (job != null) {
				// Child jobs are followed only for an InfoJob.
				traceJobHistory(out, job, job instanceof InfoJob, showJobLogs, user.getLocator(), plainText);
			} else {
			 	out.write("unknown-job: " + locator.toString());
			}
			if (!plainText) out.write("</p></body></html>");
		} catch (Exception e) {
			processException(e, aResponse, "GET");
		} finally {
			closeSilently(out);
		}
	}
	
	/**
	 * Each history record is written as two line breaks, the formatted time and the message. The
	 * message is HTML-escaped only in HTML mode, and a null message prints as "null".
	 */
	private void traceJobHistory(PrintWriter aWriter, SpoolJob aJob, boolean aCollectSubJobsLogs, boolean aShowJobLogs, ObjectLocator aUserLocator, boolean aPlainText) throws Exception {
		String nextLine = aPlainText ? "\n" : "<br>";
		aWriter.write("--- job: " + aJob.getJobLocator().getJobID().toString() + " ---");
		for (SpoolJobHistoryItem record : (List<SpoolJobHistoryItem>) aJob.getHistory()) {
			String message = String.valueOf(record.getMessage());
			aWriter.write(new StringBuilder(nextLine).append(nextLine).append(" ").append(SpoolJob.DATE_FORMAT.format(new Date(record.getTime()))).append(nextLine).append(" ").append(aPlainText ? message : StringEscapeUtils.escapeHtml(message)).toString());
		}
		// The log-service text always follows the records, whether or not log links are shown.
		traceJobHistoryFromLogService(aWriter, aJob, aPlainText);
		if (aShowJobLogs) {
			aWriter.write(nextLine + nextLine + "LOGS:"); traceJobLogs(aWriter, aJob, aUserLocator);
		}
		aWriter.write(nextLine + " -------------------------- " + nextLine + nextLine);
		// The same flags are passed on, so the children of each child are also followed, depth
		// first.
		if (aCollectSubJobsLogs) {
			Iterator<SpoolJob> it = aJob.getChilds().iterator();
			while (it.hasNext()) { traceJobHistory(aWriter, it.next(), aCollectSubJobsLogs, aShowJobLogs, aUserLocator, aPlainText); }
		}
	}
	
	/**
	 * Any Throwable from the log service is only logged, so the rest of the page is still written.
	 */
	private void traceJobHistoryFromLogService(PrintWriter aWriter, SpoolJob aJob, boolean aPlainText) throws Exception {
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(getSpooler().getJobLogService().getAsStream(aJob));
			if (aPlainText) {
				BufferedReader reader = new BufferedReader(in);
				String buf;
				// readLine strips line terminators. Each "<br>" becomes a newline, but lines
				// without one run together.
				while ((buf = reader.readLine()) != null) { aWriter.write(buf.replaceAll("<br>", "\n")); }
			} else {
				Streams.copy(in, aWriter);
			}
		} catch (Throwable t) {
			log.warn("can not trace job-history from job-log-service", t);
		} finally {
			if (in != null) in.close();
		}		
	}	
	
	private void traceEOMSLogs(PrintWriter aWriter, SpoolJob aJob, File aDir, ObjectLocator aUserLocator) throws Exception {
		String processID = aJob.getVar("EOMS:PROGRAM-PID");
		processID = processID != null ? processID : aJob.getVar("EOMS:PROGRAM-PID");
		String parentDirName = aDir.getName();
		if (processID != null && parentDirName.toLowerCase().equals("eoms." + processID)) {
			File[] files = aDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File next = files[i];
					if (!next.isDirectory()) traceJobLog(aWriter, aJob, "eoms: " + next.getName(), parentDirName + "/" + next.getName(), aUserLocator);
				}
			}
		}
	}
	
	/**
	 * The URL comes from the HTTP service for the job, the path relative to the job home and the
	 * user. The display text is passed separately so that EOMS files can carry a prefix.
	 */
	private void traceJobLog(PrintWriter aWriter, SpoolJob aJob, String aFileNameToDisplay, String aFileName, ObjectLocator aUserLocator) throws Exception {
		URL url = getSpooler().getHTTPService().getJobLogURL(aJob.getJobLocator(), aFileName, aUserLocator);
		aWriter.write("<br><a href='" + url.toString() + "' style='color: #3366CC;'>" + aFileNameToDisplay + "</a>");
	}
	
	/**
	 * Files are sorted in File's natural path order.
	 */
	private void traceJobLogs(PrintWriter aWriter, SpoolJob aJob, ObjectLocator aUserLocator) throws Exception {
		File jobHome = aJob.getJobHomeDir();
		String jobData = aJob.getSourceName();
		if (jobHome != null) {
			File[] files = jobHome.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					File next = files[i];
					// A regular file is linked unless it is the job's source file or the job log
					// service's own file. When the source name is null, no regular file is linked.
					// Any other entry whose name starts with "eoms" goes to traceEOMSLogs, which
					// lists nothing for a non-directory.
					if (!next.isDirectory() && jobData != null && !jobData.equalsIgnoreCase(next.getAbsolutePath()) && !FileJobLogService.FILE_NAME.equalsIgnoreCase(next.getName())) {
						traceJobLog(aWriter, aJob, next.getName(), next.getName(), aUserLocator);
					} else if (next.getName().toLowerCase().startsWith("eoms")) {
						traceEOMSLogs(aWriter, aJob, next, aUserLocator);
					}
				}
			} else {
				aWriter.write("<br>no files found for the job");
			}
		}
	}

}
