/*
 * Appends timestamped messages as HTML fragments to a per-job history file in the job's home
 * directory, and reads that file back as a stream. Each log call opens, writes and closes the file
 * itself, while start and stop only write to the logger.
 */
package de.welreren.spooler.job.log;

import com.lh.spooler.SpoolJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FileJobLogService implements JobLogService
{
  // statics
  public static String FILE_NAME = "job.history";
  /**
   * SimpleDateFormat is not thread-safe, and this shared instance is used by every log call, so
   * it formats under its own lock.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yy ", Locale.getDefault());
  private static Logger log = Logger.getLogger("spooler.job-log-service");
  
  public void start() throws Exception
  { 
    log.info("started");
  }

  public void stop()
  { 
    log.info("stopped");
  }


  public void log(SpoolJob aJob, String aMessage) throws Exception
  {
    FileWriter writer = null;
    try
    {
      writer = new FileWriter(getLogFile(aJob), true); // append
      // Angle brackets are escaped before line breaks become <br>, so the inserted tags survive
      // while tags inside the message are shown as text.
      String message = aMessage.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      // Each \n and each \r becomes its own <br>, so a CRLF pair yields two.
      message = message.replaceAll("\n|\r", "<br>");
      String stamp;
      synchronized (DATE_FORMAT)
      {
        stamp = DATE_FORMAT.format(new Date());
      }
      message = "<br><br> "+ stamp+ "<br> " + message;
      writer.write(message);
    }
    finally
    {
      // Closing in finally releases the file handle even when escaping, formatting or writing
      // throws.
      if(writer != null) writer.close();
    }
  }

  /**
   * The caller owns the returned stream and must close it, and a missing history file throws
   * FileNotFoundException.
   */
  public InputStream getAsStream(SpoolJob aJob) throws Exception
  {
    return new FileInputStream(getLogFile(aJob));
  }
  
  protected File getLogFile(SpoolJob aJob)
  {
    return new File(aJob.getJobHomeDir(), FILE_NAME);
  }
}
