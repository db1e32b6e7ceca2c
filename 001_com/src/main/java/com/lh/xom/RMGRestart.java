package com.lh.xom;

import com.lh.xom.dao.RMGDAO;

/**
 Runnable implementation to restart a specific RMG instance
 */
public class RMGRestart implements Runnable
{
   private RMG rm;
   private RMGDAO rmgDAO = XOMSCom.getRMGDAO();

   /**
    Create a new instance of the class for a specific RMG instance.

    @param rmg RMG instance to handle by this class.
    */
   public RMGRestart(RMG rmg)
   {
      this.rm = rmg;
   }

   /**
    Start to execute the Runnable implementation.
    */
   public void exec()
   {
      XOMSX.executeRunnable(this, "RmgRestart");
   }

   public void run()
   {
      RMGWatch rca;

      XOMSX.doLog("#RmgRestart Status Change\r\n" + rm.toString());
      // Negative slot or channel means the group is dropped, not restarted.
      if (rm.getActiveNumber() < 0 || rm.getChannel() < 0)
      {
         if (rm.getActiveNumber() >= 0)
         {
            // Frees the slot so it can be reused by another group.
            rmgDAO.setGroupActiv(rm.getActiveNumber(), false);
            rmgDAO.setGroupInUse(rm.getActiveNumber(), false);
            rmgDAO.setGroupReconf(rm.getActiveNumber(), false);
            rmgDAO.resetGroupName(rm.getActiveNumber());
            rmgDAO.setGroupIconn(rm.getActiveNumber(), (short) -1);
         }

         // mark RMG instance for removal, if an RMG with the same name is listed
         for (RMG next : XOMSCom.getRMGDAO().getAll())
         {
            // Marks rm itself, not the listed match, once any entry shares its name.
            if (next.getRmgName().equals(rm.getRmgName()))
            {
               rm.setChecked(false);
               rm.disableStarted();
               break;
            }
         }
      }
      else
      {
         // Reconf plus inactive makes the running RMGWatch leave its loop before the new one
         // starts.
         rmgDAO.setGroupReconf(rm.getActiveNumber(), true);
         rmgDAO.setGroupActiv(rm.getActiveNumber(), false);
         // Gives the old watch time to see the flag before polling in-use.
         try {Thread.sleep(250);} catch (Exception exe) {}
         while (rmgDAO.getGroupInUse(rm.getActiveNumber()))
         {
            // RMGWatch is still using the RMG instance
            try {Thread.sleep(100);} catch (Exception exe) {};
         }

         rca = new RMGWatch(rm);
         rca.setName("rmgwatch_" + rm.getChannel());
         // In-use and active are set before start so the new thread enters its loop at once.
         rmgDAO.setGroupInUse(rm.getActiveNumber(), true);
         rmgDAO.setGroupActiv(rm.getActiveNumber(), true);
         rca.start();
         if (!XOMSConfig.sap_connected[rm.getChannel()])
            XOMSConfig.r3Connect(rm.getChannel(), "", false, false, "rmgRestart");
      }

      // Balances the thread count for this runnable on both paths.
      XOMSX.increaseThreadAmount(-1);
   }
}
