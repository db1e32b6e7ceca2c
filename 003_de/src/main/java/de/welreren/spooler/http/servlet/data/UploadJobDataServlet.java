/*
 * Accepts a file for a spool job in two steps, chosen by the action property of a signed POST. A
 * transfer stores the single uploaded multipart file in a temporary file and checks the target
 * folder and file name under the job home directory. It then registers an UploadJobDataClojure in
 * a static InvocationMap shared by all servlet instances and writes the entry ID back as the
 * token. A later commit or rollback looks that token up with take and either moves the temporary
 * file to its target or deletes it. Each successful action answers with the token as plain text;
 * errors go to processException.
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

  /**
   * Content type of every response, whose body is the bare token text.
   */
  public static final String CONTENT_TYPE = "text/plain; charset=utf-8";
  /**
   * Folder under the job home that is used when the request names none.
   */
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
   * Created lazily by getInvocationMap and shared by all servlet instances, so a commit can be
   * served by another instance than its transfer.
   */
  private static InvocationMap< UploadJobDataClojure > INVOCATION_MAP = null;

  /**
    * upload multipart data to temporary file
    * @param aRequest servlet request
    * @param aFile file receiving the uploaded data
    * @return form field parameters of the multipart request
    * @throws Exception any error
    */
  @SuppressWarnings("unchecked")
  protected Map< String, String > upload( final HttpServletRequest aRequest, final File aFile ) throws Exception
  {
    // Non-multipart bodies are rejected before any parsing.
    if( !ServletFileUpload.isMultipartContent( aRequest ) )
      throw new BadRequestException( "illegal content for this request" );

    final ServletFileUpload upload = new ServletFileUpload( new DiskFileItemFactory() );
    List< FileItem > items = null;

    try
    {
      items = upload.parseRequest( aRequest );
    }
    catch( FileUploadException e )
    {
      // Parser errors are reported as bad requests rather than as server errors.
      throw new BadRequestException( e );
    }

    if( items == null )
      throw new BadRequestException( "illegal content for this request" );

    final Iterator<FileItem> iter = items.iterator();
    FileItem fileItem = null;
    Map< String, String > parameters = new HashMap< String, String >();

    while( iter.hasNext() )
    {
      final FileItem item = iter.next();

      if( !item.isFormField() )
      {
        // Only one file part is allowed; a second one aborts even though the first is already
        // written to aFile, which the caller deletes on any exception.
        if( fileItem != null )
          throw new BadRequestException( "illegal content for this request" );

        try
        {
          item.write( aFile );
          fileItem = item;
          log.debug( "written to file[" + aFile.getAbsolutePath() + "]" );
        }
        catch( Exception e )
        {
          throw new Exception( "cannot write to file[" + aFile.getAbsolutePath() + "]", e );
        }
      }
      else
      {
        // Form fields are collected by name; for a repeated name the later value replaces the
        // earlier one.
        parameters.put( item.getFieldName(), item.getString() );
      }
    }

    // A request with form fields only is rejected, so a normal return means aFile holds the
    // uploaded bytes.
    if( fileItem == null )
      throw new BadRequestException( "illegal content for this request" );

    return parameters;
  }

  /**
    * serve transfer request
    * @param aWriter writer
    * @param aRequest request
    * @param aRequestProperties request properties
    * @return token
    * @throws Exception -
    */
  @SuppressWarnings("unchecked")
  private String serveTransferRequest( final PrintWriter aWriter, final HttpServletRequest aRequest, Map< String, String > aRequestProperties ) throws Exception
  {
    File tempFile = null;

    try
    {
      // The upload lands in a fresh temporary file first and reaches the job folder only on
      // commit.
      tempFile = File.createTempFile( "tmpdata", ".spo" );

      final Map< String, String > multipartParameters = upload( aRequest, tempFile );
      // Copying leaves the caller's map unchanged, and putAll lets a multipart form field override
      // a request property of the same name.
      final Map< String, String > requestProperties = new HashMap< String, String >( aRequestProperties );

      requestProperties.putAll( multipartParameters );

      final JobLocator locator = ServletUtil.getJobLocator( requestProperties );
      final String fileName = ServletUtil.getFileName( requestProperties );
      final String folderName = ServletUtil.getFolderName( requestProperties ) != null ?  ServletUtil.getFolderName( requestProperties ) : DEFAULT_FOLDER;

      if( fileName == null )
        throw new BadRequestException( "filename is missing for transfer" );

      final SpoolJob job = Spooler.getSpoolerInstance().getJobHandler().getJob( locator );

      if( job == null )
        throw new BadRequestException( "unknown job[" + locator.toString() + "]" );

      final File jobHome = job.getJobHomeDir();
      // For folder name "a/b" the parent of folder is jobHome/a, not jobHome, so the check below
      // rejects it; only a single name directly under the job home passes.
      final File folder = new File( jobHome, folderName );

      // "." and ".." have the job home as parent but leave it
      if( !folder.getParentFile().equals( jobHome ) || ".".equals( folderName ) || "..".equals( folderName ) )
        throw new BadRequestException( "illegal folder[" + folderName + "]" );

      // An existing folder is reused as it is; only this one level is created, since its parent is
      // the job home.
      folder.mkdir();

      File file = new File( folder, fileName );

      // Same single-name rule as for the folder: for "../x" the parent is folder/.., and for
      // "sub/x" it is folder/sub, so both are rejected.
      if( !file.getParentFile().equals( folder ) )
        throw new BadRequestException( "illegal file[" + fileName + "]" );

      // Early refusal only; onCommit checks the target again when it runs.
      if( file.exists() )
        throw new BadRequestException( "file already exists[" + fileName + "]" );

      // Nothing is moved here; the pending move waits in the map, and the token is read from the
      // entry that push returns.
      final InvocationMapEntry< UploadJobDataClojure > entry = getInvocationMap().push( createInvocationEntry( tempFile, file ) );

      return entry.getID();
    }
    catch( Exception e )
    {
      // Any failure after the temporary file exists removes it, so a temporary file outlives this
      // method only when a map entry refers to it.
      FileUtil.deleteSilently( tempFile, 10, log );

      throw e;
    }
  }

  /**
    * serve commit request
    * @param aWriter writer
    * @param aRequest request
    * @param aRequestProperties request properties
    * @return token
    * @throws Exception -
    */
  @SuppressWarnings("unchecked")
  private String serveCommitRequest( final PrintWriter aWriter, final HttpServletRequest aRequest, Map< String, String > aRequestProperties ) throws Exception
  {
    final Map< String, String > requestProperties = new HashMap< String, String >( aRequestProperties );
    final String token = ServletUtil.getToken( requestProperties );

    if( token == null )
      throw new BadRequestException( "token is missing for commit" );

    final InvocationMapEntry< UploadJobDataClojure > entry = getInvocationMap().take( token );

    // A null result means the map has no entry for this token.
    if( entry == null )
      throw new BadRequestException( "invalid token for commit [" + token + "]" );

    // If onCommit throws, for example because the target appeared meanwhile, the exception reaches
    // processException through servePostRequest.
    entry.getItem().onCommit();

    return token;
  }

  /**
    * serve rollback request
    * @param aWriter writer
    * @param aRequest request
    * @param aRequestProperties request properties
    * @return token
    * @throws Exception -
    */
  @SuppressWarnings("unchecked")
  private String serveRollbackRequest( final PrintWriter aWriter, final HttpServletRequest aRequest, Map< String, String > aRequestProperties ) throws Exception
  {
    final Map< String, String > requestProperties = new HashMap< String, String >( aRequestProperties );
    final String token = ServletUtil.getToken( requestProperties );

    if( token == null )
      throw new BadRequestException( "token is missing for rollback" );

    final InvocationMapEntry< UploadJobDataClojure > entry = getInvocationMap().take( token );

    if( entry == null )
      throw new BadRequestException( "invalid token for rollback [" + token + "]" );

    // Rollback deletes only the temporary file; the target was never created.
    entry.getItem().onRollback();

    return token;
  }

  /**
    * serve request generally
    * @param aWriter writer
    * @param aRequest request
    * @param aResponse response
    * @throws Exception -
    */
  private void serveRequest( final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    @SuppressWarnings("unchecked")
    final Map< String, String > requestProperties = ServletUtil.readRequestProperties( aRequest );
    final String action = ServletUtil.getAction( requestProperties );

    if( action == null )
      throw new BadRequestException( "action is missing" );

    final String token;

    // The action is compared in lower case, so "Commit" and "COMMIT" both select the commit path.
    if( action.toLowerCase().equals( "transfer" ) )
      token =  serveTransferRequest( aWriter, aRequest, requestProperties );
    else if( action.toLowerCase().equals( "commit" ) )
      token =  serveCommitRequest( aWriter, aRequest, requestProperties );
    else if( action.toLowerCase().equals( "rollback" ) )
      token =  serveRollbackRequest( aWriter, aRequest, requestProperties );
    else
      throw new BadRequestException( "unsupported action[" + action + "]" );

    // Written only after the action succeeded; failures throw before any token is written.
    aWriter.write( token );
  }

  @Override
  protected void servePostRequest( final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    // Content type is set before getWriter is called so that the UTF-8 charset applies to the
    // writer.
    addNoCacheHeaders( aResponse );
    aResponse.setContentType( CONTENT_TYPE );

    PrintWriter writer = null;

    try
    {
      writer = aResponse.getWriter();

      serveRequest( writer, aRequest, aResponse );
    }
    catch( Exception e )
    {
      processException( e, aResponse, "POST" );
    }
    finally
    {
      // The writer is closed on success and also after processException has handled an error.
      closeSilently( writer );
    }
  }

  /**
    * create invocation entry
    *
    * @param aSourceFile file used for commit / rollback
    * @param aTargetFile file the upload is moved to on commit
    * @return invocation entry
    * @throws Exception -
    */
  private InvocationMapEntry< UploadJobDataClojure > createInvocationEntry( final File aSourceFile, final File aTargetFile ) throws Exception
  {
    // Only the item is set here; the entry's ID is read after push.
    final InvocationMapEntry< UploadJobDataClojure > entry = new InvocationMapEntry<>();

    entry.setItem( new UploadJobDataClojure( aSourceFile, aTargetFile ) );

    return entry;
  }

  /**
    * get invocation map used by all servlet instances
    *
    * @return invocation map
    * @throws Exception any issue
    */
  private static synchronized InvocationMap<UploadJobDataClojure> getInvocationMap() throws Exception
  {
    // Being static and synchronized, concurrent first requests create and start only one map.
    if( INVOCATION_MAP == null )
    {
      INVOCATION_MAP = new InvocationMap<>();
      INVOCATION_MAP.setDomain("upload-job-data-servlet");
      INVOCATION_MAP.start();
    }

    return INVOCATION_MAP;
  }
}
