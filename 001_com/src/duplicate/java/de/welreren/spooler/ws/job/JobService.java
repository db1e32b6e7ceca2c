/*
 * Declares the job operations offered to remote clients: looking jobs up by locator or
 * external-system ID, aborting, deleting, repeating, previewing, setting a marker flag and listing
 * a job's endpoint outputs. Each method carries a Spring Security @Secured role, ROLE_USER for
 * reads and the marker update and a dedicated role for abort, delete, preview and repeat. Failures
 * are reported as JobServiceException; queryJobs and releaseLiveQuery also declare Spring's
 * AuthenticationException.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.query.LiveQueryID;

import java.net.URL;
import java.util.Collection;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.AuthenticationException;

public interface JobService
{
   @Secured("ROLE_USER")
   JobsResponse queryJobs( JobsRequest aRequest )
      throws
         AuthenticationException,
         JobServiceException;

   @Secured("ROLE_USER")
   void releaseLiveQuery( LiveQueryID aID )
      throws
         AuthenticationException;

   @Secured("ROLE_USER")
   JobEnumeration findByLocator( JobLocator aLocator )
      throws
         JobServiceException;

   @Secured("ROLE_USER")
   JobEnumeration findByExternalSystemID( String aID )
      throws
         JobServiceException;

   @Secured("ROLE_USER")
   JobEnumerationStructured findStructuredByLocator( JobLocator aLocator )
      throws
         JobServiceException;

   /**
    * Abort, delete, preview and repeat each name their own role instead of ROLE_USER, so holding
    * ROLE_USER alone does not grant these operations.
    */
   @Secured("ROLE_ABORT-JOB")
   void abort( JobLocator aLocator )
      throws
         JobServiceException;
   
   @Secured("ROLE_DELETE-JOB")
   void delete( JobLocator aLocator )
      throws
         JobServiceException;
   
   @Secured("ROLE_PREVIEW-JOB")
   JobPreviewDescriptor getPreview( JobLocator aLocator, boolean aCompressed, long aMaxSize )
   throws
      JobServiceException;
   
   @Secured("ROLE_USER")
   URL getHistoryURL( JobLocator aLocator )
      throws
         JobServiceException;
   
   @Secured("ROLE_REPEAT-JOB")
   void repeat( JobLocator aJob, PrinterLocator aPrinter, long aPageFrom, long aPageTo, boolean aIsPrinterFixed )
      throws
         JobServiceException;

   @Secured("ROLE_USER")
   void updateMarkerVariable( JobLocator aJob, boolean aValue )
      throws
         JobServiceException;
   
   @Secured("ROLE_USER")
   Collection<JobEndpoint> getEndpoints( JobLocator aLocator )
      throws
         JobServiceException;
}
