/*
 * Background thread that listens on a UDP port at the server address and writes each received
 * datagram's text to the log until XOMSServer.exit is set or receive errors reach the limit.
 * threadFlags[6] shows whether the listener is running, and stop sends a datagram to the same port
 * so a blocked receive returns and the exit flag gets checked.
 */
package com.lh.xom;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class XOMSClientWatch extends Thread
{
  /**
   * Static, so stop targets the port of the most recently constructed watcher.
   */
  private static int port;
  public static int err_count;
  private DatagramSocket dsocket;
  private byte[] buf = new byte[4096];

  public XOMSClientWatch(int aPort)
  {
    port = aPort;
  }

  @Override
  public void run()
  {
    XOMSX.doLog("#XomsClientWatch started");
    err_count = 0;
    XOMSServer.threadFlags[6] = true;
    try
    {
      dsocket = new DatagramSocket(port, XOMSServer.getAddress());
    }
    catch(Exception e)
    {
      XOMSServer.threadFlags[6] = false;
      XOMSX.doLog("XomsClientWatch: CreateUDP-Socket *Failed*\r\nService is not available.\r\n" + e.toString());
    }
    if(XOMSServer.threadFlags[6])
    {
      while(!XOMSServer.exit)
      {
        try
        {
          // Datagrams longer than the 4096-byte buffer are cut off by receive.
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          dsocket.receive(packet);
          if(XOMSServer.exit)
          {
            break;
          }
          XOMSX.doLog(new String(buf, 0, packet.getLength()));
        }
        catch(Exception e)
        {
          XOMSX.doLog("XomsClientWatch: *Warning* receive ClientMessage *Failed*\r\n" + e.toString());
          // err_count is never reset after a successful receive, so the limit counts errors over
          // the thread's whole life.
          if(++err_count == XOMSServer.errorLimit)
          {
            XOMSCom.LOG.warn("XomsClientWatch: *Warning* ErrorLimit exceeded!\r\nService is not available.");
            XOMSX.doLog("XomsClientWatch: *Warning* ErrorLimit exceeded!\r\nService is not available.");
            break;
          }
          try
          {
            Thread.sleep(100);
          }
          catch(Exception ee)
          {
            ;
          }
        }
      }
    }
    try
    {
      dsocket.close();
    }
    catch(Exception ee)
    {
      ;
    }
    XOMSX.doLog("#XomsClientWatch stopped.");
    XOMSServer.threadFlags[6] = false;
  } // run

  public static void stop(String s)
  {
    try
    {
      DatagramSocket dsocket = new DatagramSocket();
      DatagramPacket packet = new DatagramPacket(s.getBytes(), s.length(), XOMSServer.getAddress(), port);
      dsocket.send(packet);
      dsocket.close();
    }
    catch(Exception e)
    {
      ;
    }
  }
}
