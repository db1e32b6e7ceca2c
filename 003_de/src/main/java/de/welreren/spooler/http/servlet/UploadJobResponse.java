package de.welreren.spooler.http.servlet;

import java.io.Serializable;

/**
 * The response of a UploadJobServlet.
 */
public class UploadJobResponse implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the job locator in string form. It may be null.
   */
  private String jobLocator;


  /**
   * Get the job locator.
   *
   * @return Job locator
   */
  public String getJobLocator() {
    return jobLocator;
  }


  /**
   * Set the job locator.
   *
   * @param jobLocator Job locator
   */
  public void setJobLocator(String jobLocator) {
    this.jobLocator = jobLocator;
  }

}
