/*
 * Answers a GET with an XML list of a spool job's variables, the job being located from the
 * request by ServletUtil. Unless PCI mode is enabled, the spooler's global variables are merged
 * in, and they replace job variables that have the same name. Only values that are not blank are
 * listed. An unknown job yields the text "unknown-job: " plus its locator inside the root element.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Lists the variables of a spool job as XML.
 */
public class GetJobVariables extends AbstractHttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger("spooler.http.get-job-variables");

    @Override
    protected boolean isResourceRequiresSignature() {
        return true;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        PrintWriter out = null;
        try {
            JobLocator locator = ServletUtil.getJobLocator(aRequest);

            ServletUtil.setAccessControlAllowOriginHeader(aResponse);
            aResponse.addHeader("Access-Control-Allow-Methods", "GET");
            // The headers and content type are set before getWriter is called, as the servlet API
            // requires.
            aResponse.setContentType("text/xml");
            out = aResponse.getWriter();

            SpoolJob job = JobHandlerUtil.getJob(locator);
            out.write("<variables>");
            if (job != null)
                traceJobVariables(out, job);
            else
                out.write("unknown-job: " + locator.toString());
            out.write("</variables>");
        } catch (Exception e) { processException(e, aResponse,"GET"); }
          finally { closeSilently(out);
        }
    }

    /**
     * Adds the global variables into the map passed in and returns that same map. Because putAll
     * overwrites, a global value wins over a job value with the same key.
     */
    private Map withGlobalVariables(Map aVars) {
        if (!isPCIModeEnabled()) {
            Map globalVars = Spooler.getSpoolerInstance().getVariables().getVariablesMap();
            aVars.putAll(globalVars);
        }
        return aVars;
    }

    private void traceJobVariables(PrintWriter aWriter, SpoolJob aJob) throws Exception {
        Map vars = withGlobalVariables(aJob.getAllVariables());
        for (Map.Entry entry : (Set<Map.Entry>) vars.entrySet()) {
            Object value = entry.getValue();
            String valueStr = value == null ? "" : String.valueOf(value);
            // Values that are null or blank, such as "  ", are skipped. Names are XML-escaped, and
            // a value such as a]]>b becomes a]]]]><![CDATA[>b, so its CDATA section cannot end
            // early.
            if (valueStr.trim().length() > 0)
                aWriter.write("\n"
                        + "<variable>\n"
                        + " <name>" + StringEscapeUtils.escapeXml(String.valueOf(entry.getKey())) + "</name>\n"
                        + " <value><![CDATA[" + valueStr.replace("]]>", "]]]]><![CDATA[>") + "]]></value>\n"
                        + "</variable>"
                        );
        }
    }


}
