package de.welreren.spooler.http;

import com.lh.spooler.JobLocator;

/**
 * Resolves named job variables for a job, looked up by job locator.
 */
public interface JobVariableProviderInt {

  /**
   * Gets the value of provided variable name.
   *
   * @param aJobLoc of extendable job for which variable is to be returned
   * @param aJobVarName is the name of the variable.
   * @throws Exception
   */
  public String getJobVariable(final JobLocator aJobLoc, final String aJobVarName) throws Exception;
}
