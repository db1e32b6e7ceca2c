/*
 * Handles a signed POST that terminates a job's process. The job comes from the info-job-id and
 * job-id parameters, and the process is read as XML from the request body. The process gets the
 * property EOMS:TERMINATED-ORIGIN=http-callback before the spooler's EOMS process service
 * terminates it. One XStream instance, set up when the class loads, serves every request.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.xstream.XStreamFactory;
import com.welreren.oms.invoker.service.process.Process;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.welreren.spooler.eoms.rest.EOMSWrapper;
import de.welreren.spooler.eoms.rest.EOMSWrapperConverter;
import de.welreren.spooler.eoms.rest.ProcessConverter;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TerminateProcessServlet extends RestServlet {

  private static final long serialVersionUID = 1L;

  protected static final XStream XSTREAM = XStreamFactory.createSerializer();
  static {
    XSTREAM.registerConverter(new ProcessConverter());
    XSTREAM.registerConverter(new EOMSWrapperConverter());
    XSTREAM.alias("eoms", EOMSWrapper.class);
    XSTREAM.alias("process", Process.class);
    // Clearing all permissions first leaves only what the next lines allow: null, primitives,
    // String, Process, EOMSWrapper, any Collection or Map type, and every class in Process's
    // package or its subpackages.
    XSTREAM.addPermission(NoTypePermission.NONE);
    XSTREAM.addPermission(NullPermission.NULL);
    XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
    XSTREAM.allowTypes(new Class[] {String.class, Process.class, EOMSWrapper.class});
    XSTREAM.allowTypeHierarchy(Collection.class);
    XSTREAM.allowTypeHierarchy(Map.class);
    XSTREAM.allowTypesByWildcard(new String[] {Process.class.getPackage().getName() + ".**"});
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
  protected final void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest,
      HttpServletResponse aResponse) throws Exception {
    // Both lookups run outside the try block, so their BadRequestException leaves this method
    // instead of becoming a 500 below.
    JobLocator jobLocator = getJobLocator(aRequest);
    Process process = getProcess(aRequest);
    try {
      Map processProperties = process.getProperties();
      // A process without properties gets a new map, so the origin marker can be added.
      processProperties = processProperties == null ? new HashMap() : processProperties;
      processProperties.put("EOMS:TERMINATED-ORIGIN", "http-callback");
      process.setProperties(processProperties);
      Spooler.getSpoolerInstance().getEOMSProcessService().terminateProcess(jobLocator, process);
    } catch (Exception e) {
      aResponse.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "can't terminate process: " + e.getMessage());
    }
  }


  /**
   * A missing parameter reaches Long.parseLong as null and fails like a non-numeric one; both
   * become BadRequestException.
   */
  private JobLocator getJobLocator(HttpServletRequest aRequest) throws BadRequestException {
    long infoJobId;
    long jobId;
    try {
      Map<String, String> properties = ServletUtil.readRequestProperties(aRequest);
      infoJobId = Long.parseLong(properties.get("info-job-id"));
      jobId = Long.parseLong(properties.get("job-id"));
    } catch (Exception e) {
      throw new BadRequestException("incorrect parameters");
    }

    return new JobLocator(infoJobId, jobId);
  }


  private Process getProcess(HttpServletRequest aRequest) throws BadRequestException {
    try {
      // Fails on bodies that are not XML, that name a type not allowed above, or whose root is not
      // a Process.
      return (Process) XSTREAM.fromXML(aRequest.getReader());
    } catch (Exception e) {
      throw new BadRequestException("can't parse process object: " + e.getMessage());
    }
  }

}
