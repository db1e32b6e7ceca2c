/*
 * Writes each job to its own log file as text and rebuilds a job from such a file. jstore writes
 * informational header lines, a "#" separator, numbered data lines prefixed "[NN] ", and finally
 * the raw job state bytes with no line end after them. jrestore skips the header, then reads the
 * data lines in exactly the order jstore wrote them, so both methods must change together. A read
 * or parse failure sets the job's lfn to 0, deletes the file and logs it.
 */
package com.lh.xom.dao;

import com.lh.xom.XOMSCom;
import com.lh.xom.XOMSConfig;
import com.lh.xom.XOMSJob;
import com.lh.xom.XOMSServer;
import com.lh.xom.XOMSX;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The <code>FileJobDAO</code> handle to stores and reloads the job-file(s) to
 * (from) (local) disk
 */
public class FileJobDAO {

  /**
   * Store Job in DiskCopy
   * 
   * @param oj XOMSJob
   * @param owner String current owner
   */
  public void jstore(XOMSJob oj, String owner) {
    StringQueue sq = new StringQueue(1024);

    /* Set Watermark */
    sq.append(oj.isFinalreport() ? "[death]\r\n" : "[alive]\r\n");

    /* TimeStamp */
    sq.append("[" + System.currentTimeMillis() + "]\r\n");

    /* SapJobID and lfn */
    sq.append("[" + oj.getSapSpoolID() + "] [" + XOMSServer.getFileMarker() + oj.getLfn() + "]\r\n");

    /* Statusinfo */
    short ic = (oj.isCallback() && oj.getRmgNum() >= 0)
      ? XOMSCom.getRMGDAO().getGroupIconn(oj.getRmgNum())
      : (short) -1;
    // ic is the group's connection index, used to look up the system and host names; it is -1 when
    // the job is not a callback or rmgNum is negative. In that case the line reads, for example,
    // "[CBTyp: false:-1". jrestore never parses these header fields.
    sq.append(ic >= 0 ? "[System:" + XOMSConfig.sap_sysname[ic] + ", Host:" + XOMSConfig.sap_hostnamen[ic]
      : "[CBTyp: " + oj.isCallback() + ":" + ic);
    sq.append(", RmgGroup:" + oj.getRmgname());
    sq.append(", Target:" + oj.getCallbackTarget() + "]\r\n[Flags <");
    sq.append("Fr:" + XOMSUtil.booleanToChar(oj.isFinalreport()));
    sq.append(",Pr:" + XOMSUtil.booleanToChar(oj.isPrinted()));
    sq.append(",Fs:" + XOMSUtil.booleanToChar(oj.isFilesubmit()));
    sq.append(",Lo:" + XOMSUtil.booleanToChar(oj.isLocked()));
    sq.append(",Je:" + XOMSUtil.booleanToChar(oj.isJoberror()));
    sq.append(",De:" + XOMSUtil.booleanToChar(oj.isDelete()));
    sq.append(",Su:" + XOMSUtil.booleanToChar(oj.isJobsubmit()));
    sq.append(",Iv:" + XOMSUtil.booleanToChar(oj.isInvalid()));
    sq.append("> <CARJO:");
    sq.append(oj.getClassCode() + "," + oj.getAreaCode() + "," + oj.getResultCode() + ","
      + oj.getJobstateCode() + "," + oj.getObserver());
    sq.append(">]\r\n");

    /* SEPARATOR */
    sq.append("#\r\n");

    /* DataSection */
    ic = 0;
    sq.appendLine(stat(++ic) + Integer.toString(100) + "\r"); // 1 ( DUMMY )
    sq.appendLine(stat(++ic) + Integer.toString(oj.getMcount()) + "\r");
    sq.appendLine(stat(++ic) + Integer.toString(oj.getLfn()) + "\r");
    sq.appendLine(stat(++ic) + Integer.toString(oj.getAge()) + "\r");
    sq.appendLine(stat(++ic) + Long.toString(oj.getFsize()) + "\r");
    // jrestore splits on '\n' and trims every value, so a trailing \r, which this line lacks,
    // never reaches a parsed field.
    sq.appendLine(stat(++ic) + oj.getSapSpoolID());
    sq.appendLine(stat(++ic) + oj.getRmgname() + "\r");
    sq.appendLine(stat(++ic) + Short.toString(oj.getRmgNum()) + "\r");
    sq.appendLine(stat(++ic) + oj.getLomsPrinter() + "\r");
    sq.appendLine(stat(++ic) + oj.getLomsPrinterName() + "\r");
    sq.appendLine(stat(++ic) + oj.getFilename() + "\r");
    sq.appendLine(stat(++ic) + oj.getCallbackTarget() + "\r");
    sq.appendLine(stat(++ic) + oj.getFilehost() + "\r");
    sq.appendLine(stat(++ic) + oj.getTime() + "\r");
    sq.appendLine(stat(++ic) + Byte.toString(oj.getJobstateCode()) + "\r");
    sq.appendLine(stat(++ic) + Byte.toString(oj.getAreaCode()) + "\r");
    sq.appendLine(stat(++ic) + Byte.toString(oj.getResultCode()) + "\r");

    sq.appendLine(stat(++ic) + Byte.toString(oj.getClassCode()) + "\r");
    sq.appendLine(stat(++ic) + Byte.toString(oj.getEnter()) + "\r");
    sq.appendLine(stat(++ic) + oj.isFilesubmit() + "\r");
    sq.appendLine(stat(++ic) + oj.isJoberror() + "\r");
    sq.appendLine(stat(++ic) + oj.isPrinted() + "\r");

    sq.appendLine(stat(++ic) + oj.isFinalreport() + "\r");
    sq.appendLine(stat(++ic) + oj.isCallback() + "\r");
    sq.appendLine(stat(++ic) + oj.isChangedStatus() + "\r");
    sq.appendLine(stat(++ic) + oj.isDelete() + "\r");
    sq.appendLine(stat(++ic) + oj.isLocked() + "\r");
    sq.appendLine(stat(++ic) + oj.isJobsubmit() + "\r");
    sq.appendLine(stat(++ic) + oj.getLogname().getAbsolutePath()); // NoCRLF
    // !

    if (oj.getExtraParamLength() == 0) {
      // -1 means there are no extra parameters. jrestore reads parameter lines only when this
      // count is greater than 0.
      sq.appendLine(stat(++ic) + "-1\r");
    } else {
      // jrestore parses this count with Short.parseShort, so it must fit in a short. One numbered
      // line per parameter follows.
      sq.appendLine(stat(++ic) + Integer.toString(oj.getExtraParamLength()));
      for (int z = 0; z < oj.getExtraParamLength(); z++) {
        sq.appendLine(stat(++ic) + oj.getExtraParam(z) + "\r");
      }
    }

    /* jobIcLen */
    sq.appendLine(stat(++ic) + Integer.toString(oj.getJobstate().length()) + "\r");

    /* Jobstate (Be attentions, noNextline !!!) */
    sq.append(oj.getJobstate().toString());

    /* Write File */
    FileOutputStream fos = null;
    // Locks on the job's log-name File object, so stores that share that object do not write at
    // the same time. FileOutputStream truncates the file and rewrites it whole.
    synchronized (oj.getLogname()) {
      try {
        fos = new FileOutputStream(oj.getLogname());
        // Only sq.length() bytes are written, because the backing array from getBytes can be
        // longer than the content.
        fos.write(sq.getBytes(), 0, sq.length());
      } catch (Exception e) {
        String s = " [Flags:" + oj.getLogname().isFile() + "," + oj.getLogname().canWrite() + ","
          + oj.getLogname().canRead() + "]";

        String sub = XOMSX.handle_exception(e);

        XOMSX.doLog("XomsJob: UpdateLogFile: " + oj.getLogname().getAbsolutePath()
          + " *Failed*\r\nCurrentOwner: " + owner + s + sub);
      }

      // If the stream could not be opened, fos is null and the resulting exception is swallowed
      // here.
      try {
        fos.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Builds the prefix that jrestore removes with substring(5): 3 gives "[03] " and 12 gives "[12]
   * ". From 100 on the prefix has 6 characters, and trim removes the extra leading space.
   */
  private String stat(short i) {
    return ((i < 10) ? "[0" + i + "] " : "[" + i + "] ");
  }

  /**
   * Restore Job from file.
   * 
   * @param filename String
   * @param owner String caller
   * @return XOMSJob
   */
  public XOMSJob jrestore(String filename, String owner) {

    File f = new File(filename);
    XOMSJob oj = new XOMSJob();
    String s = "";

    /* F Check */
    if (!f.isFile()) {
      s = "Job: " + filename + ", NotFound!";
    } else if (!f.canRead()) {
      s = "Job: " + filename + ", ReadAccess failed!";
    } else if (f.length() < 256L) {
      s = "Job: " + filename + ", Invalid FileSize: " + f.length() + " !";
    }

    RandomAccessFile raf = null;
    try {

      // A message from the checks above is thrown, so it takes the same catch path as a read
      // error: the job is marked failed and the file is deleted.
      if (!s.equals("")) {
        throw new Exception(s);
      }

      raf = new RandomAccessFile(filename, "r");
      StringQueue sq = new StringQueue((int) raf.length());
      sq.setLength((int) raf.length());

      /* Read the whole file */
      raf.readFully(sq.getBytes());

      /* Skip header lines up to the separator */
      while (true) {

        s = sq.getNext('\n').trim();

        // The "[death]" watermark, written for final-report jobs, returns the new, unfilled job at
        // once. This skips the data section and the failure check below, so the file is neither
        // deleted nor logged.
        if (s.equals("[death]")) {
          return oj;
        }

        // Condition to start data section line evaluation
        if (s.equals("#") || s.equals("")) {
          sq.getNext('\n'); // Discard dummy line

          // Each data line drops its "[NN] " prefix with substring(5) and is trimmed. A missing
          // line or a non-numeric value throws and marks the restore as failed.
          oj.setMcount(Integer.parseInt(sq.getNext('\n').substring(5).trim()));
          oj.setLfn(Integer.parseInt(sq.getNext('\n').substring(5).trim()));

          oj.setAge(Short.parseShort(sq.getNext('\n').substring(5).trim()));
          oj.setFsize(Long.parseLong(sq.getNext('\n').substring(5).trim()));

          oj.setSapSpoolID(sq.getNext('\n').substring(5).trim());
          oj.setRmgname(sq.getNext('\n').substring(5).trim());
          oj.setRmgNum(Short.parseShort(sq.getNext('\n').substring(5).trim()));

          oj.setLomsPrinter(sq.getNext('\n').substring(5).trim());
          oj.setLomsPrinterName(sq.getNext('\n').substring(5).trim());
          oj.setFilename(sq.getNext('\n').substring(5).trim());

          oj.setCallbackTarget(sq.getNext('\n').substring(5).trim());
          oj.setFilehost(sq.getNext('\n').substring(5).trim());
          oj.setTime(sq.getNext('\n').substring(5).trim());

          oj.setJobstateCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
          oj.setAreaCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
          oj.setResultCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));

          oj.setClassCode(Byte.parseByte(sq.getNext('\n').substring(5).trim()));
          oj.setEnter(Byte.parseByte(sq.getNext('\n').substring(5).trim()));

          oj.setFilesubmit(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setJoberror(sq.getNext('\n').substring(5).trim().equals("true"));

          oj.setPrinted(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setFinalreport(sq.getNext('\n').substring(5).trim().equals("true"));

          oj.setCallback(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setChangedStatus(sq.getNext('\n').substring(5).trim().equals("true"));

          oj.setDelete(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setLocked(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setJobsubmit(sq.getNext('\n').substring(5).trim().equals("true"));
          oj.setLogname(new File(sq.getNext('\n').substring(5).trim()));

          short extra;
          // A count of 0 or less, such as the -1 marker, means no parameter lines are read.
          if ((extra = Short.parseShort(sq.getNext('\n').substring(5).trim())) > 0) {
            oj.initExtraParam(extra);
            oj.setExtraParamLength(extra);
            for (short z = 0; z < extra; z++) {
              oj.setExtraParam(z, sq.getNext('\n').substring(5).trim());
            }
          }

          int length = Integer.parseInt(sq.getNext('\n').substring(5).trim());
          oj.setJobstate(new StringQueue(length + 128));
          // The job state is the last length bytes of the buffer, because jstore writes it after
          // this line without a line end. For example, a 300-byte file with length 40 takes bytes
          // 260 up to 300.
          oj.getJobstate().append(sq.getBytes(), sq.length() - length, sq.length());
          // Don't append addtional \n !!!

          break;
        }
      } // eo While
    } catch (Exception e) {
      s = XOMSX.handle_exception(e);
      // An lfn of 0 marks the job as failed for the check below.
      oj.setLfn(0); // Failed !
    } finally {
      try {
        // raf is still null when a pre-check failed; the exception from close is swallowed.
        raf.close();
      } catch (Exception e) {
      }
    }

    // A job whose restored lfn is 0 is also treated as failed here, because 0 is the failure
    // marker.
    if (oj.getLfn() == 0) {
      try {
        // Removes the unreadable file, so it is not restored again.
        f.delete();
      } catch (Exception e) {
      }
      // The handler's text is kept only when it starts with \r\n; otherwise the log line leaves it
      // out.
      if (!s.startsWith("\r\n")) {
        s = "";
      }

      XOMSX.doLog("Xomsjob: RestoreJobFile " + filename + " *Failed*\r\nOwner: " + owner + s + "\r\nJOB:\r\n"
        + oj.toString(true));
    }

    return oj;
  }

}
