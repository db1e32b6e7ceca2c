/*
 * Retries the SAP connection of one channel in a loop until it is connected, no longer needed,
 * switched off, or the server exits. Each wait runs in one-second steps and ends early once the
 * static connect has registered the same channel in the shared list. The per-channel XOMSConfig
 * flags are read on every round, so clearing sap_reconnect or setting sap_connected elsewhere
 * stops the loop. On success with validate set, an XOMSR3Validate follows.
 */
package com.lh.xom;

import java.util.ArrayList;
import java.util.List;

public class XOMSReconnection extends Thread
{

  /**
   * Holds the channel numbers registered by connect. run takes its own entry out by overwriting it
   * with -1, and connect reuses such slots before it grows the list.
   */
  private static List<Integer> connectedChannels = new ArrayList<Integer>();

  private final boolean validate;
  private final String owner;
  private final short channel;


  public XOMSReconnection(short iconNumber, boolean aValidate, String aOwner) {
    validate = aValidate;
    owner = aOwner;
    channel = iconNumber;
  }

  public void run()
  {
    boolean nextry = false;
    XOMSConfig.sap_reconnect[channel] = true;
    XOMSConfig.recwatch[channel]      = true;

    int times = XOMSConfig.retry_time[channel];
    XOMSX.doLog("#XomsReconnection : active    [Owner: " + owner +", Channel:" + channel + "]" +
        "\r\n[TimeIntervall: " + times + " sec, CFlag: " +
        XOMSConfig.sap_cflag[channel] + "]");
    // Retry intervals of 10 s or less are raised to 300: retry_time 5 gives 300 one-second waits,
    // while retry_time 60 gives 60.
    if (times <= 10) {
      times = 300;
    }
    int i, k;
    boolean do_nothing = false;
    boolean reset = false;

    if (owner.equals("#JobCallBack")) {
      int id;
      // A negative permission id means the permission is not yet granted, so this polls every 50
      // ms until it is granted or the server exits.
      while ((id = XOMSConfig.getPermission(channel, owner)) < 0) {
        try { Thread.sleep(50); } catch (Exception ignored) { }
        if (XOMSServer.exit) {
          do_nothing=true;
          break;
        }
      }
      // Only a positive id counts as granted. A logoff result of 132 sets sap_cflag, which skips
      // the loop below; any other result retries at once with times 0.
      if (id > 0) {
        reset = true;
        int rc = XOMSConfig.sapLogoff(channel, owner);
        if (rc == 132)
          XOMSConfig.sap_cflag[channel] = true;
        else {
          times = 0;
          XOMSConfig.rfc_tc[channel]++;
        }
      }
    }
    if (XOMSConfig.sap_cflag[channel]) {
      XOMSConfig.sap_cflag[channel] = false;
      do_nothing = true;
    }
    while (!XOMSServer.exit && !do_nothing) {
      if (XOMSServer.r3report && times > 0) {
        XOMSServer.appendSAPText("\nConnection to R3Host: " + XOMSConfig.sap_hostnamen[channel] + "/" +
            channel + "/ *** has failed ***, retry in " + times + " s");
      }
      for (k = 0; k < times; k++) {
        try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
        if (XOMSServer.exit) {
          do_nothing = true;
          break;
        }
        int index = -1;
        // An entry written by connect for this channel ends the wait early; without one, the
        // reconf flag is cleared and the wait goes on.
        for(i = 0; i < connectedChannels.size(); i++) {
          if (connectedChannels.get(i) == channel)
            index = i;
        }
        if (index == -1) {
          XOMSConfig.reconf_flag[channel] = false;
          continue;
        }
          connectedChannels.set(index, -1);
        break;
      }
      if (XOMSConfig.sap_connected[channel] || XOMSServer.exit || !XOMSConfig.sap_reconnect[channel]) {
        do_nothing = true;
        break;
      }

      nextry = false;
      times  = 0;
      // A reconnect is tried when the channel is unconfigured, when no resource groups exist, or
      // when a group still uses the channel; otherwise nextry stays false and the loop ends
      // without connecting.
      if (!XOMSConfig.sap_configured[channel]) {
        nextry = true;
      }
      else {
        if (XOMSCom.getRMGDAO().size() == 0) {
          nextry = true;
        }
        else nextry = XOMSCom.getRMGDAO().isUsed(channel);
      }
      if (nextry && !(XOMSConfig.r3Connect(channel, "",
                                           false, false, "xomsReConnection") && XOMSConfig.xmi_connected[channel])) {
        XOMSConfig.sapLogoff(channel, "XomsReconnection_" + channel);
        times = XOMSConfig.retry_time[channel];
        if (times <= 10) {
          times = 300;
        }
        if (!XOMSConfig.sap_cflag[channel]) {
          XOMSConfig.sap_reconnect[channel] = true;
        }
      }
      else {
        break;
      }
    }
    if (validate && XOMSConfig.sap_connected[channel])
    {
      new XOMSR3Validate(channel).exec();
    }
    if (!do_nothing) {
      if (XOMSServer.r3report) {
        if (nextry) {
          XOMSServer.appendSAPText("\nReconnect success: " + XOMSConfig.sap_hostnamen[channel] +
              "/" + channel + "/");
        } else {
          XOMSServer.appendSAPText("\nR3 target has become invalidated " + XOMSConfig.sap_hostnamen[channel] +
              "/" + channel + "/");
        }
      }
    } else {
      XOMSConfig.sap_reconnect[channel] = false;
    }
    if (reset) {
      XOMSConfig.releasePermission(channel, owner);
    }
    XOMSConfig.recwatch[channel] = false;
    XOMSX.doLog("#XomsReconnection stopped. Connected: " + 
      (XOMSConfig.sap_connected[channel] ? "yes" : "no")
      + ", Channel: " + channel + ", DNFlag:" + do_nothing + ", NTFlag:" + nextry);
  }

  /**
   * Registers a channel under the class lock. Connecting 7 on [3, -1, 5] gives [3, 7, 5];
   * connecting 5 again changes nothing; with no free slot the number is appended.
   */
  public static synchronized void connect(short iconNumber) {
    int index = -1;
    for (int i = 0; i < connectedChannels.size(); i++) {
      if (connectedChannels.get(i) == iconNumber)
        index = i;
    }
    if (index < 0) {
      for (int i = 0; i < connectedChannels.size(); i++) {
        if (connectedChannels.get(i) < 0) {
          connectedChannels.set(i, (int) iconNumber);
          return;
        }
      }
      connectedChannels.add((int) iconNumber);
    }
  }
}
