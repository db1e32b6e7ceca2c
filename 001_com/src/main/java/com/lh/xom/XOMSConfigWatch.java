package com.lh.xom;

import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

/**
 * Periodically checks the RFC connectivity of one SAP system. When the reconfiguration 
 * interval has elapsed, a job callback is executed on the channel of the system and the 
 * target is determined again; pending RFC calls are waited for.
 */
public class XOMSConfigWatch extends Thread {
	
	public final static String XOMS_CONFIG_WATCH = "XomsConfigWatch";
	
	private final String sysName;
	private final String info;
	
	public XOMSConfigWatch(String aSysname) {
		sysName = aSysname;
		info = "XomsConfigWatch System: " + sysName + "\r\n";
	}
	
	@Override
	public void run() {

		XOMSX.doLog("#" + sysName + " XomsConfigWatch started");
		/* make first Checkup after some time... */
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		
		// Finds the first slot whose system name matches. Its index selects reconfig_time and
		// cwatch for this watch for the whole run.
		short size = XOMSServer.r3_MaxConnections;
		short connectionsNumber = 0;
		while (connectionsNumber < size) {
			if (XOMSConfig.sap_sysname[connectionsNumber].equals(sysName)) break;
			else connectionsNumber ++;
		}
			
		/* initalize r3reconfig_counter with time */
		short r3reconfig_counter = XOMSConfig.reconfig_time[connectionsNumber];
		
		/* Watch activate */
		XOMSConfig.cwatch[connectionsNumber] = sysName.toUpperCase() + "configwatch   : aktive";
		
		// Ends the main loop and the sleeps in it once XOMSServer.exit is set.
		InterruptController interruptController = new InterruptController() {
			@Override
			public boolean isInterrupted() {
				return XOMSServer.exit;
			}
		};
		for (; !interruptController.isInterrupted(); ) {
			XOMSUtil.sleep(20, interruptController);
			/* check, whether reconfiguration or shutdown is active */
			if (XOMSConfig.cwatch[connectionsNumber].startsWith("#")) break;
			// Each pass subtracts 20, the same value passed to sleep. With reconfig_time 100, the
			// check runs on the fifth pass.
			r3reconfig_counter -= 20;
			
			// Slots are filled from index 0, so the first unused slot ends the scan. A slot of
			// this system with reconf_flag cleared is marked again and restarts the countdown,
			// which postpones the check by a full interval.
			for (short k=0; k < size; k++) {
				if (!XOMSConfig.sap_used[k]) break;
				if (XOMSConfig.sap_sysname[k].equals(sysName) && (!XOMSConfig.reconf_flag[k])) {
					XOMSConfig.reconf_flag[k] = true;
					r3reconfig_counter = XOMSConfig.reconfig_time[connectionsNumber];
				}
			}

			/* actual check */
			if (r3reconfig_counter <= 0) {

                // Only the first group with a channel of 0 or more is handled, because the break
                // below leaves this loop after it.
                for (short k=0; k<XOMSCom.getRMGDAO().size(); k++) {
                    RMG rmg = XOMSCom.getRMGDAO().getBySysname(sysName);
                    if (rmg.getChannel() >= 0) {
                        if (!XOMSConfig.sap_connected[rmg.getChannel()]) {
                            /* There's no checkup for rfc module, if all interfaces are terminated! */
                            
        		            XOMSConfig.getTarget(rmg.getChannel(), rmg.getRmgName(), "XomsConfigWatch", rmg.getActiveNumber(), true);
                        } else {
                            // Make jobCallback and simultaneously make JoblistRequest   
                            short iconn_number = rmg.getChannel();
                            String rmgname = rmg.getRmgName();
                            short rmgNum = rmg.getActiveNumber();
                            int idx;
                            // If the group is still busy, wait until it is released before a new
                            // callback is started.
                            if ((idx = XOMSCom.getRMGDAO().isBusy(rmg.getActiveNumber())) >= 0) {
                                handle_timeout(idx, rmgNum, iconn_number);
                            }                            
                            
                            JobCallBack cb = new JobCallBack("XomsConfigWatch", rmgname, iconn_number, rmg.getActiveNumber(), false, true);
                            cb.exec();
                            // Waits at most rfc_timeout for the callback thread.
                            cb.waitThreadLog(XOMSConfig.rfc_timeout);
                            
                            if (cb.isAlive()) {
                                /* Thread seems to be locked devicewhise */
                                if (cb.getThreadLogCount() == 1) {
                                    /* following Thread enquiries will bring no information */
                                    cb.abort();
                                    // Goes on to the next pass of the group loop, so neither
                                    // getTarget nor the break below runs for this attempt.
                                    continue;
                                } else if (cb.getThreadLogCount() < 5) {
                                    /* make logging for info */
                                    StringQueue sq = new StringQueue(256);
                                    sq.append("XomsConfigWatch: CallBackTimeout after "+ XOMSConfig.rfc_timeout + " ms\r\n");
                                    sq.append("Channel:" + iconn_number + " RmgGroup:" + rmgname + " SapHost:" + XOMSConfig.sap_hostnamen[iconn_number] + " \r\n");
                                    XOMSX.doLog(sq.toString());
                                    // The permission of the channel is released after a timeout
                                    // that was logged.
                                    XOMSConfig.releasePermission(iconn_number, "RmgWatchErrHandler:" + rmgname + "  released at" + XOMSX.date(false));
                                }
                            }
                
                            /* determine the target again; wait for the pending callback if no target is available */
                            if (cb.getThreadLogCount() < 5) {
                                // -9999 means no target was found. In that case the pending
                                // callback is waited for.
                                if (XOMSConfig.getTarget(iconn_number, rmgname, "XomsConfigWatch", rmg.getActiveNumber(), true) == -9999) {
                                    handle_timeout(cb, rmgNum, iconn_number);
                                }
                            }
                        }
                        break;
                    }
                }
				
				/* reset counter */
				r3reconfig_counter = XOMSConfig.reconfig_time[connectionsNumber];
				
			}
			
		}
			
		/* clean up and protocol Termination */
		XOMSConfig.cwatch[connectionsNumber] = sysName.toUpperCase() + "configwatch  : stopped";
		XOMSX.doLog("#" + sysName + " XomsConfigWatch stopped");
		
	}

	/**
	 * Marks the group busy while the callback thread is alive. It polls once a second and logs
	 * again after every 300 polls, about five minutes. Clearing reconf_flag on each poll makes the
	 * watch loop restart its countdown afterwards.
	 */
	private void handle_timeout(JobCallBack aJobCallBack, short aRMGNum, short aIconnNumber) {

		XOMSCom.getRMGDAO().setGroupBusy(aRMGNum, true);
		
		/* Ready Request */
		while (!XOMSServer.exit  && aJobCallBack.isAlive()) {

			/* waiting message */
            
			XOMSX.doLog(info.toString() + "State: busy by pending Rfc-Call\r\n");
			
			/* wait for call back extraction */
			for (int i=0; i < 300; i++) {
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				if (XOMSServer.exit  ||  (!aJobCallBack.isAlive()))  break;
				XOMSConfig.reconf_flag[aIconnNumber] = false;
			}

		}

		/* clean up and protocol Termination */
		XOMSCom.getRMGDAO().setGroupBusy(aRMGNum, false);
		XOMSX.doLog("#" + info.toString() + "*Information* State: ready");

	}
	
    /**
     * Marks the group as waiting while the group at the index from isBusy stays busy. The polling
     * and the clearing of reconf_flag are the same as in the overload above.
     */
    private void handle_timeout(int index, short aRMGNum, short aIconnNumber) {

        XOMSCom.getRMGDAO().setGroupWait(aRMGNum, true);
        
        /* Ready Request */
        while (!XOMSServer.exit  && XOMSCom.getRMGDAO().getGroupBusy(index)) {

            /* waiting message */
            
            XOMSX.doLog(info.toString() + "State: waiting for Rfc-Call <Index:" + index + ">\r\n");
            
            /* wait for call back extraction */
            for (int i=0; i < 300; i++) {
                try { 
                    Thread.sleep(1000); 
                } catch (InterruptedException e) {
                }
                if (XOMSServer.exit  ||  (!XOMSCom.getRMGDAO().getGroupBusy(index)))  break;
                XOMSConfig.reconf_flag[aIconnNumber] = false;
            }

        }

        /* clean up and protocol Termination */
        XOMSCom.getRMGDAO().setGroupWait(aRMGNum, false);

        XOMSX.doLog("#" + info.toString() + " ready");

    }

}
