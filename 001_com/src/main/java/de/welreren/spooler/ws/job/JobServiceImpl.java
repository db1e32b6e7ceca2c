/*
 * Implements the job web-service operations on top of the spooler obtained from the injected
 * SpoolerFactory. Each call fetches the spooler again and works through its job handler, printer
 * manager, user service or HTTP service, wrapping unexpected failures in a JobServiceException
 * that carries the cause's message, while JobServiceExceptions raised on purpose are rethrown
 * unchanged. Endpoint listing walks a job's child tree down to its leaves and turns each leaf into
 * a JobEndpoint with download URLs for the files in its job home directory. The setters must be
 * called before any operation, since start and stop only log.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.input.SAPInterfaceJobID;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.job.log.FileJobLogService;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.query.LiveQueryID;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.user.UserDescriptor;
import de.welreren.util.VolFileUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobServiceImpl implements JobService
{
   /**
    * logger
    */
   private static final Logger log = Logger.getLogger( "spooler.ws.job-service" );

   /**
    * spooler
    */
   private SpoolerFactory factory;

   /**
    * session-token's service
    */
   private OMSSpoolerSessionTokenService sessionTokenService;

   /**
    * live-query's service
    */
   private LiveQueryService liveQueryService;

   /**
    * Creates instance
    */
   public JobServiceImpl()
   {
   }

   /**
    * Initializing
    */
   public void start() throws Exception
   {
      log.info( "started" );
   }

   /**
    * Destroying
    */
   public void stop()
   {
      log.info( "stopped" );
   }

   /**
    * @param aFactory factory to set
    */
   public void setFactory( SpoolerFactory aFactory )
   {
      factory = aFactory;
   }

   /**
    * @param aSessionTokenService session-token service to set
    */
   public void setSessionTokenService( OMSSpoolerSessionTokenService aSessionTokenService )
   {
      sessionTokenService = aSessionTokenService;
   }

   /**
    * @param aLiveQueryService live-query service to set
    */
   public void setLiveQueryService( LiveQueryService aLiveQueryService )
   {
      liveQueryService = aLiveQueryService;
   }

   @Override
   public JobsResponse queryJobs( JobsRequest aRequest )
      throws
         AuthenticationException,
         JobServiceException
   {
      try
      {
         if( false )
            throw (JobServiceException)null;
         // This always throws, and a plain RuntimeException is not an AuthenticationException, so
         // every call ends in the JobServiceException built in the last catch.
         throw new RuntimeException( "deprecated" );
      }
      catch( AuthenticationException e )
      {
         throw e;
      }
      catch( JobServiceException e )
      {
         throw e;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( "can not execute query", t );
      }
   }

   @Override
   public void releaseLiveQuery( LiveQueryID aID )
      throws
         AuthenticationException
   {
      try
      {
         // The live query is released only when its session token is known to the token service;
         // an unknown token is reported as an authentication failure.
         OMSSpoolerSessionToken sessionToken = sessionTokenService.find( aID.getSessionToken() );
         if( sessionToken == null )
         {
            throw new AuthenticationServiceException( "unknown session-token: " + aID.getSessionToken() );
         }
         liveQueryService.unregister( aID );
      }
      catch( AuthenticationException e )
      {
         throw e;
      }
      catch( Throwable t )
      {
         // Any other failure, including one from unregister, is also turned into an
         // AuthenticationServiceException, so callers only ever receive AuthenticationException
         // subtypes from this method.
         throw new AuthenticationServiceException( "can not release live-query", t );
      }
   }

   @Override
   public JobEnumerationStructured findStructuredByLocator( JobLocator aLocator )
      throws
         JobServiceException
   {
      try
      {
         JobEnumerationStructured result = null;
         // A locator with no matching job yields null rather than an exception.
         SpoolJob job = factory.getSpooler().getJobHandler().getJob( aLocator );
         if( job != null )
            result = JobEnumerationUtil.toStructuredEnumeration( job );
         return result;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public JobEnumeration findByLocator( JobLocator aLocator )
      throws
         JobServiceException
   {
      try
      {
         JobEnumeration result = null;
         // Same lookup as findStructuredByLocator, converted to the flat enumeration instead.
         SpoolJob job = factory.getSpooler().getJobHandler().getJob( aLocator );
         if( job != null )
            result = JobEnumerationUtil.toEnumeration( job );
         return result;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public JobEnumeration findByExternalSystemID( String aID )
      throws
         JobServiceException
   {
      try
      {
         JobEnumeration result = null;
         InputInterfaceJobID inputInterfaceJobID = null;
         if( aID != null )
         {
            // Matching ignores case and surrounding blanks: " LFN:42" becomes "lfn:42", and the
            // digits after the four-character prefix give SAPInterfaceJobID 42. A non-numeric rest
            // makes Integer.valueOf throw, which the last catch wraps.
            String id = aID.toLowerCase().trim();
            if( id.startsWith( "lfn:" ) )
            {
               inputInterfaceJobID = new SAPInterfaceJobID( Integer.valueOf( id.substring( 4 ) ) );
            }
         }
         // Null input and any prefix other than lfn: end here.
         if( inputInterfaceJobID == null )
         {
            throw new JobServiceException( "unknown type of external-system-id: " + aID );
         }
         JobLocator locator = factory.getSpooler().getJobHandler().getJobLocator( inputInterfaceJobID );
         // An ID that maps to no job locator returns null, as does a locator whose job
         // findByLocator no longer finds.
         if( locator != null )
         {
            result = findByLocator( locator );
         }
         return result;
      }
      catch( JobServiceException e )
      {
         throw e;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public void delete( JobLocator aLocator )
      throws JobServiceException
   {
      try
      {
         // Removal is left entirely to the job handler; this layer adds no existence check, and
         // the handler's failures come back as JobServiceException with the cause's message.
         factory.getSpooler().getJobHandler().removeJob( aLocator );
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public void abort( JobLocator aLocator )
      throws JobServiceException
   {
      try
      {
         // As with delete, checking the locator is up to the job handler.
         factory.getSpooler().getJobHandler().abortJob( aLocator );
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   /**
    * Describes a printer endpoint: the job enumeration, a data entry naming the source file with
    * its remote URL, and one entry per further file in the job home directory.
    */
   private void addPrinterEndPoint( SpoolJob aJob, List<JobEndpoint> aList )
      throws
         Exception
   {
      SpoolerInt spooler = factory.getSpooler();
      JobEndpoint point = new JobEndpoint();
      point.setJob( JobEnumerationUtil.toEnumeration( aJob ) );
      JobLocator locator = aJob.getJobLocator();
      String jobData = aJob.getSourceName();
      JobEndpointData data = new JobEndpointData();
      // Only the last path element is exposed as the name, e.g. /spool/jobs/17/data.ps gives
      // data.ps.
      data.setName( jobData != null ? new File( jobData ).getName() : null );
      data.setUrl( spooler.getHTTPService().getJobRemoteUrl( locator ) );
      point.setJobData( data );
      List<JobEndpointData> logs = new ArrayList<JobEndpointData>();
      File jobHome = aJob.getJobHomeDir();
      // listFiles returns null when the home is not a readable directory; the endpoint then gets
      // an empty log list.
      File[] files = jobHome.listFiles();
      if( files != null )
      {
         for( int i = 0; i < files.length; i++ )
         {
            // The source name is compared, ignoring case, with each file's absolute path; when the
            // job has no source name, the first test below rejects every file.
            File file = files[i];
            // regular files except the job data and the job's log-file
            if( !file.isDirectory() && jobData != null && !jobData.equalsIgnoreCase( file.getAbsolutePath() ) && !FileJobLogService.FILE_NAME.equalsIgnoreCase( file.getName() ) )
            {
               JobEndpointData log = new JobEndpointData();
               log.setName( file.getName() );
               log.setUrl( spooler.getHTTPService().getJobRemoteFileUrl( locator, file.getName() ) );
               logs.add( log );
            }
            else if( file.getName().toLowerCase().startsWith( "eoms" ) )
            {
               // Reached for directories, the source file, the job log and, without a source name,
               // every file; of these only names starting with eoms in any case are listed, e.g.
               // EOMS_result.txt.
               JobEndpointData log = new JobEndpointData();
               log.setName( file.getName() );
               log.setUrl( spooler.getHTTPService().getJobRemoteFileUrl( locator, file.getName() ) );
               logs.add( log );
            }
         }
      }
      point.setJobLogs( logs );
      aList.add( point );
   }

   /**
    * Builds a program endpoint like addPrinterEndPoint, but with no job data entry, and it also
    * drops files that VolFileUtil.isVolFileForFileLink ties to the source file. Both branches need
    * a source name, so a job without one lists no files at all.
    */
   private void addProgramEndPoint( SpoolJob aJob, List<JobEndpoint> aList )
      throws
         Exception
   {
      SpoolerInt spooler = factory.getSpooler();
      JobEndpoint point = new JobEndpoint();
      point.setJob( JobEnumerationUtil.toEnumeration( aJob ) );
      JobLocator locator = aJob.getJobLocator();
      String jobData = aJob.getSourceName();
      File jobDataFile = jobData != null ? new File( jobData ) : null; 
      List<JobEndpointData> logs = new ArrayList<JobEndpointData>();
      File jobHome = aJob.getJobHomeDir();
      File[] files = jobHome.listFiles();
      if( files != null )
      {
         for( int i = 0; i < files.length; i++ )
         {
            File file = files[i];
            // Starts false, so a file is listed only when one of the branches below accepts it.
            boolean processFile = false;
            log.debug( "found jobendpoint file[" + file.getAbsolutePath() + "] size[" + file.length() + "]" );
            if( !file.isDirectory() && jobData != null && !jobData.equalsIgnoreCase( file.getAbsolutePath() ) && !FileJobLogService.FILE_NAME.equalsIgnoreCase( file.getName() ) )
            {
               log.debug( "local processing of jobendpoint file[" + file.getAbsolutePath() + "]" );
               processFile = !VolFileUtil.isVolFileForFileLink( file, jobDataFile );
            }
            else 
            {
               log.debug( "eoms processing of jobendpoint file[" + file.getAbsolutePath() + "]" );
               if( jobData != null &&
                   file.getName().toLowerCase().startsWith( "eoms" ) 
               )
               {
                  processFile = !VolFileUtil.isVolFileForFileLink( file, jobDataFile );
               }
            }
            if( processFile )
            {
               log.debug( "processed jobendpoint file[" + file.getAbsolutePath() + "]" );
               JobEndpointData log = new JobEndpointData();
               log.setName( file.getName() );
               log.setUrl( spooler.getHTTPService().getJobRemoteFileUrl( locator, file.getName() ) );
               logs.add( log );
            }
         }
      }
      point.setJobLogs( logs );
      aList.add( point );
   }

   private void addEndPoint( SpoolJob aJob, List<JobEndpoint> aList )
      throws
         Exception
   {
      // a non-empty LOCALQUEUE tag marks a printer endpoint
      boolean printerEndPoint;
      // Example: a LOCALQUEUE of three blanks trims to empty and selects the program endpoint,
      // just as a missing variable does.
      String localQueue = aJob.getVar( "LOCALQUEUE" );
      if( printerEndPoint = ( localQueue != null ) && ( localQueue.trim().length() > 0 ) )
      {
         addPrinterEndPoint( aJob, aList );
      }
      else
      {
         addProgramEndPoint( aJob, aList );
      }

   }

   @Override
   public Collection<JobEndpoint> getEndpoints( JobLocator aLocator )
      throws JobServiceException
   {
      try
      {
         // The requested job must exist; the endpoints returned are its leaf descendants, which is
         // the job itself only when it has no children.
         SpoolJob job = factory.getSpooler().getJobHandler().getJob( aLocator );
         if( job == null )
         {
            throw new JobServiceException( "unknown job: " + aLocator );
         }
         List<JobEndpoint> list = new ArrayList<JobEndpoint>();
         // For a job with children A and B, where B has children C and D, the list is A, C, D in
         // the order getChilds returns them.
         List<SpoolJob> endpoints = collectEndpoints( job, new ArrayList<SpoolJob>() );
         for( SpoolJob next : endpoints )
         {
            addEndPoint( next, list );
         }
         return list;
      }
      catch( JobServiceException e )
      {
         // Rethrown as is so the unknown-job message is not wrapped a second time.
         throw e;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   /**
    * Depth-first walk that appends the leaves to aList and returns that same list; getChilds must
    * not return null here.
    */
   private List<SpoolJob> collectEndpoints( SpoolJob aJob, List<SpoolJob> aList )
   {
      List<SpoolJob> childs = aJob.getChilds();
      if( childs.isEmpty() )
      {
         // that's the endpoint
         aList.add( aJob );
      }
      else
      {
         for( SpoolJob next : childs )
         {
            collectEndpoints( next, aList );
         }
      }
      return aList;
   }

   @Override
   public URL getHistoryURL( JobLocator aLocator )
      throws JobServiceException
   {
      try
      {
         SpoolerInt spooler = factory.getSpooler();
         // The job is checked before the user, so an unknown locator is reported even when no user
         // can be resolved.
         SpoolJob job = spooler.getJobHandler().getJob( aLocator );
         if( job == null )
         {
            throw new JobServiceException( "unknown job: " + aLocator );
         }
         UserDescriptor descriptor = null;
         SecurityContext ctx = SecurityContextHolder.getContext();
         if( ctx != null )
         {
            Authentication auth = ctx.getAuthentication();
            if( auth != null )
            {
               // The principal's toString serves as the user name; a missing security context,
               // missing authentication or unknown name all lead to the cannot-find-user error
               // below.
               String name = auth.getPrincipal().toString();
               descriptor = factory.getSpooler().getUserService().findByName( name );
            }
         }
         if( descriptor == null )
         {
            throw new JobServiceException( "cannot find user" );
         }
         return spooler.getHTTPService().getJobHistoryURL( aLocator, false, descriptor );
      }
      catch( JobServiceException e )
      {
         throw e;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public JobPreviewDescriptor getPreview( JobLocator aLocator, boolean aCompressed, long aMaxSize )
      throws
         JobServiceException
   {
      try
      {
         SpoolerInt spooler = factory.getSpooler();
         SpoolJob job = spooler.getJobHandler().getJob( aLocator );
         if( job == null )
         {
            throw new JobServiceException( "unknown job: " + aLocator );
         }
         // A true NOVIEW job variable blocks the preview before any URL is built.
         if( job.getBooleanVariable( "NOVIEW" ) )
         {
            throw new JobServiceException( "job's preview denied: " + aLocator );
         }
         String dataType = job.getVar( "DATATYPE" );
         // aCompressed picks the compressed or the plain preview URL; aMaxSize is passed on and
         // echoed in the descriptor together with the job's DATATYPE variable.
         URL url = aCompressed ? spooler.getHTTPService().getJobPreviewCompressedURL( null, aLocator, aMaxSize, -1 ) : spooler.getHTTPService().getJobPreviewURL( null, aLocator, aMaxSize, -1 );
         JobPreviewDescriptor result = new JobPreviewDescriptor();
         result.setLocator( aLocator );
         result.setCompressed( aCompressed );
         result.setURL( url );
         result.setDataType( dataType );
         result.setMaxSize( aMaxSize );
         return result;
      }
      catch( JobServiceException e )
      {
         throw e;
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public void repeat( JobLocator aJob, PrinterLocator aPrinter, long aPageFrom, long aPageTo, boolean aIsPrinterFixed )
      throws
         JobServiceException
   {
      try
      {
         // resolving target printer
         PrinterDescriptor printer = null;
         // A null printer locator, or one the printer manager cannot resolve, leaves printerID
         // null, which repeatJob receives as is; the page range is passed on unchecked.
         if( aPrinter != null )
         {
            printer = factory.getSpooler().getPrinterManager().findByLocator( aPrinter );
         }
         String printerID = (printer != null) ? printer.getName() : null;
         // repeat job
         factory.getSpooler().getJobHandler().repeatJob( aJob, printerID, aPageFrom, aPageTo, aIsPrinterFixed );
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }

   @Override
   public void updateMarkerVariable( JobLocator aJob, boolean aValue )
      throws JobServiceException
   {
      try
      {
         factory.getSpooler().getConfig();
         // If no property has the key "spooler.marker-variable",
         // "oms-marker" is used.
         String name = Config.getProperty( "spooler.marker-variable", "oms-marker" );
         // Boolean.toString stores the flag as the text true or false.
         String value = Boolean.toString( aValue );
         factory.getSpooler().getJobHandler().setJobVariable( aJob, name, value );
      }
      catch( Throwable t )
      {
         throw new JobServiceException( t.getMessage(), t );
      }
   }
}
