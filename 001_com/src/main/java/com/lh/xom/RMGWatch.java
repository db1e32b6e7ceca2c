/*
 * Runs the callback loop for one group, once per second while the group's active flag in RMGDAO is
 * set. On each pass it decides whether to start a JobCallBack on the current channel; otherwise it
 * picks another channel through XOMSConfig.getTarget or triggers a reconnect. The RMGDAO group
 * counter and the interval ticks from the RMG decide when a callback starts. err marks that the
 * home channel was found down, and redirect marks that a substitute channel is in use. RMGRestart
 * waits for the group's in-use flag to drop, which the cleanup after the loop does unless aborted.
 */
package com.lh.xom;

import com.lh.xom.dao.RMGDAO;

public class RMGWatch extends Thread
{
   private static final int JOB_REFRESH_TIME = 5000;
   private final RMG rm;
   private RMGDAO rmgDAO = XOMSCom.getRMGDAO();

   public RMGWatch(RMG aRMG)
   {
      rm = aRMG;
   }

   public void run()
   {
      JobCallBack cb = null;
      StringBuffer sq;
      long wtime;
      String info,
              rmgname,
              owner;
      short rmg_num,
              time,
              amount,
              iconNumber,
              k;
      int idx;
      boolean err, redirect;

      rmg_num = rm.getActiveNumber();
      time = rm.getJcallbiv();
      amount = rm.getJcallbackAmount();
      iconNumber = rm.getChannel();
      rmgname = rm.getRmgName();

      rmgDAO.setGroupIconn(rmg_num, iconNumber);
      rmgDAO.setGroupReconf(rm.getActiveNumber(), false);
      XOMSX.doLog("#RmgWatch: <" + rmgname + "/" + iconNumber + "> started");
      info = "#<RmgWatch" + rmg_num + ", Ch:" + iconNumber + ", " + rmgname + ">";
      owner = "RmgWatch" + rmg_num;

      redirect = false;
      err = false;

      while (rmgDAO.getGroupActiv(rmg_num))
      {
         try {Thread.sleep(1000L);} catch (Exception e) {};

         try
         {
            rm.increasePC();

            // After a failed connect: while the channel is still down, start a reconnect unless
            // one is running and look for another connected channel on the same system. Once the
            // channel is up again, raise the counter so a callback follows.
            if (err)
            {
               if (!XOMSConfig.sap_connected[iconNumber])
               {
                  if (!XOMSConfig.sap_reconnect[iconNumber])
                     verifyState(iconNumber, owner);

                  for (k = 0; k < XOMSServer.r3_MaxConnections; k++)
                  {
                     if (iconNumber != k && XOMSConfig.sap_connected[k] == true &&
                         XOMSConfig.sap_sysname[iconNumber].equals(XOMSConfig.sap_sysname[k]))
                     {
                        iconNumber = XOMSConfig.getTarget(iconNumber, rmgname, owner, rmg_num, false);
                        if (iconNumber != rm.getChannel())
                        {
                           rmgDAO.setGroupIconn(rmg_num, iconNumber);
                           err = false;
                           redirect = true;
                        }
                        break;
                     }
                  }
                  continue;
               }

               else
               {
                  err = false;
                  rmgDAO.increaseGroupCounter(rmg_num);
               }
            }

            // Returns to the home channel once it is connected again; the substitute is logged off
            // only if it is not one of this group's own channels.
            if (redirect && XOMSConfig.sap_connected[rm.getChannel()])
            {
               if (!rmgDAO.isRmgChannel(iconNumber, rmg_num))
                  XOMSConfig.sapLogoff(iconNumber, owner);

               iconNumber = rm.getChannel();
               rmgDAO.setGroupIconn(rmg_num, iconNumber);
               redirect = false;
            }

            // Skips the pass while fewer than amount jobs are counted and interval ticks remain.
            // Example: with jcallbiv 10, amount 3 and counter 1, time counts from 10 down to 0
            // over ten passes, and the eleventh pass goes on and resets time to 10.
            if (rmgDAO.getGroupCounter(rmg_num) < amount)
            {
               if (time > 0)
               {
                  time--;
                  continue;
               }
            }

            time = rm.getJcallbiv();

            if (rmgDAO.getGroupCounter(rmg_num) == 0)
            {
               continue;
            }

            // Waits while the group at the returned index is busy with an RFC call.
            if ((idx = rmgDAO.isBusy(rm.getActiveNumber())) >= 0)
               handle_timeout(idx, rmg_num, iconNumber, info);

            if (XOMSConfig.sap_connected[iconNumber])
            {
               rmgDAO.resetGroupCounter(rmg_num);
               cb = new JobCallBack(owner, rmgname, iconNumber, rmg_num, redirect, false);
               cb.exec();
               cb.waitThreadLog(XOMSConfig.rfc_timeout);

               // The callback is still running after rfc_timeout, so the counter is raised for a
               // later retry. With a thread log count of 1 the callback is aborted; with a count
               // from 2 to 4 the RFC state is reset and the channel permission is released.
               if (cb.isAlive())
               {
                  rmgDAO.increaseGroupCounter(rmg_num);

                  if (cb.getThreadLogCount() == 1)
                  {
                     cb.abort();
                     continue;
                  }
                  else
                  {
                     if (cb.getThreadLogCount() < 5)
                     {
                        sq = new StringBuffer();
                        sq.append("RmgWatch: *Warning* CallBackTimeout after " +
                                  XOMSConfig.rfc_timeout + " ms with ThreadLogCount ' " +
                                  cb.getThreadLogCount() + "'\r\n");
                        sq.append(info + " CBTarget: " +
                                  XOMSConfig.sap_hostnamen[iconNumber] + " \r\n");

                        XOMSX.doLog(sq.toString());
                        cb.resetRFC();
                        XOMSConfig.releasePermission(iconNumber, "RmgWatchErrHandler:" + rmgname + "  released at" + XOMSX.date(false));
                     }
                  }
               }
               XOMSConfig.reconf_flag[iconNumber] = false;

               // At a log count of 5 or more, the interval and amount come from the callback, and
               // the watcher waits up to JOB_REFRESH_TIME ms for the job refresh. It warns only if
               // the wait took longer and jobs or done jobs remain.
               if (cb.getThreadLogCount() >= 5)
               {
                  time = cb.get_jcallbiv();
                  amount = cb.get_jcallback_amount();

                  wtime = System.currentTimeMillis();

                  cb.waitJob(JOB_REFRESH_TIME);
                  if ((cb.getJobSize() != 0 || cb.getJobsDoneLength() != 0) && (System.currentTimeMillis() - wtime) > JOB_REFRESH_TIME)
                     XOMSX.doLog(info + "\r\n*Warning* JobRefresh exceeds TimeFrame, skipped. <AD:" +
                                 cb.getJobSize() + "," + cb.getJobsDoneLength() + ">");
                  continue;
               }
            }

            if (rm.isAbort())
               break;

            // Reached when the channel is down or the callback ended below a log count of 5. A
            // result of -9999 makes the watcher wait out the pending callback and fall back to the
            // home channel.
            iconNumber = XOMSConfig.getTarget(iconNumber, rmgname, owner, rmg_num, false);

            if (iconNumber == -9999)
            {
               iconNumber = handle_timeout(rmg_num, info, cb);
               continue;
            }

            // err is kept only when getTarget returned the home channel; a different channel
            // switches to redirect mode instead.
            err = true;

            if (iconNumber != rm.getChannel())
            {
               rmgDAO.setGroupIconn(rmg_num, iconNumber);
               err = false;
               redirect = true;
               continue;
            }

            redirect = false;
            // no callback has been started yet, so no RFC call can be pending
            if (cb == null || !cb.isRFC())
               XOMSReconnection.connect(iconNumber);
         }
         catch (Exception exe)
         {
            XOMSX.doLog(info + XOMSX.handle_exception(exe));
         }
      } // While Active

      // An aborted watcher leaves the group's in-use, channel and name entries unchanged.
      if (!rm.isAbort())
      {
         XOMSX.doLog(info + " stopped");
         rmgDAO.setGroupInUse(rmg_num, false);
         rmgDAO.setGroupIconn(rm.getActiveNumber(), (short) -1);
         rmgDAO.setGroupReconf(rm.getActiveNumber(), false);
         rmgDAO.resetGroupName(rm.getActiveNumber());
         rm.disableStarted();
         // A channel that is not one of this group's own is logged off once its RFC lock clears,
         // except while the server is starting.
         if (!rmgDAO.isRmgChannel(iconNumber, rmg_num))
         {
            // wait until RFC Action has finished
            while (XOMSConfig.rfc_lock[iconNumber] == true)
               try {Thread.sleep(100);} catch (Exception e) {};

            if (!XOMSServer.is_starting)
               XOMSConfig.sapLogoff(iconNumber, owner + "E");
         }
      }
   } // Run


   /**
    * Starts a reconnect thread only if the channel has no reconnect watch flag and is used by some
    * group. sap_reconnect is set before the thread starts, and the caller calls here only while
    * that flag is false.
    */
   private synchronized void verifyState(short iconNumber, String owner)
   {
      XOMSReconnection or;
      String s = "#verifyState: Channel " + iconNumber + " started by " + owner;

      XOMSX.doLog(s);

      if (XOMSConfig.recwatch[iconNumber] == false)
      {
         if (XOMSCom.getRMGDAO().isUsedChannel(iconNumber))
         {
            XOMSConfig.sap_reconnect[iconNumber] = true;
            or = new XOMSReconnection(iconNumber, false, s);
            or.setName("xomsreconnection_vs" + iconNumber);
            or.start();
         }
      }
   }

   /**
    * Marks this group busy and blocks while the last callback thread is alive, logging again after
    * every 300 one-second polls. Returns the home channel, which the caller adopts.
    */
   private short handle_timeout(short aRMGNum, String aInfo, JobCallBack aCallBack)
   {
      int i;
      short iconNumber = rm.getChannel();

      rmgDAO.setGroupBusy(aRMGNum, true);
      while (aCallBack != null && aCallBack.isAlive() && !XOMSServer.exit)
      {
         XOMSX.doLog(aInfo + "\r\nState: busy by pending Rfc-Call\r\n");
         for (i = 0; i < 300; i++)
         {
            try {Thread.sleep(1000L);} catch (InterruptedException e) {};
            if (XOMSServer.exit || !aCallBack.isAlive())
               break;
            XOMSConfig.reconf_flag[iconNumber] = false;
         }
      }
      rmgDAO.setGroupBusy(aRMGNum, false);
      XOMSX.doLog("#" + aInfo + " State: ready");
      return iconNumber;
   }

   /**
    * Marks this group as waiting while the group at index is busy. It polls each second, clears
    * the channel's reconf flag on each poll and logs after every 300 polls; server exit ends the
    * wait early.
    */
   private void handle_timeout(int index, short aRMGNum, short aIconNumber, String aInfo)
   {
      int i;

      rmgDAO.setGroupWait(aRMGNum, true);
      while (!XOMSServer.exit && rmgDAO.getGroupBusy(index))
      {
         XOMSX.doLog(aInfo + "\r\nState: waiting for Rfc-Call <Index:" +
                     index + ">\r\n");
         for (i = 0; i < 300; i++)
         {
            try {Thread.sleep(1000L);} catch (InterruptedException e) {};
            if (XOMSServer.exit || !rmgDAO.getGroupBusy(index))
               break;
            XOMSConfig.reconf_flag[aIconNumber] = false;
         }
      }
      rmgDAO.setGroupWait(aRMGNum, false);
      XOMSX.doLog("#" + aInfo + " ready");
   }
}
