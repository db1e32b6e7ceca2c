/*
 * Streams a stored job data file back to the client on a signed POST request. The job locator and
 * file name are read from the request properties, and the file is fetched from the job data
 * provider that HTTPServiceFactory supplies. Its bytes are copied to the response in 64 KiB
 * chunks. Errors before any bytes are written go to processException; once writing has started
 * they are only logged.
 */
package de.welreren.spooler.http.servlet.data;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;
import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.http.servlet.BadRequestException;
import de.welreren.spooler.http.servlet.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DownloadJobDataServlet extends AbstractHttpServlet
{
  private static final long serialVersionUID = 1L;

  private final Logger log = Logger.getLogger( "spooler.http.servlet.download-job-data-servlet");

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

  @Override
  protected void servePostRequest( final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
  {
    FileInputStream in = null;
    OutputStream out = null;
    boolean dataSent=false;

    try
    {
      final Map<String, String> p = ServletUtil.readRequestProperties( aRequest );

      final JobLocator locator = ServletUtil.getJobLocator( p );
      final String fileName = ServletUtil.getFileName( p );

      // Both values are required, so a request lacking either ends as a bad request before the
      // provider is asked.
      if( locator == null )
        throw new BadRequestException( "joblocator is missing" );

      if( fileName == null )
        throw new BadRequestException( "filename is missing" );

      final JobDataProviderInt provider = HTTPServiceFactory.getJobDataProvider();

      // Since the file name is required above, the file comes from getData and the content type is
      // sent as UNKNOWN.
      final File file = fileName!=null ? provider.getData( locator, fileName ) : provider.getJobData( locator );
      final String fileType = fileName!=null ? "UNKNOWN" : provider.getJobDataType( locator );

      in = new FileInputStream( file );
      out = aResponse.getOutputStream();

      aResponse.setContentType( fileType );
      // The length is taken from the file size on disk, so the body must be the whole file.
      aResponse.setHeader("Content-Length", String.valueOf( file.length() ) );

      final byte[] buf = new byte[64*1024];
      int count;

      // read returns -1 at end of file, which ends the loop; a zero count keeps looping.
      while( ( count = in.read( buf ) ) >= 0 )
      {
        dataSent= true;
        out.write( buf, 0, count );
      }
    }
    catch( Exception e )
    {
      // After the first chunk the response already has content, so an error response can no longer
      // be sent and the failure is only logged.
      if( dataSent )
        log.error( "exception occurred during sending data", e );
      else
        processException( e, aResponse, "POST" );
    }
    finally
    {
      closeSilently( in );
      closeSilently( out );
    }
  }
}
