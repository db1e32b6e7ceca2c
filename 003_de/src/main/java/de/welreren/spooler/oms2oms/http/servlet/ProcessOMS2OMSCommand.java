/*
 * Accepts an HTTP POST whose "message" parameter carries an XML-serialized OMS2OMSMessage, turns
 * it back into an object with the serializer from SerializerFactory and passes it to the spooler's
 * OMS2OMS service. init must run before any request, since it sets both fields. The reply body is
 * "OK" on success; on any failure it is the stack trace text instead, and the error is also
 * logged.
 */
package de.welreren.spooler.oms2oms.http.servlet;

import com.lh.spooler.Spooler;

import de.welreren.io.AbstractSerializer;
import de.welreren.io.SerializerFactory;
import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.OMS2OMSService;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The servlet implementation. Messages from different workstations are entry
 * point.
 * 
 */
public class ProcessOMS2OMSCommand extends AbstractHttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger.
	 */
	public static final Logger log = Logger.getLogger("spooler.oms2oms.http.receiver");

	private OMS2OMSService service;
	private AbstractSerializer serializer;

	@Override
	protected boolean isResourceRequiresSignature() {
		return true;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return false;
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		serializer = SerializerFactory.getSerializer();
		service = Spooler.getSpoolerInstance().getOMS2OMSService();
	}

	@Override
	protected void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		PrintWriter out = null;
		try {
			out = aResponse.getWriter();
			String messageString = aRequest.getParameter("message");
			// A missing parameter or XML holding some other type fails here, for example with
			// ClassCastException on the cast, and lands in the catch below, so "OK" is written
			// only after processMessage returns.
			service.processMessage((OMS2OMSMessage) serializer.fromXML(messageString));
			out.write("OK");
			out.flush();
		} catch (Throwable t) {
			t.printStackTrace(out);
			out.flush();
			log.error("can't accept oms2oms message", t);
			return;
		} finally {
			closeSilently(out);
		}
	}
}
