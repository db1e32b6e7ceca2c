package com.lh.xom;

/**
 * Executes a refresh of the SAPConfiguration sent by the other OMS.
 * No return effort.
 *
  */
public class XOMSComRefresh implements Runnable {

    /**
     * Shared by all instances: false while a refresh is applied, so refreshes arriving meanwhile
     * are not forwarded again.
     */
    private static boolean do_call = true;
    private final String sap_hostname;
    private final String sysnam;
    private final String function;
    private final String owner; // sender of the request, "name,address"

    /**
     * cmd layout: [0] sender "name,address", [2] SAP host, [3] system name, [4] function; [1] is
     * not read here.
     */
    public XOMSComRefresh(String[] cmd) {
        owner = cmd[0];
        sap_hostname = cmd[2];
        sysnam = cmd[3];
        function = cmd[4];
    }

    public void run() {

        // calls the other OMS
        if (XOMSGetCommand.oms_used[0] && do_call) {
            String[] refresh = {XOMSServer.servername + "," + XOMSServer.thishostaddress, "-refresh", XOMSConfig.sap_hostnamen[0], XOMSConfig.sap_sysname[0], function};
            int z = owner.indexOf(',');
            if (z < 0) {
                z = owner.length();
            }
            // Stops at the first unused OMS slot.
            for (short i = 0; i < XOMSGetCommand.getOmshost_amount()
                    && XOMSGetCommand.oms_used[i]; i++) {
                if (XOMSServer.checkaddress(XOMSGetCommand.getOmsHost(i)) < 0 // it's not me
                        && (!XOMSGetCommand.getOmsHost(i).equals(owner.substring(0, z)) // it's not the caller
                        && !XOMSGetCommand.getOmsHost(i).equals(owner.substring(z + 1)))) // it's not my address before
                {
                    // Index -1 means no answer slot. The forwarded request names this server as
                    // sender, so the receiver does not send it back here.
                    new XOMSCommand(refresh, (short) -1, XOMSGetCommand.getOmsHost(i), -1).exec();
                }
            }
        }

        for (short k = 0; k < XOMSServer.r3_MaxConnections
                && XOMSConfig.sap_used[k]; k++) {

            if (XOMSConfig.sap_connected[k] && XOMSConfig.sap_hostnamen[k].equalsIgnoreCase(sap_hostname)) {
                if (sysnam.equals(XOMSConfig.sap_sysname[k])) {

                    // to prohibit calls to the actual Device Numbers during refresh
                    String rfc_owner = "XomsComRefresh: requested at " + XOMSX.date(false);

                    // wait for a free R3 System
                    while (XOMSConfig.getPermission(k, rfc_owner) < 0) {
                        // General waiting is prohibited!
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignore) {
                        }
                    }

                    do_call = false;

                    // Any function other than "groupsconfig" refreshes the devices.
                    if (function.equals("groupsconfig")) {
                        XOMSConfig.groupsConfig(true, k, false);
                    } else {
                        XOMSConfig.devicesConfig(true, k, false);
                    }

                    XOMSConfig.releasePermission(k, "XomsComRefresh: released at " + XOMSX.date(false));

                    do_call = true;

                    // Only the first matching connection is refreshed.
                    break; // at least one matching is found in the system table
                }
            }
        }

    }
}
