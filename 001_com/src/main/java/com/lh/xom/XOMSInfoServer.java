/*
 * Accepts workload-query connections on the given port, bound to XOMSServer.getAddress() with a
 * backlog of 50, and hands each socket to its own XOMSInfo thread. threadFlags[10] is the run
 * flag: it is set on start and cleared when the ServerSocket cannot be created or errors pass
 * XOMSServer.errorLimit. The accept loop runs only while the flag is true, and the server socket
 * is closed once it ends.
 */
package com.lh.xom;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

public class XOMSInfoServer extends Thread
{
  private ServerSocket scs;
  private Socket client;
  /**
   * k numbers the spawned threads across all instances. errCount counts accept failures and is
   * cleared on start and by resetErrCount.
   */
  private static int k,errCount;
  private final int port;

  public XOMSInfoServer(int aInfoPort)
  {
    port=aInfoPort;
  }

  public void run()
  {
    XOMSX.doLog("#XomsInfoServer started");
    XOMSServer.threadFlags[10] = true;
    errCount=0;
    try
    {
      this.scs = new ServerSocket(port,50,XOMSServer.getAddress());
    }
    catch(Exception e)
    {
      XOMSX.doLog("XomsInfoServer failure creating ServerSocket\n"+e.toString());
      XOMSServer.threadFlags[10] = false;
      XOMSServer.shutdown(" XomsInfoServer SystemShutdown initialized -- CreatingServerSocketFailed!");
    }
    while(XOMSServer.threadFlags[10])
    {
      try 
      {
        this.client = this.scs.accept();
        // Each new connection makes its peer address the master user before its info thread
        // starts; that thread runs one priority step below d_priority.
        XOMSConfig.setMasterUser(this.client.getInetAddress().getHostAddress());
        XOMSInfo gif = new XOMSInfo(this.client);
        gif.setPriority(XOMSServer.d_priority-1);
        gif.setName("xomsinfo_"+k++);
        gif.start();
        Thread.yield();
      }
      catch(InterruptedIOException ie)
      {
        // An interrupted accept is retried and does not count toward the error limit.
        continue;
      }
      catch(Exception ce)
      {
        XOMSX.doLog("XomsInfoServer ExecutionFailure!\r\n"+ce.toString());
        if(++errCount > XOMSServer.errorLimit)
        {
          XOMSCom.LOG.error("XomsInfoServer SystemShutdown initialized -- ErrorLimitExceeded!");
          XOMSServer.shutdown(" XomsInfoServer SystemShutdown initialized -- ErrorLimitExceeded!");
          XOMSServer.threadFlags[10] = false;
          break;
        }
      }
    }
    try { this.scs.close(); } catch(Exception ee) {}
    XOMSServer.threadFlags[10] = false;
    XOMSX.doLog("#XomsInfoServer stopped");
  }
  public static void resetErrCount() 
  {
    errCount=0;
  }
}
