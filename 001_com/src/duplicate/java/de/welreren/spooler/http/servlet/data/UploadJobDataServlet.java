/*
 * Accepts a two-phase upload of a single file into a spool job's home directory over POST. A
 * "transfer" action writes the multipart file part to a temporary file. It resolves the job and a
 * target path from the request properties merged with the form fields. It then parks the pending
 * move in a shared, lazily started invocation map and returns the entry ID. A later "commit" or
 * "rollback" action passes that ID as token, which takes the entry out of the map and calls
 * onCommit or onRollback on it. On success the plain-text response body is that token.
 */
package de.welreren.spooler.http.servlet.data;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;

import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.http.servlet.BadRequestException;
import de.welreren.spooler.http.servlet.ServletUtil;
import de.welreren.util.FileUtil;
import de.welreren.util.invocation.InvocationMap;
import de.welreren.util.invocation.InvocationMapEntry;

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

public class UploadJobDataServlet extends AbstractHttpServlet
{
  private static final long serialVersionUID = 1L;
  
  private final Logger log = Logger.getLogger("spooler.http.upload-job-data");

  public static final String CONTENT_TYPE = "text/plain; charset=utf-8";

  public static final String DEFAULT_FOLDER = "eoms-http";
  
  @Override
  protected boolean isResourceRequiresSignature()
  {
    return true;
  }
  
  @Override
  protected boolean isResourceHiddenInPCIMode()
  {
    return false;
  }

  /**
   * Shared by every instance of this servlet and created only inside getInvocationMap, so read it
   * through that synchronized method rather than directly.
   */
  private static InvocationMap<UploadJobDataClojure> INVOCATION_MAP = null;

  /** Uploads the specified file and returns the content of the multipart form
   *  fields (if any) as a name-value map.
   */
  protected Map<String, String> upload(HttpServletRequest aRequest, File aFile) throws Exception
  {
    // Non-multipart requests are rejected before parsing, so aFile keeps whatever content it
    // already had.
    if (!ServletFileUpload.isMultipartContent(aRequest))
    {
      throw new BadRequestException("illegal content for this request");
    }

    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Parse the request
    List<FileItem> items = null;
    try
    {
      items = upload.parseRequest(aRequest);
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
    FileItem fileItem = null;
    Map<String, String> parameters = new HashMap<String, String>();
    // Form fields may come in any number, and a repeated field name keeps its last value; file
    // parts must number exactly one.
    while (iter.hasNext())
    {
      FileItem item = iter.next();

      if (!item.isFormField())
      {
        // A second file part aborts the request even though the first one has already been written
        // to aFile.
        if (fileItem != null)
        {
          throw new BadRequestException("illegal content for this request");
        }
        try
        {
          // A write failure is wrapped in a plain Exception, not a BadRequestException, so the
          // caller sees it as a different kind of failure than bad input.
          item.write(aFile);
          fileItem = item;
          log.debug("written to file[" + aFile.getAbsolutePath() + "]");
        }
        catch (Exception e)
        {
          throw new Exception("cannot write to file[" + aFile.getAbsolutePath() + "]", e);
        }
      }
      else
      {
        // regular form field
        parameters.put(item.getFieldName(), item.getString());
      }
    }

    // A body holding only form fields is rejected as well.
    if (fileItem == null)
    {
      throw new BadRequestException("illegal content for this request");
    }

    return parameters;
  }

  private String serveTransferRequest(PrintWriter aWriter,
                                      HttpServletRequest aRequest,
                                      Map<String, String> aRequestProperties) throws Exception
  {
    File tempFile = null;

    try
    {
      // The temporary file is created before the upload so that the catch block below can delete
      // it on any later failure.
      tempFile = File.createTempFile("tmpdata", ".spo");

      // 1. upload to temporary location
      Map<String, String> multipartParameters = upload(aRequest, tempFile);
      // The copy is made first and the multipart fields are put over it, so a form field wins over
      // a request property with the same key.
      Map<String, String> requestProperties = new HashMap<String, String>(aRequestProperties);
      requestProperties.putAll(multipartParameters);
      JobLocator locator = ServletUtil.getJobLocator(requestProperties);
      String fileName = ServletUtil.getFileName(requestProperties);
      String folderName = ServletUtil.getFolderName(requestProperties) != null ? ServletUtil.getFolderName(requestProperties) : DEFAULT_FOLDER;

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

      // The folder must be a direct child of the job home. "a/b" gives parent jobHome/a and fails
      // the first test. ".." keeps jobHome as its literal parent, because File does not normalise
      // paths, so it needs the explicit check.
      if (!folder.getParentFile().equals(jobHome) || "..".equals(folderName))
      {
        throw new BadRequestException("illegal folder[" + folderName + "]");
      }

      // The result of mkdir is ignored, so a folder that already exists is simply reused.
      folder.mkdir();
      File file = new File(folder, fileName);
      // The same direct-child rule applies to the file name: "x/y" has parent folder/x and is
      // rejected.
      if (!file.getParentFile().equals(folder))
      {
        throw new BadRequestException("illegal file[" + fileName + "]");
      }

      // The existence check here only guards the transfer; onCommit checks again, because the
      // target may appear before the commit arrives.
      if (file.exists())
      {
        throw new BadRequestException("file already exists[" + fileName + "]");
      }

      // 2. push this item onto the queue
      InvocationMapEntry<UploadJobDataClojure> entry = getInvocationMap().push(createInvocationEntry(tempFile, file));

      // 3. return an ID to the caller. the caller has to
      // either confirm or rollback the file upload. In both cases the
      // InvocationMapEntry will receive an "onCommit" or "onRollback" call.
      return entry.getID();
    }
    catch (Exception e)
    {
      // something went wrong -> delete the temporary file
      FileUtil.deleteSilently(tempFile, 10, log);

      // The temporary file is deleted only on failure; on success it is owned by the queued entry
      // until commit, rollback or expiry.
      throw e;
    }
  }

  /**
   * take removes the entry, so a token works once: a second commit or rollback with it gets
   * "invalid token". If onCommit throws, the entry is already out of the map and is not handed on
   * to onRollback or onExpired.
   */
  private String serveCommitRequest(PrintWriter aWriter,
                                    HttpServletRequest aRequest,
                                    Map<String, String> aRequestProperties) throws Exception
  {
    Map<String, String> requestProperties = new HashMap<String, String>(aRequestProperties);
    String token = ServletUtil.getToken(requestProperties);

    if (token == null)
    {
      throw new BadRequestException("token is missing for commit");
    }

    InvocationMapEntry<UploadJobDataClojure> entry = getInvocationMap().take(token);

    if (entry == null)
    {
      throw new BadRequestException("invalid token for commit [" + token + "]");
    }

    entry.getItem().onCommit();

    return token;
  }

  /**
   * Mirrors serveCommitRequest but calls onRollback, which deletes the temporary file.
   */
  private String serveRollbackRequest(PrintWriter aWriter, HttpServletRequest aRequest, Map<String, String> aRequestProperties) throws Exception
  {
    Map<String, String> requestProperties = new HashMap<String, String>(aRequestProperties);
    String token = ServletUtil.getToken(requestProperties);

    if (token == null)
    {
      throw new BadRequestException("token is missing for rollback");
    }

    InvocationMapEntry<UploadJobDataClojure> entry = getInvocationMap().take(token);

    if (entry == null)
    {
      throw new BadRequestException("invalid token for rollback [" + token + "]");
    }

    entry.getItem().onRollback();

    return token;
  }

  private void serveRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
  {
    Map<String, String> requestProperties = ServletUtil.readRequestProperties(aRequest);

    // The action is matched case-insensitively, so "Commit" and "COMMIT" both commit.
    String action = ServletUtil.getAction(requestProperties);
    String token = null;

    if (action == null)
    {
      throw new BadRequestException("action is missing");
    }
    else if (action.toLowerCase().equals("transfer"))
    {
      token = serveTransferRequest(aWriter, aRequest, requestProperties);
    }
    else if (action.toLowerCase().equals("commit"))
    {
      token = serveCommitRequest(aWriter, aRequest, requestProperties);
    }
    else if (action.toLowerCase().equals("rollback"))
    {
      token = serveRollbackRequest(aWriter, aRequest, requestProperties);
    }
    else
    {
      throw new BadRequestException("unsupported action[" + action + "]");
    }

    // The token is written only after a handler returns, so a failing handler writes nothing here
    // and the exception reaches servePostRequest.
    aWriter.write(token);
  }

  @Override
  protected void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
  {
    // The headers and the charset are set before getWriter, because the servlet API takes the
    // writer's encoding from the content type in force when the writer is obtained.
    addNoCacheHeaders(aResponse);
    aResponse.setContentType(CONTENT_TYPE);
    PrintWriter writer = null;

    try
    {
      writer = aResponse.getWriter();
      serveRequest(writer, aRequest, aResponse);
    }
    catch (Exception e)
    {
      processException(e, aResponse, "POST");
    }
    finally
    {
      closeSilently(writer);
    }
  }

  private InvocationMapEntry<UploadJobDataClojure> createInvocationEntry(File aSourceFile, File aTargetFile) throws Exception
  {
    InvocationMapEntry<UploadJobDataClojure> entry = new InvocationMapEntry<UploadJobDataClojure>();

    entry.setItem(new UploadJobDataClojure(aSourceFile, aTargetFile));

    return entry;
  }

  /**
   * Being static and synchronized, concurrent first requests create and start exactly one map, and
   * the domain is set before start.
   */
  private static synchronized InvocationMap<UploadJobDataClojure> getInvocationMap() throws Exception
  {
    if (INVOCATION_MAP == null)
    {
      INVOCATION_MAP = new InvocationMap<UploadJobDataClojure>();
      INVOCATION_MAP.setDomain("upload-job-data-servlet");
      INVOCATION_MAP.start();
    }

    return INVOCATION_MAP;
  }
}
