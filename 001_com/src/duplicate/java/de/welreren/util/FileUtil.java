package de.welreren.util;

import com.lh.util.Files;

import java.io.File;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Implements some util function work with files.
 */
public class FileUtil {

  //--- constants -----------------------------------------------------------------------------
  
  private static final int      RETRY_INTERVAL_MS = 200;
  /**
   * With 5 retries and a 200 ms pause, a locked file is tried for about one second before giving
   * up.
   */
  private static final int      DEFAULT_RETRIES = 5;

  //--- static methods ------------------------------------------------------------------------

  /**
   * Delete a specified file with repeated attempts. I/O error or file locking is not exceptional 
   * situation in Java so we try go around it, log possible problems and return delete success 
   * completion as function result.
   *
   * @param aFile file to delete
   * @param aRetries attempts count
   * @param aLogger logger
   * @return <code>true</code> if file has been deleted, <code>false</code> otherwise.
   */
  public static boolean deleteSilently(File aFile, int aRetries, @Nullable Logger aLogger) {
    // A missing or null file counts as deleted.
    if(aFile == null || !aFile.exists()) return true;

    String    filePath = aFile.getAbsolutePath();
    boolean   result = false;

    try {
      for(int retry = 0; retry < aRetries; retry++) {
        result = Files.delete(aFile);

        if(result) {
          if(aLogger != null) aLogger.debug("deleted [" + filePath + "]");
          break;
        }

        // Warns on each failed attempt, including the last, which still sleeps before the loop
        // ends.
        if(aLogger != null) aLogger.warn("cannot delete [" + filePath + "], retries left[" + (aRetries - retry - 1) + "]");
        Thread.sleep(RETRY_INTERVAL_MS);
      }
    }
    catch(Throwable t) {
      // Also catches InterruptedException from the sleep, ending the retries early and returning
      // the last result.
      if(aLogger != null) aLogger.warn("cannot delete [" + filePath + "] because of exception", t);
    }

    return result;
  }

  public static boolean deleteSilently(File aFile, int aRetries) {
    return deleteSilently(aFile, aRetries, null);
  }

  public static boolean deleteSilently(File aFile) {
    return deleteSilently(aFile, DEFAULT_RETRIES, null);
  }

  /**
   * Calc file updated hash in 'modified-time@bytes' form. 
   *
   * @param aFile input file
   * @param aHash old calculated hash
   * @return <code>null</code> if there are no changes and new calculated hash otherwise
   */
  public static String getFileUpdatedHash(File aFile, String aHash) {
    // Both values change on most writes; an edit inside the same timestamp granularity that keeps
    // the length is not detected.
    String    newHash = aFile.lastModified() + "@" + aFile.length();
    // A null old hash always counts as changed.
    return aHash != null && aHash.equals(newHash) ? null : newHash;
  }
}
