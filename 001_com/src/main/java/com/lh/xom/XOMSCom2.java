package com.lh.xom;

import com.lh.xom.queue.IntegerQueue;

// gets JobData from JobDataBuffer
// transfers to Spoolerqueue
public class XOMSCom2 extends Thread
{
  private static final int VF_LENGTH = 256; // max.number of last lfn's for verification
  private static int lastlfn;
  private static short err_count;

  public XOMSCom2()
  {
    XOMSCom.getSubmitJobDAO().clear();
  }

  @Override
  public void run()
  {
    XOMSX.doLog("#XomsCom2 started");
    XOMSServer.threadFlags[3] = true;
    // Holds the last lfns that were transferred; -1 fills the unused slots so that no real lfn
    // matches them.
    IntegerQueue vf = new IntegerQueue(VF_LENGTH, -1); // used to prevent job duplication
    String[] newJob = null;
    int vf_idx = 0;
    // When a transfer fails, the same newJob is retried without fetching the next entry.
    boolean success = true; // a new job is fetched only after a successful transfer
    Integer pos = 0;

    while(!XOMSServer.exit)
    {
      if(XOMSCom.getSubmitJobDAO().size() == 0)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch(Exception ee)
        {
          ;
        }
        continue;
      }
      try
      {
        if(success)
        {
          pos = XOMSCom.getSubmitJobDAO().removeNext();
          if(pos == null)
          {
            XOMSX.doLog("#XomsCom2: *Warning* invalid QueueEntry detected, skipped.");
            continue;
          }
          else if(pos < 0)
          {
            // negative positions denote exhausted jobs; the transfer result is ignored
            newJob = JobScheduler.getExhaustedJob(pos);
            XOMSCom.getOMSCom().setjobtransfer(newJob);
            continue;
          }
          else if(vf.contains(lastlfn = XOMSCom.getJobDAO().getJob(pos).getLfn()))
          {
            XOMSX.doLog("#XomsCom2: *Warning* Job " + XOMSServer.getFileMarker() + lastlfn + " already present, skipped\r\n");
            continue;
          }
          // ring of recent lfns, the first entry is reserved
          vf_idx ++;
          // Slot 0 is never written, so the ring holds VF_LENGTH - 1 lfns.
          if(vf_idx == vf.size()) vf_idx = 1;
          vf.set(vf_idx, lastlfn);

          // The lfn is recorded before the deletion check, so a deleted job also blocks later
          // duplicates.
          if(XOMSCom.getJobDAO().getJob(pos).isDelete())
          {
            // job marked for deletion: report it as canceled instead of transferring it
            new JobState("J"+XOMSCom.getJobDAO().getJob(pos.intValue()).getLfn()
              +"\nJob deleted by SAP request, Lfn: "
              +XOMSCom.getJobDAO().getJob(pos.intValue()).getLfn()
              +"\n6\n1\n2\n4\n\0").exec();
            continue;
          }
          // Ten fixed fields are followed by the job's extra parameters.
          newJob = new String[10 + XOMSCom.getJobDAO().getJob(pos).getExtraParamLength()];
          newJob[0] = Integer.toString(XOMSCom.getJobDAO().getJob(pos.intValue()).getLfn());
          newJob[1] = Long.toString(XOMSCom.getJobDAO().getJob(pos.intValue()).getFsize());
          newJob[2] = XOMSCom.getJobDAO().getJob(pos).getSapSpoolID();
          newJob[3] = XOMSCom.getJobDAO().getJob(pos).getRmgname();
          newJob[4] = XOMSCom.getJobDAO().getJob(pos).getLomsPrinter();
          newJob[5] = XOMSCom.getJobDAO().getJob(pos).getLomsPrinterName();
          newJob[6] = XOMSCom.getJobDAO().getJob(pos).getFilename();
          newJob[7] = XOMSCom.getJobDAO().getJob(pos).getCallbackTarget();
          // Keeps only the text after the last ';', or the whole value if there is none.
          newJob[8] = XOMSCom.getJobDAO().getJob(pos).getFilehost().substring(1 +
            XOMSCom.getJobDAO().getJob(pos.intValue()).getFilehost().lastIndexOf(';'));
          newJob[9] = XOMSCom.getJobDAO().getJob(pos).getTime();
          for(int j = 0; j < XOMSCom.getJobDAO().getJob(pos).getExtraParamLength(); j++)
          {
            newJob[10 + j] = XOMSCom.getJobDAO().getJob(pos).getExtraParam(j);
          }
        }
        success = XOMSCom.getOMSCom().setjobtransfer(newJob);
        if(success)
        {
          new JobState("J" + newJob[0] + "\nJobTransfer to MainSpoolerQueue\n2\n1\n2\n4\n\0").exec();
          XOMSCom.getJobDAO().getJob(pos).setJobsubmit(true);
        }
        else
        {
          throw new Exception("JobTransferError");
        }
      }
      catch(Exception e)
      {
        if(!XOMSServer.exit)
        {
          XOMSX.doLog("XomsCom2: Operation SetJobTransfer to Spooler *Failed*" + XOMSX.handle_exception(e));
          // err_count is static and only cleared through resetErrorCounter, so failures accumulate
          // across jobs.
          if(++err_count > XOMSServer.errorLimit)
          {
            XOMSCom.LOG.error("XomsCom2 SystemShutdown initialized -- ErrorLimitExceeded!");
            XOMSServer.shutdown(" XomsCom2 SystemShutdown initialized -- ErrorLimitExceeded!");
            break;
          }
          // wait before retrying
          try
          {
            Thread.sleep(250);
          }
          catch(Exception ee)
          {
            ;
          }
        }
      }
    }
    XOMSX.doLog("#XomsCom2 stopped");
    XOMSServer.threadFlags[3] = false;
  }

  public static void resetErrorCounter()
  {
    err_count = 0;
  }

  public static int getLastlfn()
  {
    return lastlfn;
  }
}
