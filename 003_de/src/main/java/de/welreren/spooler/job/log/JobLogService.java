/*
 * Contract for writing messages to a job's log and reading that log back as a stream.
 */
package de.welreren.spooler.job.log;

import com.lh.spooler.SpoolJob;

import java.io.InputStream;

public interface JobLogService
{
  void log(SpoolJob aJob, String aMessage) throws Exception;
  
  InputStream getAsStream(SpoolJob aJob) throws Exception;
}
