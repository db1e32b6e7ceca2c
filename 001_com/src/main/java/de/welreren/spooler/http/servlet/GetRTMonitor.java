/*
 * Serves the realtime monitor page when configuration selects the "flex" variant, and redirects to
 * "/oms" otherwise. The page is built in two template passes. Job and sub-job threshold values
 * from configuration fill the flash-variables template, and the rendered text is then inserted
 * into the monitor page template. Both templates are read from classpath resources on first use
 * and cached in static fields for all later requests.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.SpoolerInt;
import com.xfltr.hapax.Template;
import com.xfltr.hapax.TemplateDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetRTMonitor extends AbstractHttpServlet {

	private static final long serialVersionUID = 1L;
	private static Template MONITOR_TEMPLATE;
	private static Template VARS_TEMPLATE;

	@Override
	protected boolean isResourceRequiresSignature() {
		return false;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return true;
	}

	/**
	 * Reads one character at a time until read returns -1, and closes the reader in every case,
	 * including when reading fails.
	 */
	private static String readToString(Reader aInput) throws IOException {
		StringBuilder buf = new StringBuilder();
		try {
			for(int c = aInput.read(); -1 != c; c = aInput.read()) {
				buf.append((char) c);
			}
			return buf.toString();
		}
		finally {
			aInput.close();
		}
	}
	
	/**
	 * Static synchronization makes concurrent first requests load and parse the template only
	 * once; later calls just return the cached template.
	 */
	private static synchronized Template getMonitorTemplate() throws Exception {
		if (null == MONITOR_TEMPLATE) {
			String templateString = readToString(new BufferedReader(new InputStreamReader(GetRTMonitor.class.getResourceAsStream("/de/welreren/spooler/http/servlet/RTMonitor.tpl"))));
			MONITOR_TEMPLATE = Template.parse(templateString);
		}
		return MONITOR_TEMPLATE;
	}

	private static synchronized Template getVariablesTemplate() throws Exception {
		if (null == VARS_TEMPLATE) {
			String templateString = readToString(new BufferedReader(new InputStreamReader(GetRTMonitor.class.getResourceAsStream("/de/welreren/spooler/http/servlet/RTMonitor-FlashVars.tpl"))));
			VARS_TEMPLATE = Template.parse(templateString);
		}
		return VARS_TEMPLATE;
	}
	
	@Override
	protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		// The value is trimmed and compared without regard to case, so " Flex " selects the
		// monitor. The default "off" and any other value lead to the redirect.
		String monitorState = Config.getProperty("spooler.http-service.realtime-monitor", "off").trim();
		if ("flex".equalsIgnoreCase(monitorState)) {
			flexRealtimeMonitor(aResponse);
		}
		else {
			// this one is default.
			aResponse.sendRedirect("/oms");
		}

	}
	
	private void flexRealtimeMonitor(HttpServletResponse aResponse) throws Exception {
		try (PrintWriter out = aResponse.getWriter()) {
			final SpoolerInt spooler = getSpooler();

			final int jobsPerMinuteGreen = spooler.getConfig().getIntProperty("spooler.monitor.job-per-min.green", 30);
			final int jobsPerMinuteYellow = spooler.getConfig().getIntProperty("spooler.monitor.job-per-min.yellow", 45);
			final int jobsPerMinuteMax = spooler.getConfig().getIntProperty("spooler.monitor.job-per-min.max", 60);

			final int jobsPerDayGreen = spooler.getConfig().getIntProperty("spooler.monitor.job-per-day.green", 10000);
			final int jobsPerDayYellow = spooler.getConfig().getIntProperty("spooler.monitor.job-per-day.yellow", 15000);
			final int jobsPerDayMax = spooler.getConfig().getIntProperty("spooler.monitor.job-per-day.max", 20000);

			final int subJobsRatio = spooler.getConfig().getIntProperty("spooler.monitor.sub-job-ratio", 3);
			// Sub-job limits are the job limits times the ratio; the defaults give 90, 135 and 180
			// per minute and 30000, 45000 and 60000 per day. The products use int arithmetic, so
			// one past Integer.MAX_VALUE wraps around.
			final int subJobsPerMinuteGreen = jobsPerMinuteGreen * subJobsRatio;
			final int subJobsPerMinuteYellow = jobsPerMinuteYellow * subJobsRatio;
			final int subJobsPerMinuteMax = jobsPerMinuteMax * subJobsRatio;

			final int subJobsPerDayGreen = jobsPerDayGreen * subJobsRatio;
			final int subJobsPerDayYellow = jobsPerDayYellow * subJobsRatio;
			final int subJobsPerDayMax = jobsPerDayMax * subJobsRatio;

			Template template = getVariablesTemplate();
			TemplateDictionary dictionary = TemplateDictionary.create();
			
			// spooler-url
			dictionary.put("serviceUrl", "/oms/spooler-info");

			String dataUrl = "/oms/monitoring-data";
			dictionary.put("monitoringDataUrl", dataUrl);

			String policyUrl = "/oms/crossdomain.xml";
			dictionary.put("policyFileUrl", policyUrl);

			dictionary.put("jobsPerMinuteGreenLimit", jobsPerMinuteGreen);
			dictionary.put("jobsPerMinuteYellowLimit", jobsPerMinuteYellow);
			dictionary.put("jobsPerMinuteUpLimit", jobsPerMinuteMax);
			dictionary.put("jobsPerDayGreenLimit", jobsPerDayGreen);
			dictionary.put("jobsPerDayYellowLimit", jobsPerDayYellow);
			dictionary.put("jobsPerDayUpLimit", jobsPerDayMax);
			dictionary.put("subJobsPerMinuteGreenLimit", subJobsPerMinuteGreen);
			dictionary.put("subJobsPerMinuteYellowLimit", subJobsPerMinuteYellow);
			dictionary.put("subJobsPerMinuteUpLimit", subJobsPerMinuteMax);
			dictionary.put("subJobsPerDayGreenLimit", subJobsPerDayGreen);
			dictionary.put("subJobsPerDayYellowLimit", subJobsPerDayYellow);
			dictionary.put("subJobsPerDayUpLimit", subJobsPerDayMax);
			// The first pass produces the text that the page template receives as "flashVars".
			String flashVars = template.renderToString(dictionary);
			
			template = getMonitorTemplate();
			dictionary = TemplateDictionary.create();
			dictionary.put("flashVars", flashVars);
			dictionary.put("baseUrl", "/oms");
			// Rendered straight into the response writer, which try-with-resources closes
			// afterwards.
			template.render(dictionary, out);
		}
		catch (Exception e) {
			// Failures while reading configuration, loading templates or rendering are passed to
			// processException.
			processException(e, aResponse, "GET");
		}
	}
	
}
