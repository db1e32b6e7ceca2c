package com.lh.xom;

/**
 * Starts SNAPStop Function direct (XomsCom <=> XomsServer)
 * to get the NextID from the original XomsServer.
 * The Class runs in a seperate Thread.
 */
public class XOMSComStopStart implements Runnable {

    public void exec() {
        XOMSX.executeRunnable(this, "Xomscomss");
    }

    /**
     * Order matters: request stop, wait for flag 4 to clear, pause, reinitialise, restart the
     * listeners, then start the server.
     */
    public void run() {

        // tell xomscom1 to don't accept new connections
        if (XOMSCom.getThreadFlags(4) && !XOMSCom.getThreadFlags(5)) {
            XOMSCom.setThreadFlags(5, true);
        }

        // must die, before new running services are allocatable
        while (XOMSCom.getThreadFlags(4)) {
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
        }

        // give the os (Talk to Talk) 2.5 sec. to recognize the down screen
        try {
            Thread.sleep(2500);
        } catch (Exception ignore) {
        }

        // likely to get different task id
        XOMSCom.ini(false);

        // if xomscom10 is down create a new one
        if (!XOMSCom.getThreadFlags(0)) {
            XOMSCom10 oc10 = new XOMSCom10();
            oc10.setPriority(4);
            oc10.setName("xomscom10");
            oc10.start();
        }

        // if xomscom30 is down create a new one
        if (!XOMSCom.getThreadFlags(2)) {
            XOMSCom30 oc30 = new XOMSCom30(XOMSCom.getCOM3Port());
            oc30.setName("xomscom30");
            oc30.start();
        }

        // create everything new and start operation
        if (!XOMSCom.getThreadFlags(4) && !XOMSCom.getThreadFlags(9)) {
            XOMSX.doLog("*** Xomsserver direct start ***");
            XOMSServer.init("default", "default",
                    XOMSCom.getAddress(), XOMSCom.TASK_ID, XOMSCom.getCFGPath());
            XOMSServer.start();
        }

        // allow StartServer to turn the shown wait sign off
        try {
            Thread.sleep(500);
        } catch (Exception ignore) {
        }

        XOMSCom.setThreadFlags(11, false);
        // Always decremented, because exec only uses the pool.
        XOMSX.increaseThreadAmount(-1);
    }

}
