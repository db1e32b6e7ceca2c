/*
 * Contract for exporting one spool job, whose failures surface as IO, interruption or service
 * exceptions.
 */
package de.welreren.spooler.job.export;

import com.lh.spooler.SpoolJob;

import java.io.IOException;

public interface ExportJobService
{
  void export(SpoolJob aJob) throws IOException, InterruptedException, ExportJobServiceException;
}
