/*
 * Exposes a REST-style upload of one file in parts into a job folder, with the work delegated to
 * an UploadService bean from the spooler's application context. POST on the root with multipart
 * form fields creates an upload: the fields, the resolved job locator and target file, and the
 * test-mode flag go to createUpload, and the new ID is returned. PUT /<id>/part/<n> sends one part
 * as a raw octet-stream body or a single-part multipart body and returns that part's MD5 from the
 * service. PUT /<id> commits and returns the data MD5, and DELETE /<id> aborts and echoes the ID.
 * The handler is chosen from the HTTP method and the path shape.
 */
package de.welreren.spooler.http.servlet.data;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;

import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.http.servlet.BadRequestException;
import de.welreren.spooler.http.servlet.ServletUtil;
import de.welreren.spooler.http.upload.Upload;
import de.welreren.spooler.http.upload.UploadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class UploadPartsJobDataServlet extends AbstractHttpServlet
{
  /**
   * Carries the overridden HTTP method into serveRequest, where it selects the switch branch.
   */
  private static enum RequestType {POST, PUT, DELETE};
  private static final long serialVersionUID = 1L;

  public static final String RESPONSE_CONTENT_TYPE = "text/plain; charset=utf-8";

  @Override
  protected boolean isResourceRequiresSignature()
  {
    // Test mode is read from Config on each call, and while it is on no signature is required.
    if (isTestMode()) {
      return false;
    }
    
    return true;
  }

  @Override
  protected boolean isResourceHiddenInPCIMode()
  {
    return false;
  }

  private UploadService getUploadService() {
    // The bean is looked up on each request rather than cached; a bean of another type would fail
    // at the cast.
    UploadService upload = (UploadService) getSpooler().getApplicationContext().getBean("uploadByPartsService");
    if (upload == null) {
      throw new IllegalStateException("uploadByPartsService bean not found");
    }
    
    return upload;
  }
  
  private boolean isTestMode() {
    return Boolean.parseBoolean(Config.getProperty("spooler.http.upload-by-parts.test-mode", "false"));
  }
  
  /**
   * Unlike the transfer in UploadJobDataServlet, this accepts form fields only. Any file part is
   * rejected, because creating an upload carries no data. A non-multipart body makes parseRequest
   * throw a FileUploadException, which becomes a BadRequestException.
   */
  private Map<String, String> getRawRequestParams(HttpServletRequest aRequest) throws BadRequestException {
    ServletFileUpload servletUpload = new ServletFileUpload(new DiskFileItemFactory());
    List<FileItem> items;
    try
    {
      items = servletUpload.parseRequest(aRequest);
    }
    catch (FileUploadException e)
    {
      throw new BadRequestException(e);
    }

    if (items == null)
    {
      throw new BadRequestException("illegal content for this request");
    }

    // Process the uploaded items
    Iterator<FileItem> iter = items.iterator();
    Map<String, String> params = new HashMap<String, String>();
    while (iter.hasNext())
    {
      FileItem item = iter.next();

      if (!item.isFormField())
      {
        throw new BadRequestException("illegal content for this request");
      }

      // form field
      params.put(item.getFieldName(), item.getString());
    }

    return params;    
  }
  
  /**
   * Repeats the folder and file checks of the transfer in UploadJobDataServlet but does not test
   * whether the target exists. It returns the locator and the target file under the keys "locator"
   * and "targetFile" for serveCreateUploadRequest to merge.
   */
  private Map<String, Object> getRequestObjects(Map<String, String> aRequestProperties) throws Exception 
  {
    JobLocator locator = ServletUtil.getJobLocator(aRequestProperties);
    String fileName = ServletUtil.getFileName(aRequestProperties);
    String folderName = ServletUtil.getFolderName(aRequestProperties) != null ? ServletUtil.getFolderName(aRequestProperties)
        : UploadJobDataServlet.DEFAULT_FOLDER;

    if (fileName == null)
    {
      throw new BadRequestException("filename is missing for transfer");
    }

    SpoolJob job = Spooler.getSpoolerInstance().getJobHandler().getJob(locator);
    if (job == null)
    {
      throw new BadRequestException("unknown job[" + locator.toString() + "]");
    }

    File jobHome = job.getJobHomeDir();
    File folder = new File(jobHome, folderName);

    // "a/b" fails because its parent is jobHome/a; ".." keeps jobHome as its literal parent and is
    // caught by the explicit test.
    if (!folder.getParentFile().equals(jobHome) || "..".equals(folderName))
    {
      throw new BadRequestException("illegal folder[" + folderName + "]");
    }

    folder.mkdir();
    File targetFile = new File(folder, fileName);
    // Unlike the transfer servlet, ".." is refused explicitly for the file name as well, since its
    // literal parent is the folder.
    if (!targetFile.getParentFile().equals(folder) || "..".equals(fileName))
    {
      throw new BadRequestException("illegal file[" + fileName + "]");
    }
    
    Map<String, Object> requestObjects = new HashMap<String, Object>();
    requestObjects.put("locator", locator);
    requestObjects.put("targetFile", targetFile);
    
    return requestObjects;
  }
  
  private void serveCreateUploadRequest(PrintWriter aWriter, HttpServletRequest aRequest) throws Exception {
    UploadService uploadService = getUploadService();
    
    Map<String, String> rawRequestParams = getRawRequestParams(aRequest);
    // Later puts win, so a form field named "locator", "targetFile" or "isTestMode" is replaced by
    // the resolved object or flag.
    Map<String, Object> params = new HashMap<String, Object>(rawRequestParams);
    params.putAll(getRequestObjects(rawRequestParams));
    params.put("isTestMode", isTestMode());
    
    Upload upload = uploadService.createUpload(params);
    aWriter.write(upload.getId());
  }
  
  private InputStream getInputStream(HttpServletRequest aRequest) throws FileUploadException, IOException, BadRequestException {
    // A raw body is read directly when the content type is exactly "octet-stream" or
    // "application/octet-stream" after trimming, ignoring case.
    if (aRequest.getContentType() != null && (aRequest.getContentType().trim().equalsIgnoreCase("octet-stream")
        || aRequest.getContentType().trim().equalsIgnoreCase("application/octet-stream"))) {
      return aRequest.getInputStream();
    }
    else {
      // Parts come by PUT, and ServletFileUpload.isMultipartContent answers false for any method
      // but POST, so only the content type is checked.
      boolean isMultipart = FileUploadBase.isMultipartContent(new ServletRequestContext(aRequest));
      // Multipart bodies are parsed into items; any other content is rejected below.
      if (isMultipart) {
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());

        // Parse the request
        List<FileItem> items = upload.parseRequest(aRequest);
        InputStream sourceStream = null;
        // An empty multipart body yields a null stream. Try-with-resources skips closing a null
        // resource, and uploadPart then receives null.
        if (items.size() > 1) {
          throw new BadRequestException("single part of multipart content expected");      
        }
        if (!items.isEmpty()) {
          // Only the first item is read, whether it is a form field or a file part.
          sourceStream = items.get(0).getInputStream();
        }    
        return sourceStream;
      }
      else {
        throw new BadRequestException("content type is not supported");              
      }
    }
  }
  
  private void serveUploadPartRequest(PrintWriter aWriter, HttpServletRequest aRequest) throws Exception {
    String pathInfo = aRequest.getPathInfo();
    // The path was already validated by isUploadPartRequest: "/abc/part/3" splits into "", "abc",
    // "part", "3", so index 1 is the upload ID and index 3 the positive part number.
    String[] tokens = pathInfo.split("\\/");
    String uploadId = tokens[1];
    int partIndex = Integer.parseInt(tokens[3]);
    // The part stream is closed once the service has consumed it, even when uploadPart throws.
    try (InputStream sourceStream = getInputStream(aRequest)) {
      UploadService uploadService = getUploadService();
      String partMd5 = uploadService.uploadPart(uploadId, partIndex, sourceStream);
      aWriter.write(partMd5);          
    }
  }
  
  private String getUploadId(HttpServletRequest aRequest) {
    String pathInfo = aRequest.getPathInfo();
    // For "/abc" the split gives "" and "abc", so index 1 is the ID; the caller has already
    // checked the path with isCommitUploadRequest or isAbortUploadRequest.
    String[] tokens = pathInfo.split("\\/");
    String uploadId = tokens[1];
    return uploadId;
  }
  
  private void serveCommitUploadRequest(PrintWriter aWriter, HttpServletRequest aRequest) throws Exception {
    String uploadId = getUploadId(aRequest);
    UploadService uploadService = getUploadService();
    
    Upload upload = uploadService.commitUpload(uploadId);
    aWriter.write(upload.getDataMd5());
  }

  private void serveAbortUploadRequest(PrintWriter aWriter, HttpServletRequest aRequest) throws Exception {
    String uploadId = getUploadId(aRequest);
    UploadService uploadService = getUploadService();
    
    uploadService.abortUpload(uploadId);
    aWriter.write(uploadId);
  }

  private void serveRequest(HttpServletRequest aRequest, HttpServletResponse aResponse, RequestType aRequestType) throws Exception {
    addNoCacheHeaders(aResponse);
    aResponse.setContentType(RESPONSE_CONTENT_TYPE);
    PrintWriter writer = null;

    try
    {
      writer = aResponse.getWriter();
      String pathInfo = aRequest.getPathInfo();
      // Each branch checks the path shape before dispatching, and any other shape becomes a
      // BadRequestException.
      switch (aRequestType) {
        case POST:
          if (isCreateUploadRequest(pathInfo)) {
            serveCreateUploadRequest(writer, aRequest);
          }
          else {
            throw new BadRequestException("malformed url for create upload");
          }
          break;
        case PUT:
          // The part and commit checks cannot both match, since they require 4 and 2 tokens
          // respectively.
          if (isUploadPartRequest(pathInfo)) {
            serveUploadPartRequest(writer, aRequest);
          }
          else if (isCommitUploadRequest(pathInfo)) {
            serveCommitUploadRequest(writer, aRequest);
          }
          else {
            throw new BadRequestException("malformed url for PUT");
          }
          break;
        case DELETE: 
          if (isAbortUploadRequest(pathInfo)) {
            serveAbortUploadRequest(writer, aRequest);
          }
          else {
            throw new BadRequestException("malformed url for abort upload");
          }
          break;
      }        
    }
    catch (Exception e)
    {
      // Errors are reported with the real method name, so the same handler serves POST, PUT and
      // DELETE.
      processException(e, aResponse, aRequest.getMethod());
    }
    finally
    {
      closeSilently(writer);
    }    
  }

  @Override
  protected void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
  {
    serveRequest(aRequest, aResponse, RequestType.POST);
  }

  @Override
  protected void servePutRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
  {
    serveRequest(aRequest, aResponse, RequestType.PUT);
  }

  @Override
  protected void serveDeleteRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
  {
    serveRequest(aRequest, aResponse, RequestType.DELETE);
  }

  private static boolean isCreateUploadRequest(String aPathInfo) {
    // POST /
    return ((aPathInfo == null) || ("/".equals(aPathInfo)));        
  }
  
  private static boolean isUploadPartRequest(String aPathInfo) {
    if (aPathInfo == null) {
      return false;
    }
    
    // String.split drops trailing empty strings, so "/abc/part/2/" still gives 4 tokens and is
    // accepted.
    String[] tokens = aPathInfo.split("\\/");
    if ((tokens.length != 4) || !"part".equals(tokens[2])) {
      // format: /<upload-id>/part/<part-no>
      return false;
    }

    int partIndex;
    try {
      partIndex = Integer.parseInt(tokens[3]);
    } catch (NumberFormatException e) {
      return false;
    }

    // Part numbers start at 1: "/abc/part/0" is rejected here, and "/abc/part/x" fails the parse
    // above.
    if (partIndex <= 0) {
      return false;
    }
    
    return true;
  }
  
  private static boolean isCommitUploadRequest(String aPathInfo) {
    // PUT /<upload-id>
    if (aPathInfo == null)
    {
      return false;
    }

    String[] tokens = aPathInfo.split("\\/");
    // "/abc" and "/abc/" both give 2 tokens and match, while "/" gives none and "/a/b" gives 3.
    if (tokens.length != 2) 
    {
      return false;
    }
    
    return true;
  }

  private static boolean isAbortUploadRequest(String aPathInfo) {
    // DELETE /<upload-id>
    if (aPathInfo == null)
    {
      return false;
    }

    String[] tokens = aPathInfo.split("\\/");
    // Uses the same shape as the commit path; only the DELETE method tells the two apart.
    if (tokens.length != 2) 
    {
      return false;
    }
    
    return true;
  }
}
