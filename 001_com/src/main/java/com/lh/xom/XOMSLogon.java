/*
 * Connects a SAP channel on a worker run through XOMSX.executeRunnable, either by reconnecting a
 * given channel number or by matching an &e4 host string and client ("mandant") to an existing or
 * free slot in the XOMSConfig arrays. exec() hands the object to XOMSX, run() does the work once,
 * and callers read isAlive(), getSuccess() and geticon() afterwards. A failed connect starts an
 * XOMSReconnection thread instead of retrying here.
 */
package com.lh.xom;

import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

public class XOMSLogon implements Runnable {
  private static final String OWNER = "XomsLogon";
  /**
   * -1 means no channel; the host-string constructor sets it, and run() sets it again on failure.
   */
  private short iconNumber;
  private boolean success;
  private boolean isActiv;
  private final String e4;
  private final String sapMandant;

  public XOMSLogon(String aE4, String aMandant) {
    super();
    success = true;
    isActiv = true;
    e4 = aE4;
    sapMandant = aMandant;
    iconNumber = -1;
  }


  public XOMSLogon(String aE4, short aChannel) {
    super();
    success = true;
    isActiv = true;
    e4 = aE4;
    sapMandant = null;
    iconNumber = aChannel;
  }

  public void exec() {
    XOMSX.executeRunnable(this,OWNER);
  }


  public void run() {

    // bis zu 250ms warten, vorzeitiger Abbruch bei Shutdown
    XOMSUtil.wait(250,new InterruptController(){
      public boolean isInterrupted() {
        return XOMSServer.exit || XOMSServer.threadFlags[11];
      }
    },false);


    // The label lets the reuse and new-slot paths jump past the failure reset below, so success
    // keeps its initial true there, as it does on the channel-number path.
    l1: if (!XOMSServer.exit) {
      //-----------------------------------------------------------------------------------------------------
      if (iconNumber >= 0) {
        boolean conStatus = XOMSConfig.r3Connect(iconNumber,"",false,false,"xomsLogon");
        if (!conStatus) {
          XOMSReconnection or = new XOMSReconnection(iconNumber,true,"XomsLogon");
          or.setName("xomsreconnection_"+iconNumber);
          or.start();
        }
        // ende des if(iconNumber)
      } else {
        // The literal "default" skips all work and ends with success false.
        if(!e4.equals("default")){

          String mandant="";

          try {
            // e4 syntax prüfen, (und parametrisieren
            String[] sapIdents={"","",""};
            // A parse failure is only logged, so sapIdents keeps an empty host; the check below
            // then throws, and the catch logs a second time.
            try {
              sapIdents=XOMSUtil.parseSapName(e4);
            } catch(Exception ex){
              XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: ["+e4+"]\r\n"+ex.toString());
            }
            String sysName=sapIdents[1];
            String sapHostname=sapIdents[0];
            if(sapHostname.equals("")) throw new Exception("Parameter &e4 is invalid!");
            mandant=(sapMandant==null || sapMandant.equals(""))?"":sapMandant;
            // Only values longer than two characters change: the first two are dropped and the
            // rest is left-padded with zeros to three, e.g. "ab5" becomes "5" and then "005".
            if((!mandant.equals("")) && (mandant.length()>2)){
              mandant=mandant.substring(2);
              while(mandant.length()<3) mandant="0"+mandant;
              if(!mandant.equals(sapMandant))  XOMSX.doLog("# XOMSLogon: mandant normalized from '"+sapMandant+"' to '"+mandant+"'");
            }
            // parametrisierung beendet

            // pruefen,ob neuinitialisierung  R/3-Verbindungsdaten noetig wird

            if(!XOMSConfig.r3Initialized) XOMSConfig.r3Ini();

            // pruefen, ob e4 schon verbunden ist
            short icNum=0;
            while(true){
              // The scan stops at the pool end, at the first unused slot, or at a used slot whose
              // hostname matches ignoring case, so a match after an unused slot is not found.
              if( (icNum>=XOMSServer.r3_MaxConnections) || (! XOMSConfig.sap_used[icNum] )) break;
              if (XOMSConfig.sap_hostnamen[icNum].equalsIgnoreCase(sapHostname) ) break;
              icNum++;
            }

            if( icNum<XOMSServer.r3_MaxConnections && XOMSConfig.sap_used[icNum] ){
              // sap hostname bereits vorhanden

              // mandant uebernehmen und eintragen
              if(mandant.length()==3) XOMSConfig.sap_mandant[icNum]=mandant;

              if(!XOMSConfig.sap_connected[icNum]){
                XOMSConfig.sap_configured[icNum]=false;
                boolean conStatus=XOMSConfig.r3Connect(icNum,"",false,false,"xomsLogon");
                // A reconnection thread is started only if none is already flagged for this slot.
                if( (!conStatus) && (!XOMSConfig.sap_reconnect[icNum]) ){
                  XOMSReconnection or = new XOMSReconnection(icNum,true,"XomsLogon");
                  or.setName("xomsreconnection_"+icNum);
                  or.start();
                }
              }
              break l1 ;
            }

            // Unlike reuse of a known host, a new slot needs a client.
            if(mandant.equals("")) throw new Exception("no 'mandant' given, won't try to connect");
            // APPEND SAP HOSTNAME
            iconNumber = XOMSConfig.getUnUsedChannelNumber();
            // A negative number means the pool is full; that branch logs and falls through to the
            // failure reset.
            if(iconNumber>=0){
              XOMSConfig.sap_sysname[iconNumber] = sysName;
              XOMSConfig.sap_hostnamen[iconNumber] = sapHostname;
              XOMSConfig.sap_mandant[iconNumber] = mandant;
              XOMSConfig.sap_configured[iconNumber] = false;

              boolean conStatus = XOMSConfig.r3Connect(iconNumber,"",true,false,"xomsLogon");
              if( !conStatus ){
                  XOMSReconnection or = new XOMSReconnection(iconNumber,true,"XomsLogon");
                  or.setName("xomsreconnection_"+iconNumber);
                  or.start();
                  Thread.yield();
              }
              break l1 ;
            } else {
              XOMSX.doLog("XomsLogon ConnectionPoolSize exceeded No Space for "+e4+" "+mandant+" available\r\nPoolSize (MaxConnections) was "+XOMSServer.r3_MaxConnections+"\r\n");
            }
          } catch (Exception ex){
            XOMSX.doLog("XomsLogon ThreadExecution *Failed*\r\nParameter:  &e4: "+e4+" "+mandant+"\r\n"+ex.toString());
         // ende catch (ex)
          }
        }

        // Reached on the "default" value, on any exception and on a full pool.
        success =false;
        iconNumber = -1;
      }
    }
    // Runs on every path, including shutdown, so a caller polling isAlive() always sees the run
    // end.
    isActiv=false;
    XOMSX.increaseThreadAmount(-1);
  }


  public boolean isAlive() {
    return isActiv;
  }


  public boolean getSuccess() {
    return success;
  }


  public short geticon() {
    return iconNumber;

  }
}
