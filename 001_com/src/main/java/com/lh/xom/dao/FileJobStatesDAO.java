package com.lh.xom.dao;

import com.lh.xom.XOMSX;
import com.lh.xom.queue.StringQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class FileJobStatesDAO {

  private File file;

  /**
   * Writes Job-Queue-Printer Status to disk.
   * 
   * @param owner String Current Owner
   * @param aJobStates String Jobstates
   */
  public void saveState(String owner, String aJobStates) {
    // write coherent, ignore 'asynchronous' threads
    synchronized (file) {

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        // Uses the platform default charset; restoreState decodes with the same default, so both
        // must run under one charset.
        fos.write(aJobStates.getBytes());
        fos.close();

      } catch (Exception e) {

        XOMSX.doLog("#XomsCom: Store JobstateBuffer xoms_jobstate.bin FileOperation *Failed*\r\nowner:" + owner
          + ":" + file.isFile() + file.canWrite() + file.canRead() + XOMSX.handle_exception(e) + "\r\nFile: "
          + file.getAbsolutePath());

      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (Exception e) {
          }
        }
      }

    } // Synchronized
  }

  /**
   * Loads the job states from the configured file.
   * 
   * @return JobstateFileQueue, or an empty string if the file is missing or empty
   * @exception Exception Redirector
   */
  public String restoreState() throws Exception {
    RandomAccessFile raf = null;
    try {

      // A missing or empty file is not an error and yields an empty string.
      if (!file.exists() || file.length() <= 0) {
        return "";
      }

      synchronized (file) {
        raf = new RandomAccessFile(file, "r");
        // The cast to int limits files to below 2 GB.
        byte[] bb = new byte[(int) raf.length()];
        raf.readFully(bb);
        return new String(bb, 0, bb.length);
      }

    } catch (Exception e) {
      String msg;

      try {
        msg = file.getAbsolutePath() + ", length: " + file.length() + "\r\n";
      } catch (Exception e2) {
        msg = "xoms_jobstate.bin, Access failed!\r\n" + e.toString();
      }

      StringQueue sq = new StringQueue("XomsCom10: Restore Job_Queue_Printer State(s) failed! File: ");

      sq.append(msg);
      sq.append(e.toString());

      // All failures are rethrown as one plain Exception carrying the path, length and cause text.
      throw new Exception(sq.toString());

    } finally {
      try {
        if (raf != null) {
          raf.close();
        }
      } catch (Throwable e) {
      }
    }
  }

  public void setFile(File aFile) {
    file = aFile;
  }

}
