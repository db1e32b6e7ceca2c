/*
 * Implements an upload split into separate HTTP calls, with storage delegated to the UploadService
 * bean "uploadByPartsService". POST on the servlet root with form fields creates an upload and
 * answers its ID; PUT on /{id}/part/{n} sends one part as a raw octet-stream body or a single
 * multipart item; PUT on /{id} commits and DELETE on /{id} aborts. The target path is fixed at
 * creation from the job locator, folder and file name fields, each checked to be a single path
 * name. serveRequest routes by method and path shape, sets the status and hands every error to
 * processException.
 */
package de.welreren.spooler.http.servlet.data;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;

import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.http.servlet.BadRequestException;
import de.welreren.spooler.http.servlet.ServletUtil;
import de.welreren.spooler.http.upload.PartNotFoundException;
import de.welreren.spooler.http.upload.UploadNotFoundException;
import de.welreren.spooler.http.upload.UploadService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.fileupload.util.Streams;

public class UploadPartsJobDataServlet extends AbstractHttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final String RESPONSE_CONTENT_TYPE = "text/plain; charset=utf-8";

  @Override
  protected boolean isResourceRequiresSignature()
  {
    // Signing is switched off only when the test-mode property parses as true, which parseBoolean
    // decides ignoring case.
    return isNotTestMode();
  }

  @Override
  protected boolean isResourceHiddenInPCIMode()
  {
    return false;
  }

  @Nonnull
  private UploadService getUploadService()
  {
    // Looked up by name from the spooler's application context on every call.
    return (UploadService) getSpooler().getApplicationContext().getBean( "uploadByPartsService" );
  }

  private boolean isNotTestMode()
  {
    return !Boolean.parseBoolean( Config.getProperty( "spooler.http.upload-by-parts.test-mode", "false" ) );
  }

  @Nonnull
  private Map< String, String > getRawRequestParams( @Nonnull HttpServletRequest aRequest ) throws BadRequestException
  {
    // Used only for the create request, whose fields are small form values.
    final ServletFileUpload servletUpload = new ServletFileUpload( new DiskFileItemFactory() );
    final List<FileItem> items;
    try
    {
      items = servletUpload.parseRequest( aRequest );
    }
    catch( FileUploadException e )
    {
      throw new BadRequestException( e );
    }

    if( items == null )
    {
      throw new BadRequestException( "request has no fields" );
    }

    final Iterator<FileItem> iter = items.iterator();
    final Map< String, String > params = new HashMap<>();

    while( iter.hasNext() )
    {
      final FileItem item = iter.next();
      // Any file part makes the create request invalid; part data is sent through PUT instead.
      if( !item.isFormField() )
        throw new BadRequestException( "request should contain form fields only" );

      // For a repeated field name the later value replaces the earlier one.
      params.put( item.getFieldName(), item.getString() );
    }

    return params;
  }

  @Nonnull
  private BiFunction< String, Path, Path > getTargetPath( @Nonnull final Map< String, String > aRequestProperties )
      throws BadRequestException
  {
    final String fileName = ServletUtil.getEncodedProperty( "file", aRequestProperties );
    if( fileName == null )
    {
      throw new BadRequestException( String.format( "property \"%s\" with file name is missing", "file" ) );
    }

    // Falls back to "eoms-http" when the request names no folder.
    final String folderName = ServletUtil.getFolderName( aRequestProperties, "eoms-http" );
    assert folderName != null;

    if( !isSingleName( folderName ) )
      throw new BadRequestException( "illegal folder[" + folderName + "]" );

    if( !isSingleName( fileName ) )
      throw new BadRequestException( "illegal file[" + fileName + "]" );

    final JobLocator locator = ServletUtil.getJobLocator( aRequestProperties );

    // Outside test mode a locator is required; in test mode it may be missing.
    if( isNotTestMode() && locator == null )
      throw new BadRequestException( "job locator is missing for transfer" );

    if( locator == null )
    {
      // Without a locator the target lies under the Path the service passes in; both returned
      // functions ignore their first argument.
      return ( id, path ) -> path.resolve( folderName ).resolve( fileName );
    }

    // The job is resolved once, at creation, so later parts and the commit use the job home found
    // now.
    final SpoolJob job = Spooler.getSpoolerInstance().getJobHandler().getJob( locator );
    if( job == null )
    {
      throw new BadRequestException( "unknown job[" + locator + "]" );
    }

    final Path targetFolder = job.getJobHomeDir().toPath();
    // Folder and file were checked as single names, so the result stays exactly two levels below
    // the job home.
    return ( id, path ) -> targetFolder.resolve( folderName ).resolve( fileName );
  }

  private void serveCreateUploadRequest( @Nonnull final PrintWriter aWriter, @Nonnull final HttpServletRequest aRequest )
      throws BadRequestException
  {
    final Map< String, String > requestProperties = getRawRequestParams( aRequest );
    final BiFunction< String, Path, Path > getTargetPath = getTargetPath( requestProperties );

    aWriter.write( getUploadService().createUpload( getTargetPath ) );
  }

  @Nonnull
  private InputStream getInputStream( @Nonnull final HttpServletRequest aRequest )
      throws FileUploadException, IOException, BadRequestException
  {
    final String contentType = aRequest.getContentType();

    // "application/octet-stream" or the bare value "octet-stream" matches, compared after trimming and ignoring case.
    if( contentType != null && ( contentType.trim().equalsIgnoreCase( "octet-stream" )
        || contentType.trim().equalsIgnoreCase( "application/octet-stream" ) ) )
    {
      // The raw body is returned; the try-with-resources in serveUploadPartRequest closes it.
      return aRequest.getInputStream();
    }

    // Parts come by PUT, and ServletFileUpload.isMultipartContent answers false for any method but
    // POST, so only the content type is checked.
    final boolean isMultipart = FileUploadBase.isMultipartContent( new ServletRequestContext( aRequest ) );

    // This branch handles multipart bodies with the item iterator; other content types are
    // rejected below.
    if( isMultipart )
    {
      // No item factory is given, so items are streamed straight from the request instead of being
      // stored first.
      final ServletFileUpload upload = new ServletFileUpload();
      final FileItemIterator iter = upload.getItemIterator( aRequest );
      InputStream sourceStream = null;

      if( iter.hasNext() )
      {
        final FileItemStream item = iter.next();
        // The item is buffered because hasNext closes the current item stream.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Copying with close set to true closes the item stream afterwards; the whole part is held
        // in memory.
        Streams.copy( item.openStream(), buffer, true );
        sourceStream = new ByteArrayInputStream( buffer.toByteArray() );
      }

      // A second item makes the request invalid even though the first was read.
      if( iter.hasNext() )
      {
        throw new BadRequestException( "single part of multipart content expected" );
      }

      // A multipart body with no item leaves sourceStream null, so requireNonNull throws
      // NullPointerException, which processException then handles.
      return Objects.requireNonNull( sourceStream );
    }

    // Any other content type, including a missing one, ends here.
    throw new BadRequestException( "content type is not supported" );
  }

  private void serveUploadPartRequest( @Nonnull final PrintWriter aWriter, @Nonnull final HttpServletRequest aRequest )
      throws IOException, BadRequestException, FileUploadException, UploadNotFoundException
  {
    // For path "/abc/part/3", split gives "", "abc", "part", "3", so index 3 holds 3;
    // isUploadPartRequest has already checked it is a positive int.
    final int partIndex = Integer.parseInt( aRequest.getPathInfo().split( "/" )[3] );
    final String uploadId = getUploadId( aRequest );
    final UploadService uploadService = getUploadService();
    // The stream is closed after the service call, whether it returns or throws.
    try( final InputStream sourceStream = getInputStream( aRequest ) )
    {
      final String partMd5 = uploadService.uploadPart( uploadId, partIndex, sourceStream );
      aWriter.write( partMd5 );
    }
  }

  @Nonnull
  private String getUploadId( @Nonnull final HttpServletRequest aRequest )
  {
    final String[] tokens = aRequest.getPathInfo().split( "/" );
    // The upload ID is the first segment after the leading slash, so "/abc" and "/abc/part/2" both
    // give "abc".
    return tokens[1];
  }

  private void serveCommitUploadRequest( @Nonnull final PrintWriter aWriter, @Nonnull final HttpServletRequest aRequest )
      throws IOException, PartNotFoundException, UploadNotFoundException
  {
    // Answers the string commitUpload returns; no status is set here.
    final String token = getUploadService().commitUpload( getUploadId( aRequest ) );
    aWriter.write( token );
  }

  private void serveAbortUploadRequest( @Nonnull final PrintWriter writer, @Nonnull final HttpServletRequest aRequest )
      throws IOException, UploadNotFoundException
  {
    final String result = getUploadService().abortUpload( getUploadId( aRequest ) );
    writer.write( result );
  }

  private void serveRequest(
      @Nonnull final HttpServletRequest aRequest,
      @Nonnull final HttpServletResponse aResponse,
      @Nonnull final RequestType aRequestType )
      throws ServletException
  {
    // Headers and content type are set before getWriter so the UTF-8 charset applies to the
    // writer.
    addNoCacheHeaders( aResponse );
    aResponse.setContentType( RESPONSE_CONTENT_TYPE );

    try( final PrintWriter writer = aResponse.getWriter() )
    {
      try
      {
        final String pathInfo = aRequest.getPathInfo();
        switch( aRequestType )
        {
          case POST:
            if( isCreateUploadRequest( pathInfo ) )
            {
              serveCreateUploadRequest( writer, aRequest );
              // Create answers 201 and a stored part 202; commit and abort keep the default
              // status.
              aResponse.setStatus( 201 );
            }
            else
            {
              throw new BadRequestException( "malformed url for create upload" );
            }
            break;
          case PUT:
            // Part URLs split into four tokens and commit URLs into two, so the order of these two
            // checks never decides between them.
            if( isUploadPartRequest( pathInfo ) )
            {
              serveUploadPartRequest( writer, aRequest );
              aResponse.setStatus( 202 );
            }
            else if( isCommitUploadRequest( pathInfo ) )
            {
              serveCommitUploadRequest( writer, aRequest );
            }
            else
            {
              throw new BadRequestException( "malformed url for PUT" );
            }
            break;
          case DELETE:
            if( isAbortUploadRequest( pathInfo ) )
            {
              serveAbortUploadRequest( writer, aRequest );
            }
            else
            {
              throw new BadRequestException( "malformed url for abort upload" );
            }
            break;
        }
      }
      catch( Exception e )
      {
        // Bad URLs and service exceptions alike go to processException with the request's actual
        // HTTP method name.
        processException( e, aResponse, aRequest.getMethod() );
      }
    }
    catch( IOException e )
    {
      // An IOException that escapes the inner handling is rethrown wrapped in ServletException.
      throw new ServletException( e );
    }
  }

  @Override
  protected void servePostRequest( final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    serveRequest( aRequest, aResponse, RequestType.POST );
  }

  @Override
  protected void servePutRequest( final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    serveRequest( aRequest, aResponse, RequestType.PUT );
  }

  @Override
  protected void serveDeleteRequest( final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    serveRequest( aRequest, aResponse, RequestType.DELETE );
  }

  private enum RequestType
  {
    POST,
    PUT,
    DELETE
  }

  private static boolean isSingleName( @Nonnull final String aName )
  {
    // Empty, "." and ".." are rejected before parsing.
    if( aName.isEmpty() || ".".equals( aName ) || "..".equals( aName ) )
      return false;

    try
    {
      final Path path = Paths.get( aName );
      // One name without a root passes: "a.txt" is accepted, "dir/a.txt" has two names and
      // "/a.txt" has a root. Paths.get uses the default file system, so separators follow the
      // platform.
      return path.getRoot() == null && path.getNameCount() == 1
        && !".".equals( path.toString() ) && !"..".equals( path.toString() );
    }
    catch( InvalidPathException e )
    {
      // A name the platform cannot parse as a path, such as one containing a NUL character, counts
      // as not single.
      return false;
    }
  }

  private static boolean isCreateUploadRequest( @Nullable final String aPathInfo )
  {
    // Create is the servlet root, with or without a trailing slash.
    return aPathInfo == null || "/".equals( aPathInfo );
  }

  private static boolean isUploadPartRequest( final String aPathInfo )
  {
    if( aPathInfo == null )
      return false;

    final String[] tokens = aPathInfo.split( "/" );
    // "/abc/part/3" splits into four tokens; a trailing slash adds none, since split drops
    // trailing empty strings.
    if( tokens.length != 4 )
      return false;

    if( !"part".equals( tokens[2] ) )
      return false;

    try
    {
      final int partIndex = Integer.parseInt( tokens[3] );
      // Part numbers start at 1; "0", negative values and numbers beyond int range all fail.
      return partIndex > 0;
    }
    catch( NumberFormatException e )
    {
      return false;
    }
  }

  private static boolean isCommitUploadRequest( @Nullable final String aPathInfo )
  {
    // "/abc" splits into "" and "abc", and "/abc/" also gives two tokens because the trailing
    // empty string is dropped.
    return aPathInfo != null && aPathInfo.split( "/" ).length == 2;
  }

  private static boolean isAbortUploadRequest( @Nullable final String aPathInfo )
  {
    // Same shape as commit; the HTTP method tells them apart in serveRequest.
    return aPathInfo != null && aPathInfo.split( "/" ).length == 2;
  }
}
