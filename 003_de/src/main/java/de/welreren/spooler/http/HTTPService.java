package de.welreren.spooler.http;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.net.URL;
import java.util.List;

/**
 * URL builders for the spooler's HTTP endpoints; implementations decide the paths and query
 * parameters.
 */
public interface HTTPService {

  /**
   * @return a protocol, server is listening for.
   */
  public String getProtocol();

  /**
   * @return a host-name, server is listening for.
   */
  public String getHost();

  /**
   * @return a port, server is listening for.
   */
  public int getPort();

  /**
   * protocol as returned by getProtocol() could be `virtual`, it means: null or empty String will return a nonempty protocol.
   *
   * @return a real protocol, server is listening for.
   */
  public String getPublicProtocol();

  /**
   * host as returned by getHost() could be `virtual`, it means: null or empty String will return a nonempty host-name.
   *
   * @return a real host-name, server is listening for.
   */
  public String getPublicHost();

  /**
   * port as returned by getPort() could be `virtual`, it means: 0 will return a "default" port for a configured protocol.
   *
   * @return a real port, server is listening for.
   */
  public int getPublicPort();

  /**
   * isSnapshot and aUserDescriptor are passed through to the built URL; their encoding is up to
   * the implementation.
   */
  public URL getJobHistoryURL(final JobLocator aJobLocator, final boolean isSnapshot, final UserDescriptor aUserDescriptor) throws Exception;

  /**
   * @param aJobLocator for job.
   */
  public URL getJobVariablesURL(final JobLocator aJobLocator) throws Exception;

  public URL getJobPreviewCompressedURL(final UserDescriptor aUserDescriptor, final JobLocator aJobLocator, final long aObjectId, final int aOptions) throws Exception;

  public URL getJobPreviewURL(final UserDescriptor aUserDescriptor, final JobLocator aJobLocator, final long aObjectId, final int aOptions) throws Exception;

  /**
   * Two overloads: one takes a locator range, the other an explicit list of jobs, both paged by
   * aPageSize.
   */
  public URL getJobsExportCSVURL(final UserDescriptor aUserDescriptor, final String aHeader, final JobLocator aFromJobLocator, final JobLocator
          aToJobLocator, final int aPageSize) throws Exception;

  public URL getJobsExportCSVURL(final UserDescriptor aUserDescriptor, final String aHeader, final List<JobLocator> aJobLocators, final int
          aPageSize) throws Exception;

  public URL getJobLogURL(final JobLocator aJobLocator, final String aLogName, final ObjectLocator aObjectLocator) throws Exception;

  public URL getPrintersExportURL(final UserDescriptor aUserDescriptor, final String aStType, final int aOutputSetting) throws Exception;

  public URL getPrintersImportURL(final UserDescriptor aUserDescriptor, final int aOption) throws Exception;

  public URL getProcessTerminateCallbackUrl(final JobLocator aJobLocator, final String aCallbackId) throws Exception;

  /**
   * Gets the URL of the server's debug data
   *
   * @param aUserDescriptor the user containing the ticket to access the data
   * @param aOptions use this integer as string to select info to show as in filter
   * @throws Exception
   */
  public URL getServerDebugDataURL(final UserDescriptor aUserDescriptor, int aOptions) throws Exception;

  /**
   * Gets the internal data URL for the given job's data
   *
   * @param aProtocol to be forced
   * @param aHost to be forced
   * @param aPort to be forced
   * @param aJobLocator of the original spooler
   * @param aObjectId of the job data object
   * @return the resolved job data file.
   * @throws Exception when requested file could not be transformed to URL
   */
  public URL getJobDataURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final long aObjectId) throws Exception;

  /**
   * Gets the compressed internal data URL for the given job's data
   *
   * @param aProtocol to be forced
   * @param aHost to be forced
   * @param aPort to be forced
   * @param aJobLocator of the original spooler
   * @param aObjectId of the job data object
   */
  public URL getJobDataCompressedURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final long aObjectId) throws Exception;

  /**
   * Gets the data URL for the named data of the given store job object.
   *
   * @param aProtocol to be forced
   * @param aHost to be forced
   * @param aPort to be forced
   * @param aJobLocator of the source job to get the object(name) from.
   * @param aName is the common name of all objects/document with this very name.
   * @param aObjectId is the unique id of a particular document.
   */
  public URL getDataURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final String aName, final long aObjectId) throws
          Exception;

  /**
   * Gets the compressed data URL for the named data of the given store job object.
   *
   * @param aProtocol to be forced
   * @param aHost to be forced
   * @param aPort to be forced
   * @param aName is the common name of all objects/document with this very name.
   * @param aObjectId is the unique id of a particular document.
   * @return the resolved job data file.
   */
  public URL getDataCompressedURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final String aName, final long aObjectId) throws
          Exception;

  /**
   * Gets the remote URL of the current job's data
   *
   * @param aProtocol to be forced
   * @param aHost to be forced
   * @param aPort to be forced
   * @throws Exception
   */
  public URL getJobRemoteUrl(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator) throws Exception;

  /**
   * local protocol, host and port are returned
   */
  public URL getJobRemoteUrl(final JobLocator aJobLocator) throws Exception;

  /**
   * Transforms file from the job working directory to HTTP url.
   *
   * @param aPath the path for URL
   * @throws Exception if URL cannot be created.
   */
  public URL getJobRemoteFileUrl(final JobLocator aJobLoc, final String aPath) throws Exception;
}
