/*
 * Holds one pending upload between its transfer and its outcome: onCommit moves the uploaded
 * source file to its target, while onRollback and onExpired delete the source instead. The target
 * must be absent before the move and present after it, otherwise onCommit throws.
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

  /**
   * As used by UploadJobDataServlet, sourceFile is the temporary upload file and targetFile its
   * final place under the job home.
   */
  private final File
    sourceFile,
    targetFile;

  public UploadJobDataClojure( final File aSource, final File aTarget )
  {
    sourceFile=aSource;
    targetFile=aTarget;
  }

  @Override
  public void onCommit() throws Exception
  {
    // Checked again here although the transfer already checked it, since a file may appear at the
    // target while the upload waits for its commit.
    if( targetFile.exists() )
      throw new Exception( "file already exists[" + targetFile.getAbsolutePath() + "]" );

    Files.move( sourceFile, targetFile );

    if( !targetFile.exists() )
      throw new Exception(
        "cannot commit -> cannot move file from[" +
          sourceFile.getAbsolutePath() + "] to [" +
          targetFile.getAbsolutePath() + "]"
      );
  }

  @Override
  public void onRollback()
  {
    FileUtil.deleteSilently( sourceFile, 10, log );
  }

  @Override
  public void onExpired()
  {
    log.warn( "expired job data upload -> deleting file[" + sourceFile.getAbsolutePath() + "]" );
    // Expiry cleans up exactly like a rollback, with a warning logged first.
    onRollback();
  }
}
