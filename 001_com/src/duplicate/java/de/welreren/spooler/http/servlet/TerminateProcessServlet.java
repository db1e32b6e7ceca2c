/*
 * Takes a POST whose body is a process in XML and asks the spooler's EOMS process service to
 * terminate it for the job given by the info-job-id and job-id parameters. A shared XStream
 * instance, set up once in the static block, reads the body through the process and EOMS wrapper
 * converters and accepts only the listed types and packages. Bad parameters or unreadable XML
 * throw BadRequestException before termination is tried. A failure during termination is answered
 * with HTTP 500.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.welreren.oms.invoker.service.process.Process;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.welreren.spooler.eoms.rest.EOMSWrapper;
import de.welreren.spooler.eoms.rest.EOMSWrapperConverter;
import de.welreren.spooler.eoms.rest.ProcessConverter;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TerminateProcessServlet extends RestServlet {

	private static final long serialVersionUID = 1L;

	protected static final XStream XSTREAM = new XStream();

	static {
		XSTREAM.registerConverter(new ProcessConverter());
		XSTREAM.registerConverter(new EOMSWrapperConverter());

		XSTREAM.alias("eoms", EOMSWrapper.class);
		XSTREAM.alias("process", Process.class);

		// NONE clears all permissions first, so only the types allowed after it can be read; any
		// other type makes fromXML fail, and getProcess turns that into a bad request.
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
		XSTREAM.allowTypes(new Class[] { String.class, Date.class, Process.class, EOMSWrapper.class });
		XSTREAM.allowTypeHierarchy(Collection.class);
		XSTREAM.allowTypeHierarchy(Map.class);
		XSTREAM.allowTypeHierarchy(Map.Entry.class);
		XSTREAM.allowTypesByWildcard(new String[] {
				"com.welreren.oms.invoker.service.process.**",
				"de.welreren.spooler.eoms.rest.**" });
	}

	@Override
	protected boolean isResourceRequiresSignature() {
		return true;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return false;
	}

	@Override
	protected final void servePostRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) throws Exception {
		// Both inputs are parsed first, so invalid input throws before the service is called.
		JobLocator jobLocator=getJobLocator(aRequest);
		Process process=getProcess(aRequest);

		try {
			Map processProperties = process.getProperties();
			// A process without properties gets a new map, so the origin marker is always set
			// before termination.
			processProperties=processProperties==null?(new HashMap()):processProperties;
			processProperties.put("EOMS:TERMINATED-ORIGIN","http-callback");
			process.setProperties(processProperties);
			
			Spooler.getSpoolerInstance().getEOMSProcessService().terminateProcess(jobLocator, process);
		} catch (final Exception e) {
			// A failure of termination itself is answered with 500 and the exception message; it
			// is not rethrown.
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"can't terminate process: " + e.getMessage());
		}
	}

	/**
	 * Reads both ids from the parameter map; a missing or non-numeric value fails Long.parseLong
	 * and becomes a BadRequestException with a generic message.
	 */
	private JobLocator getJobLocator(final HttpServletRequest aRequest) throws BadRequestException {
		long infoJobId;
		long jobId;
		try {
			final Map<String, String> properties = ServletUtil.readRequestProperties(aRequest);
			infoJobId=Long.parseLong(properties.get("info-job-id"));
			jobId=Long.parseLong(properties.get("job-id"));
		} catch (final Exception e) {
			throw new BadRequestException("incorrect parameters");
		}
		return new JobLocator(infoJobId,jobId);
	}

	private Process getProcess(final HttpServletRequest aRequest) throws BadRequestException {
		try {
			// The body is read through the request's reader, so its charset follows the request's
			// character encoding.
			return (Process) XSTREAM.fromXML(aRequest.getReader());
		} catch (final Exception e) {
			throw new BadRequestException("can't parse process object: " + e.getMessage());
		}
	}

}
