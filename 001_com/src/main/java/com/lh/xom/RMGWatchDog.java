/*
 * Checks one callback target: it waits for initialization, logs on to the target through
 * XOMSLogon, and waits until the resulting channel is connected and configured. It then checks
 * whether RMGDAO knows the group named loms. If the group is missing, it cancels the target's
 * unresolved jobs through RMGAlloc. Once past the start wait, it always ends by removing the
 * target from RMGAlloc's set, which makes the allocator rescan.
 */
package com.lh.xom;

import com.lh.xom.util.XOMSUtil;

public class RMGWatchDog extends Thread
{
   private final String r3Cbtarget;
   private final String loms;
   private static int index = 0;

   public RMGWatchDog(String aCbtarget, String aLoms)
   {
      this.r3Cbtarget = aCbtarget;
      this.loms = aLoms;
   }

   public void run()
   {
      XOMSLogon logon;
      int i;
      short channel;
      boolean found;

      while (!XOMSConfig.r3Initialized && !XOMSServer.exit)
         try {Thread.sleep(100L);} catch (Exception exe) {};

      if (!XOMSServer.exit)
      {
         int slot;
         synchronized (RMGWatchDog.class)
         {
            // Slots cycle from 1 to r3_MaxConnections - 1 under the class lock. With a maximum of
            // 4 they run 1, 2, 3, 1, so recwatch entries 5 to 7 are used.
            if (++index == XOMSServer.r3_MaxConnections) index = 1;
            slot = index;
         }
         XOMSX.doLog("#RmgWatchdog" + slot + " for " + r3Cbtarget + " started");
         XOMSUtil.sleep(10, null);

         i = XOMSServer.r3_MaxConnections + slot;
         XOMSConfig.recwatch[i] = true;

         logon = new XOMSLogon(r3Cbtarget, "");
         logon.exec();
         while (logon.isAlive() && !XOMSServer.exit)
            try {Thread.sleep(250L);} catch (Exception exe) {};

         channel = logon.geticon();
         found = false;

         if (channel >= 0)
         {
            if (XOMSConfig.sap_error[channel].startsWith("#"))
            {
               XOMSX.doLog("RmgWatchDog: Connect to Sap_Host: " + r3Cbtarget + " *failed*\r\n" +
                           XOMSConfig.sap_error[channel] + ", further Callbacks are blocked!\r\n");
               XOMSConfig.recwatch[i] = true;
            }
            while (!XOMSConfig.xmi_connected[channel] && !XOMSServer.exit)
               try {Thread.sleep(2000L);} catch (Exception exe) {};
            while (!XOMSConfig.sap_configured[channel] && !XOMSServer.exit)
               try {Thread.sleep(2000L);} catch (Exception exe) {};

            if (XOMSCom.getRMGDAO().getLomsIndex(loms) >= 0)
               found = true;
         }

         else
         {
            // A negative channel with a failed logon holds this thread and its recwatch flag until
            // server exit. Setting found keeps the target's jobs from being cancelled.
            if (!logon.getSuccess())
            {
               found = true;
               XOMSX.doLog("RmgWatchDog: Connect to Sap_Host: " + r3Cbtarget + " *failed* , Return Code " +
                           channel + "\r\nfurther Callbacks are blocked!\r\n");
               XOMSConfig.recwatch[i] = true;
               while (!XOMSServer.exit)
                  try {Thread.sleep(1000L);} catch (Exception exe) {};
            }
         }
         if (!found && !XOMSServer.exit)
         {
            RMGAlloc.remove(r3Cbtarget, loms);
            XOMSX.doLog("RmgWatchdog: RmgGroup " + loms + " on CallbackTarget " + r3Cbtarget +
                        " not found, Job(s) removed\r\nReturn Code " + channel + "\r\n");
         }
         RMGAlloc.remove(r3Cbtarget);
         XOMSConfig.recwatch[i] = false;
         XOMSX.doLog("#RmgWatchdog" + slot + " stopped");
      }
   }
}
