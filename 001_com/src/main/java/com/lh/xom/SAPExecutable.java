/*
 * Wraps one remote function call on a numbered SAP connection channel: the constructor looks the
 * function up in the channel's repository and executeFunction later runs it, both through
 * handleFunction, which waits for the channel's permission, does the lookup or call, then releases
 * the permission. Failures are not thrown; they store the message in error and clear valid, which
 * callers must check, and valid never returns to true. get_connectnumber turns a system name into
 * the channel number the constructor needs.
 */
package com.lh.xom;

import com.lh.xom.util.XOMSUtil;
import com.sap.conn.jco.JCoFunction;

public class SAPExecutable
{
  private final String functionName;
  private final short channel;
  private String error;
  private boolean valid;
  private JCoFunction function;

  public SAPExecutable(String aFunctionName, short aChannel)
  {
    channel = aChannel;
    valid = true;
    functionName = aFunctionName;
    handleFunction(true);
  }

  /**
   * Returns -3 when no R3 connection is configured; a name that fails to parse is looked up as
   * three empty strings. Any negative result is logged as a missing channel.
   */
  public static short get_connectnumber(String sapName)
  {
	short iconn_number = -3;
    if(XOMSConfig.isR3Connected())
    {
      String[] sapIdents =
      {"", "", ""};
      try
      {
        sapIdents = XOMSUtil.parseSapName(sapName);
      }
      catch(Exception e)
      {
        XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + sapName + "]\r\n" + e.toString());
      }
      iconn_number = XOMSConfig.getChannel(sapIdents);
    }
    if(iconn_number < 0)
    {
      XOMSX.doLog("#Sapexecutable: *Warning* SapConnectionChannel " + sapName + " NotFound!");
    }
    return iconn_number;
  }

  public void executeFunction()
  {
    handleFunction(false);
  }

  /**
   * Spins in 50 ms steps, ignoring interrupts, until getPermission returns a non-negative value,
   * and releases the permission even when the lookup or call throws an Exception. A channel
   * outside the arrays fails at the sap_connected check and is caught like any other error.
   */
  private void handleFunction(boolean aInit)
  {
    String rfc_owner = (aInit ? "GetFunction: " : "ExeFunction: ") + functionName + " requested at " + XOMSX.date(false);
    while(XOMSConfig.getPermission(channel, rfc_owner) < 0)
    {
      try
      {
        Thread.sleep(50);
      }
      catch(InterruptedException ie)
      {
        ;
      }
    }
    try
    {
      if(!XOMSConfig.sap_connected[channel])
      {
        throw new Exception("Not connected or Connection does not exist!");
      }
      if(aInit)
      {
        function = XOMSConfig.getJCORepositoryFunction(channel, functionName);
      }
      else
      {
        XOMSConfig.executeJCORepositoryFunction(channel, function);
      }
    }
    catch(Exception e)
    {
      error = e.toString();
      valid = false;
      XOMSX.doLog("#Sapexecutable: *Warning* " + (aInit ? "GetSapFunction" : "exe_function") + " on SapChannel: " + channel +
        " *Failed*\r\n" + error + "\r\n[" +
          (channel < XOMSServer.r3_MaxConnections && channel >= 0 ? XOMSConfig.sap_sysname[channel] + " " +
        	XOMSConfig.sap_hostnamen[channel] + " M_" + XOMSConfig.sap_mandant[channel] : "ChannelUnknown") + " , " + XOMSConfig.getChannelState(channel) + "]");
    }
    rfc_owner = (aInit ? "GetFunction: " : "ExeFunction: ") + functionName + " released at " + XOMSX.date(false);
    XOMSConfig.releasePermission(channel, rfc_owner);
  }

  public String getFunctionName()
  {
    return functionName;
  }

  public String getError()
  {
    return error;
  }

  public short getChannel()
  {
    return channel;
  }

  public boolean isValid()
  {
    return valid;
  }

  public JCoFunction getFunction()
  {
    return function;
  }
}
