package com.lh.xom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Reader thread that keeps one slot of XOMSGetCommand.oms_int filled with integers read from a
 * remote info port, reconnecting after failures.
 */
public class XOMSGetInfo extends Thread {
    /**
     * Shared by all instances and not volatile; one setOmsstart() call wakes only the first
     * waiting thread that sees it, because that thread resets it.
     */
    private static boolean omsstart = false;
    
    /**
     * Index of current vars for this thread
     */
    private final short index;
    /**
     * Host name or address passed to the Socket constructor; an unresolvable value ends the thread
     * after the first attempt.
     */
    private final String address;

    public XOMSGetInfo(final short aIndex, final String aAddress) {
        index = aIndex;
        address = aAddress;
    }

    /**
     * Signals a waiting thread to end its retry pause and reconnect at once.
     */
    public static void setOmsstart() {
        omsstart = true;
    }

    /**
     * Reads info values from a remote Xoms server until Xoms exits or the local master flag is cleared.
     * After a connection ends, the thread waits up to 300s before it reconnects.
     */
    @Override
    public void run() {
        Socket s;
        DataOutputStream outpu;
        DataInputStream inpu;
        int i;

        // Flag 13 must be set at start; if it is off or exit is already set, the thread ends at
        // once without logging or clearing its oms_used slot.
        if (XOMSServer.threadFlags[13] && !XOMSServer.exit) {
            /* while the server should run (not exit) and the oms_used flag is true */
            while (!XOMSServer.exit && XOMSGetCommand.oms_used[0]) {
                XOMSX.doLog("#XomsGetinfo get InfoServices from Server: " + address + " started");

                s = null;
                outpu = null;
                inpu = null;
                try {
                    s = new Socket(address, XOMSServer.inf_port);
                    // A 30s read timeout makes a silent server raise an exception, so the loop
                    // rechecks exit and oms_used and reconnects instead of blocking forever.
                    s.setSoTimeout(30000);
                    outpu = new DataOutputStream(s.getOutputStream());
                    inpu = new DataInputStream(s.getInputStream());
                    while (!XOMSServer.exit && XOMSGetCommand.oms_used[0]) {
                        // Each received int overwrites the previous one; only the latest value is
                        // kept in slot index.
                        XOMSGetCommand.oms_int[index] = inpu.readInt();
                    }
                } catch (Exception e) {
                    // communication failures
                    XOMSGetCommand.oms_int[index] = 999999;
                    // On any failure, including read timeout and normal stream end, the slot is
                    // set to 999999 before this log line, so readers see that value until new data
                    // arrives.
                    XOMSX.doLog("#XomsGetInfo get InfoServices from Server: " + address + " failed!\r\n" + e.getMessage());
                    // Matched on the exception text rather than its type, so only
                    // UnknownHostException itself ends the retry loop; other failures retry.
                    if (e.toString().startsWith("java.net.UnknownHostException")) {
                        // host cannot be resolved, give up
                        break;
                    }
                } finally {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (outpu != null) {
                        try {
                            outpu.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (inpu != null) {
                        try {
                            inpu.close();
                        } catch (Throwable e) {
                        }
                    }
                }
                
                // The stop message with retry is only logged while the master flag at oms_used[0]
                // is still on.
                if (XOMSGetCommand.oms_used[0]) {
                    XOMSX.doLog("#XomsGetinfo get InfoServices from Server: " + address + " stopped, retry in 300s");
                }
                
                // wait up to 300s before the next attempt
                for (i = 0; i < 300; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    // the condition is an exit or oms_used is false --> break loop
                    if (XOMSServer.exit || !XOMSGetCommand.oms_used[0]) {
                        break;
                    }
                    // omsstart ends the wait early and is reset
                    if (omsstart) {
                        omsstart = false;
                        break;
                    }
                }
            }
            // display final message and set oms_used = false 
            XOMSX.doLog("#XomsGetinfo get InfoServices from Server: " + address + " stopped." +
                    (XOMSGetCommand.oms_used[0] ? " (LocalMasterFlag: on)" : " (LocalMasterFlag: off)"));
            // Clears oms_used at this thread's index; when index is 0 this also clears the master
            // flag that all reader loops check.
            XOMSGetCommand.oms_used[index] = false; // clear own flag
        }
    }
}
