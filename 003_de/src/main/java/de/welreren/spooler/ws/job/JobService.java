package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.query.LiveQueryID;

import java.net.URL;
import java.util.Collection;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.AuthenticationException;

/**
 * defines the service-interface for job-handling
 */
public interface JobService {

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
   JobEnumeration findByExternalSystemID( String aID )
      throws
         JobServiceException;


	/**
	 * finds a job by locator
	 * @param aLocator the locator of the job
	 * @return the job or <code>null</code>, if no job can be found
	 * @throws JobServiceException error on find
	 */
	@Secured("ROLE_USER")
	JobEnumeration findByLocator(JobLocator aLocator) throws JobServiceException;

	/**
	 * finds a (structured) job by locator
	 * @param aLocator the locator of the job
	 * @return the (structured) job or <code>null</code>, if no job can be found
	 * @throws JobServiceException error on find
	 */
	@Secured("ROLE_USER")
	JobEnumerationStructured findStructuredByLocator(JobLocator aLocator) throws JobServiceException;
	
	/**
	 * aborts a job by locator
	 * @param aLocator the locator of the job 
	 * @throws JobServiceException error on abort
	 */
	@Secured("ROLE_ABORT-JOB")
	void abort(JobLocator aLocator) throws JobServiceException;

	/**
	 * deletes a job by locator
	 * @param aLocator the locator of the job
	 * @throws JobServiceException error on delete
	 */
	@Secured("ROLE_DELETE-JOB")
	void delete(JobLocator aLocator) throws JobServiceException;
	
	/**
	 * retrieves a preview of a job by locator
	 * @param aLocator the locator of the job
	 * @param aCompress indicates if the preview has be compressed
	 * @param aMaxSize max preview-size
	 * @return the descriptor of the preview
	 * @throws JobServiceException error on retrieval
	 */
	@Secured("ROLE_PREVIEW-JOB")
	JobPreviewDescriptor getPreview(JobLocator aLocator, boolean aCompress, long aMaxSize) throws JobServiceException;
	
	/**
	 * retrieve the history-URL of a job by locator
	 * @param aLocator the locator of the job
	 * @return the history-URL of the job
	 * @throws JobServiceException error on retrieval
	 */
	@Secured("ROLE_USER")
	URL getHistoryURL(JobLocator aLocator) throws JobServiceException;
	
	/**
	 * repeat a job by locator
	 * @param aLocator the locator of the job
	 * @param aPrinterLocator the printer to use for repeating
	 * @param aStartPage start-page for partial repeat
	 * @param aEndPage end-page for partial repeat
	 * @param aForce force flag
	 * @throws JobServiceException error on repeat
	 */
	@Secured("ROLE_REPEAT-JOB")
	void repeat(JobLocator aLocator, PrinterLocator aPrinterLocator, long aStartPage, long aEndPage, boolean aForce) throws JobServiceException;
	
	/**
	 * updates the marker variable of a job by locator
	 * @param aLocator the locator of the job
	 * @param aOn <code>true</code>, if marker is on, otherwise <code>false</code>
	 * @throws JobServiceException error on update
	 */
	@Secured("ROLE_USER")
	void updateMarkerVariable(JobLocator aLocator, boolean aOn) throws JobServiceException;
	
	/**
	 * retrieves the endpoints of a job by locator 
	 * @param aLocator the locator of the job
	 * @return the endpoints of the job
	 * @throws JobServiceException error on retrieval
	 */
	@Secured("ROLE_USER")
	Collection<JobEndpoint> getEndpoints(JobLocator aLocator) throws JobServiceException;

}
