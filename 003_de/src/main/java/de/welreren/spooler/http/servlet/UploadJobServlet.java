/*
 * Turns a signed multipart POST, holding one file part and any number of form fields, into a
 * spooler job. upload writes the file part to a temporary file and collects the fields. A job
 * named after the uploaded file name is then created and committed with that file, the prefixed
 * fields and two fixed input variables. The client gets an XML job element with the locator, or an
 * error element with status 400 or 500. On failure a created job is aborted, and the temporary
 * file is passed to deletion in a finally block.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import de.welreren.util.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet allows to upload file and create job.
 */
public class UploadJobServlet extends RestServlet {

  private static final long serialVersionUID = 1L;

  private final Logger log = Logger.getLogger("spooler.http.upload-job");

  public static final int k64 = 65536;

  /**
   * Prefix for form-field variable names; see getPrefixedVars.
   */
  private static final String VAR_PREFIX = "OMS:INPUT:HTTP:";

  /**
   * Shared serializer; the aliases name the response root elements job and error.
   */
  protected static final XStream XSTREAM = XStreamFactory.createSerializer();
  static {
    XSTREAM.registerConverter(new UploadJobResponseConverter());
    XSTREAM.registerConverter(new UploadJobErrorResponseConverter());
    XSTREAM.alias("job", UploadJobResponse.class);
    XSTREAM.alias("error", UploadJobErrorResponse.class);
  }


  @Override
  protected boolean isResourceRequiresSignature() {
    return true;
  }


  @Override
  protected boolean isResourceHiddenInPCIMode() {
    return false;
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
  protected UploadResult upload(HttpServletRequest aRequest, File aTempFile) throws Exception {
    UploadResult result = new UploadResult();
    if (!ServletFileUpload.isMultipartContent(aRequest)) throw new BadRequestException("content should be multipart for this request");

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());

    // Parse the request
    List<FileItem> items = null;
    try {
      items = upload.parseRequest(aRequest);
    } catch (FileUploadException e) {
      throw new BadRequestException(e);
    }
    if (items == null) throw new BadRequestException("illegal content for this request");

    // Process the uploaded items
    Iterator<FileItem> iter = items.iterator();
    FileItem fileItem = null;
    Map<String, String> properties = new HashMap<String, String>();
    while (iter.hasNext()) {
      FileItem item = iter.next();

      if (item.isFormField()) {
        properties.put(item.getFieldName(), item.getString());
      } else {

        // store to disk...
        if (fileItem != null) throw new BadRequestException("illegal content for this request");
        try {
          item.write(aTempFile);
          fileItem = item;
          log.debug("written to tempfile[" + aTempFile.getAbsolutePath() + "]");
        } catch (Exception e) {
          // Write failures are not a BadRequestException, so servePostRequest answers them with
          // 500.
          throw new Exception("cannot write to tempfile[" + aTempFile.getAbsolutePath() + "]", e);
        }
      }
    }

    if (fileItem == null) {
      // content item missed
      throw new BadRequestException("illegal content for this request");
    }

    result.setFileItem(fileItem);
    result.setProperties(properties);
    result.setTargetFile(aTempFile);
    return result;
  }


  private Map<String, String> getPrefixedVars(Map<String, String> aVars) {
    Map<String, String> result = new HashMap<String, String>();
    for (String next : aVars.keySet()) {
      // The whole key is upper-cased, so field copies becomes OMS:INPUT:HTTP:COPIES. Fields that
      // differ only in case map to one key, and only one of their values survives.
      result.put((VAR_PREFIX + next).toUpperCase(), aVars.get(next));
    }
    return result;
  }


  private Map<String, String> getSpoolerVars(UploadResult aUploadResult) {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("OMS:INPUT-CLIENT", "OMS.HTTP");
    vars.put("OMS:INPUT-DRIVER", "OMS.HTTP.POST");
    return vars;
  }


  @Override
  protected final void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest,
      HttpServletResponse aResponse) {
    File tempFile = null;
    JobLocator jobLocator = null;
    try {
      tempFile = File.createTempFile("tmp", ".spo");
      UploadResult result = upload(aRequest, tempFile);
      if (result == null || result.getFileItem() == null) throw new BadRequestException("illegal content for this request");

      // The locator is assigned before commit, so a failure from here on leaves a job for abortJob
      // to cancel.
      jobLocator = Spooler.getSpoolerInstance().getJobHandler().createJob(
          new OMSRemoteInterfaceJobID(result.getFileItem().getName()));
      Map<String, String> vars = getPrefixedVars(result.getProperties());
      // The prefix can never produce these fixed names, so no form field overwrites them.
      vars.putAll(getSpoolerVars(result));
      Spooler.getSpoolerInstance().getJobHandler().commitJob(jobLocator, tempFile, vars);

      UploadJobResponse response = new UploadJobResponse();
      response.setJobLocator(jobLocator == null ? null : jobLocator.toString());
      aWriter.write("\n");
      XSTREAM.toXML(response, aWriter);
      aWriter.write("\n");
    } catch (Exception e) {
      // abort job if error occurred
      if (jobLocator != null) {
        try {
          // Errors from the abort are only logged, so the error response is still written.
          Spooler.getSpoolerInstance().getJobHandler().abortJob(jobLocator);
        } catch (Throwable t) {
          log.warn("abort of job[" + jobLocator.toString() + "] failed");
        }
      }

      UploadJobErrorResponse errorResponse = new UploadJobErrorResponse();
      errorResponse.setType(e.getClass().getName());
      errorResponse.setMessage(e.getMessage());

      // BadRequestException maps to 400; it comes from non-multipart content, parse errors or a
      // wrong number of file parts. Anything else, such as a temp-file or spooler failure, maps to
      // 500.
      aResponse.setStatus((e instanceof BadRequestException) ? HttpServletResponse.SC_BAD_REQUEST :
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      aWriter.write("\n");
      XSTREAM.toXML(errorResponse, aWriter);
      aWriter.write("\n");
      log.error(e.getMessage(), e);
    } finally {
      // clean up temp file
      FileUtil.deleteSilently(tempFile, 10, log);
    }
  }

}
