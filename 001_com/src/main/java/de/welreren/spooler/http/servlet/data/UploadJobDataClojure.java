/*
 * Holds one pending upload as a temporary source file and a target path. Commit moves the source
 * onto the target, and rollback or expiry deletes the source.
 */
package de.welreren.spooler.http.servlet.data;

import com.lh.util.Files;

import de.welreren.util.FileUtil;
import de.welreren.util.invocation.InvocationMapItem;

import java.io.File;

import org.apache.log4j.Logger;

public class UploadJobDataClojure implements InvocationMapItem
{
  private final Logger log = Logger.getLogger("spooler.http.upload-job-data-clojure");

  private final File sourceFile, targetFile;

  public UploadJobDataClojure(File aSource, File aTarget)
  {
    sourceFile = aSource;
    targetFile = aTarget;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.welreren.util.invocation.InvocationMapItem#onCommit()
   */
  @Override
  public void onCommit() throws Exception
  {
    // The target is checked again here because it may have appeared since the transfer checked it;
    // an existing file is never overwritten.
    if (targetFile.exists())
    {
      throw new Exception("file already exists[" + targetFile.getAbsolutePath() + "]");
    }

    Files.move(sourceFile, targetFile);

    // Success of the move is judged by whether the target exists afterwards.
    if (!targetFile.exists())
    {
      throw new Exception("cannot commit -> cannot move file from[" + sourceFile.getAbsolutePath() + "] to ["
          + targetFile.getAbsolutePath() + "]");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.welreren.util.invocation.InvocationMapItem#onRollback()
   */
  @Override
  public void onRollback()
  {
    FileUtil.deleteSilently(sourceFile, 10, log);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.welreren.util.invocation.InvocationMapItem#onExpired()
   */
  @Override
  public void onExpired()
  {
    // Expiry is logged as a warning and then handled exactly like a rollback.
    log.warn("expired job data upload -> deleting file[" + sourceFile.getAbsolutePath() + "]");
    onRollback();
  }
}
