/*
 * Assigns group numbers to finished callback jobs whose group could not be resolved yet. Each call
 * to add counts one pending job. For each new callback target, add starts an RMGWatchDog, and it
 * also starts one RMGAlloc thread when none is marked active. The watchdog later removes its
 * target from the shared set, and that size change makes the running allocator rescan the done
 * jobs. The static ts, count and active fields are shared by all instances.
 */
package com.lh.xom;

import com.lh.xom.dao.JobDoneDAO;
import com.lh.xom.dao.RMGDAO;

import java.util.TreeSet;

public class RMGAlloc extends Thread
{
   private static TreeSet<String> ts = new TreeSet<String>();
   /**
    * Counts jobs still waiting for a group number. It goes up on every add, even for a known
    * target, and goes down only when a lookup succeeds, so run's loop ends once every counted job
    * is resolved.
    */
   private static int count = 0;
   private static boolean active = false;
   private static JobDoneDAO jobDoneDAO = XOMSCom.getJobDoneDAO();
   private RMGDAO rmgDAO = XOMSCom.getRMGDAO();

   public void run()
   {
      active = true;
      while (!XOMSConfig.r3Initialized)
      {
         try {Thread.sleep(100L);} catch (Exception exe) {};
         if (XOMSServer.exit) break;
      }

      if (!XOMSServer.exit)
      {
         XOMSX.doLog("#RmgAlloc started");
         XOMSConfig.recwatch[XOMSServer.r3_MaxConnections] = true;
         int jobCount = ts.size();

         while (count > 0 && !XOMSServer.exit)
         {
            // Rescans only after the target set changed. Example: jobCount 2 and ts shrinks to 1
            // after a watchdog finishes, so the next pass looks up every unresolved callback job.
            if (jobCount != ts.size())
            {
               jobCount = ts.size();
               for (XOMSJobDone next : jobDoneDAO.getDoneJobs())
               {
                  if (next.isCB() && next.getRMGNum() < 0)
                  {
                     next.setRMGNum(rmgDAO.getLomsIndex(next.getRMGName()));
                     if (next.getRMGNum() >= 0)
                     {
                        rmgDAO.increaseGroupCounter(next.getRMGNum());
                        count--;
                     }
                  }
               }
            }
            try {Thread.sleep(5000L);} catch (Exception e) {};
         }
         XOMSConfig.recwatch[XOMSServer.r3_MaxConnections] = true;
         XOMSX.doLog("#RmgAlloc stopped");
      }
      active = false;
   }

   public static synchronized void add(String cbtarget, String loms)
   {
      RMGAlloc roc;
      RMGWatchDog rw;
      count++;

      if (ts.add(cbtarget))
      {
         rw = new RMGWatchDog(cbtarget, loms);
         rw.setName("rmgwatchdog_" + cbtarget);
         rw.start();
         if (!active)
         {
            roc = new RMGAlloc();
            roc.setName("rmgalloc_" + cbtarget);
            roc.start();
         }
      }
   }

   public static synchronized void remove(String cb_target, String loms)
   {
      for (XOMSJobDone next : jobDoneDAO.getDoneJobs())
      {
         if (next.isCB() &&
             next.getRMGNum() < 0 &&
             next.getRMGName().equals(loms) &&
             next.getCBTarget().equals(cb_target))
         {
            XOMSX.doLog("RmgAlloc RmgGroup invalid!, Job " +
                        XOMSServer.getFileMarker() + next.getLFN() +
                        " Job removed\r\n" +
                        next.getJobstate().replace('\n', ' ').replace('\r', '\n') +
                        "CallBackTarget:" + next.getCBTarget() + " RMG:" + next.getRMGName() + " SAP-Spoolid:" +
                        next.getSAPSpoolID() + " SAP-Printer:" + next.getLOMSDrucker() + "\r\n");
            jobDoneDAO.cancelJob(next, true);
         }
      }
   }

   public static void remove(String aValue)
   {
      ts.remove(aValue);
   }
}
