/*
 * Serves a job log file through the GetJobData streaming path, but only when
 * ServletUtil.isShowJobLogs allows it for the user resolved from the token's "user-id". Otherwise
 * it returns without writing a body.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Spooler;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetJobLog extends GetJobData {
	
  private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger("spooler.http.get-job-log");
	
	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.GetJobData#serveGetRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		// This runs outside the parent's try block, so a missing or unparsable "user-id"
		// propagates to the caller instead of reaching processException.
		@SuppressWarnings("unchecked") Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);
		Long userID = Long.parseLong((String)params.get("user-id"));
		UserDescriptor user = Spooler.getSpoolerInstance().getUserService().findByLocator(new ObjectLocator(userID));			
		boolean showJobLogs = ServletUtil.isShowJobLogs(getSpooler(), aRequest, user, log);
		if (showJobLogs) { super.serveGetRequest(aRequest, aResponse); }
	}	

}
