/*
 * Streams the current workload to one connected client. It adds the pooled job count to the queued
 * input job count, scales the sum by the inverse of XOMSServer.loadfactor when one is set, and
 * writes it as a four-byte int, pausing through XOMSUtil.sleep between writes. The loop runs until
 * XOMSServer.exit is set or a write fails; on exit a final 999999 is sent before the streams and
 * the socket are closed.
 */
package com.lh.xom;

import com.lh.xom.util.XOMSUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class XOMSInfo extends Thread {
  private final Socket client;

  public XOMSInfo(Socket aClient) {
    client = aClient;
  }

  public void run() {
    DataInputStream inpu = null;
    DataOutputStream outpu = null;
    int workload = 0;
    float lf = 0;
    InetAddress iad = client.getInetAddress();
    String host = iad.getHostName()+"/"+iad.getHostAddress();
    XOMSX.doLog("#XomsInfo OmsInfoServer for "+host+" started.");
    // An empty or unparsable loadfactor leaves lf at 0, which means no scaling. A loadfactor of
    // "2" gives lf 0.5, so a workload of 10 is reported as 5.
    if(!XOMSServer.loadfactor.equals("")) {
      try {
        lf = 1.0f / Float.parseFloat(XOMSServer.loadfactor);
      } catch(Exception e) {
        XOMSX.doLog("XomsInfo: Invalid LoadFactor "+XOMSServer.loadfactor+", skipped");
      }
    }
    try {
      client.setSoTimeout(30000);
      inpu = new DataInputStream(client.getInputStream());
      outpu = new DataOutputStream(client.getOutputStream());
      while(!XOMSServer.exit) {
        workload = XOMSCom.getJobDAO().getJPoolCount()+XOMSCom.getInputJobDAO().size();
        if(lf != 0) workload = (int)(workload * lf);
        outpu.writeInt(workload);       
        XOMSUtil.sleep(1,null);
      }
    } catch(Exception e) {
      XOMSX.doLog("#XomsInfo OmsInfoServer for "+host+" *Failed*");
    }
    try { if(XOMSServer.exit) outpu.writeInt(999999); } catch(Exception e){}
    try { inpu.close(); } catch(Exception e) {}
    try { outpu.close(); } catch(Exception es) {}
    try { client.close(); } catch(Exception ec) {}
    XOMSX.doLog("#XomsInfo OmsInfoServer for "+host+" stopped.");
  }
}
