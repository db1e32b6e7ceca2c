/*
 * Accepts a multipart POST, writes its single file part to a temporary file and gathers the other
 * form fields as properties. It then creates a spooler job named after the uploaded file's name
 * and commits the temp file with variables built from those fields plus two fixed input entries.
 * On success an XML "job" response carrying the job locator is written; on any exception an
 * already-created job is aborted and an XML "error" response with the exception class and message
 * is written instead. The temp file is passed for deletion on both paths.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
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
 * servlet to upload jobs.
 */
public class UploadJobServlet extends RestServlet {

  private final static long serialVersionUID = 1L;

  private final Logger log=Logger.getLogger("spooler.http.upload-job");

  public final static int k64=(1<<16);

  private final static String VAR_PREFIX="OMS:INPUT:HTTP:";

  /**
   * Shared by every request; the aliases make "job" and "error" the XML element names for the
   * success and failure response types.
   */
  protected final static XStream XSTREAM;

  static {
    XSTREAM=new XStream();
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
  /**
   * upload file into tempFile
   * @param aRequest
   * @param aTempFile
   * @throws Exception
   */
  protected UploadResult upload(HttpServletRequest aRequest, File aTempFile) throws Exception {
    // Only reached by the return when the request had exactly one file part; every other shape
    // ends in a BadRequestException.
    UploadResult result=new UploadResult();
    Boolean mpContent = ServletFileUpload.isMultipartContent(aRequest);
    if (mpContent) {
      // Parse failures are rewrapped as BadRequestException, so malformed multipart bodies are
      // reported as request errors rather than plain exceptions.
      ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
      List<FileItem> items = null;
      try {
        items = upload.parseRequest(aRequest);
      } catch (FileUploadException e) {
        throw new BadRequestException(e);
      }
      if (items == null) {
        throw new BadRequestException("illegal content for this request");
      }
      Iterator<FileItem> iter = items.iterator();
      FileItem fileItem =null;
      // Repeated field names keep only the value of the last occurrence.
      Map<String, String> properties=new HashMap<String, String>();
      while (iter.hasNext()) {
        FileItem item = iter.next();
        if (!item.isFormField()) {
          // A second file part is rejected; the first one has already been written to aTempFile,
          // which the caller deletes.
          if (fileItem!=null) {
            throw new BadRequestException("illegal content for this request");
          }
          try {
            item.write(aTempFile);
            fileItem=item;
            log.debug("written to tempfile["+aTempFile.getAbsolutePath()+"]");
          } catch (Exception e) {
            throw new Exception("cannot write to tempfile["+aTempFile.getAbsolutePath()+"]", e);
          }
        } else {
          //additional properties
          properties.put(item.getFieldName(), item.getString());
        }
      }
      // A request carrying only form fields has no file and is rejected.
      if (fileItem==null) {
        throw new BadRequestException("illegal content for this request");
      }
      result.setFileItem(fileItem);
      result.setProperties(properties);
      result.setTargetFile(aTempFile);
    } else {
      throw new BadRequestException("content should be multipart for this request");
    }
    return result;
  }

  /**
   * Prefixes and upper-cases each key, e.g. field "priority" becomes "OMS:INPUT:HTTP:PRIORITY";
   * fields differing only in case map to the same key and one value overwrites the other.
   */
  private Map<String, String> getPrefixedVars(Map<String, String> aVars) {
    Map<String, String> result=new HashMap<String, String>();
    for (String next: aVars.keySet()) {
      result.put((VAR_PREFIX+next).toUpperCase(), aVars.get(next));
    }
    return result;
  }
  private Map<String, String> getSpoolerVars(UploadResult aUploadResult) {
    Map<String, String> vars=new HashMap<String, String>();
    vars.put("OMS:INPUT-CLIENT", "OMS.HTTP");
    vars.put("OMS:INPUT-DRIVER", "OMS.HTTP.POST");
    return vars;
  }

  /**
   * The temp file is created before parsing so the finally block can remove it whatever step
   * fails.
   */
  @Override
final protected void servePostRequest(PrintWriter aWriter,
                                        HttpServletRequest aRequest,
                                        HttpServletResponse aResponse) throws Exception {
    File tempFile=null;
    JobLocator jobLocator=null;
    try {
      tempFile=File.createTempFile("tmp", ".spo");
      UploadResult result=upload(aRequest, tempFile);
      if (result==null || result.getFileItem()==null) {
        throw new BadRequestException("illegal content for this request");
      }
      // The job ID is built from the client-supplied file name of the uploaded part.
      jobLocator=Spooler.getSpoolerInstance().getJobHandler().createJob(
          new OMSRemoteInterfaceJobID(result.getFileItem().getName()));
      Map<String, String> vars=getPrefixedVars(result.getProperties());
      // The fixed keys lack the "OMS:INPUT:HTTP:" prefix, so form fields cannot overwrite them.
      vars.putAll(getSpoolerVars(result));
      Spooler.getSpoolerInstance().getJobHandler().commitJob(jobLocator, tempFile, vars);
      UploadJobResponse response=new UploadJobResponse();
      response.setJobLocator(jobLocator==null ? null : jobLocator.toString());
      aWriter.write("\n");
      XSTREAM.toXML(response, aWriter);
      aWriter.write("\n");
    } catch (Exception e) {
      //if something is wrong, abort possibly created job
      if (jobLocator!=null) {
        // Abort is attempted only if createJob returned; a failing abort is just logged so the
        // error response is still written.
        try {
          Spooler.getSpoolerInstance().getJobHandler().abortJob(jobLocator);
        } catch (Exception ex) {
          log.warn("abort of job["+jobLocator.toString()+"] failed");
        }
      }
      UploadJobErrorResponse errorResponse=new UploadJobErrorResponse();
      errorResponse.setType(e.getClass().getName());
      // The message may be null for exceptions created without one.
      errorResponse.setMessage(e.getMessage());
      aWriter.write("\n");
      XSTREAM.toXML(errorResponse, aWriter);
      aWriter.write("\n");
      log.error(e.getMessage(), e);
    } finally {
      // Runs after both the success and the error response.
      FileUtil.deleteSilently(tempFile, 10, log);
    }
  }
}
