package com.lh.xom;

import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

import java.io.File;

public class XOMSObserver extends Thread {
 private final int expireDate;

 public XOMSObserver(int aExpireDate) {
   super();
   expireDate = aExpireDate;
 }

/**
 * The observer stops only on server exit.
 */
private InterruptController getXOMSServerInterruptController() {
  return new InterruptController(){public boolean isInterrupted() {
    return XOMSServer.exit;
  }};
}

public void run() {
  XOMSX.doLog("#XomsObserver started ");

  // status bearbeitung
  XOMSServer.threadFlags[5] = true;


  int retry_time = 0;
  int minutes = 0;
  InterruptController interruptController = getXOMSServerInterruptController();
  while (!interruptController.isInterrupted()){
    try {
            // One pass per minute; ages, expireDate and retry_time therefore count in passes of
            // roughly one minute.
            XOMSUtil.sleep(60,interruptController); // Thread schlaeft eine Minute
            minutes++;
            // minutes is reset only when threadFlags[21] is set; otherwise it keeps growing and
            // the modulo check below still fires every 60 passes.
            if(XOMSServer.threadFlags[21] && minutes==60 ){ // alle 60 min werden die rfc_tc Zaehler
                                                                // zurueckgesetzt
                minutes = 0;
                for(int k=0;k<XOMSServer.r3_MaxConnections; k++){
                  XOMSConfig.rfc_tc[k] = 0;
                }
            }
            try{
              // speichern der aktuellen LFN

              XOMSCom.getLFNDAO(XOMSServer.sapLogpath).store(XOMSServer.getActualID()+1000, (short)XOMSCom.getRMGDAO().size(), XOMSServer.r3_UsedConnects);

            } catch(Exception ex){
              XOMSX.doLog("#*Warning* store last LFN failed!\r\n"+ex.getMessage());
            }
            JobRefresh.deleteOutdatedJobs();


            // Es werden die dfn loggingdateien geloescht
            if( minutes % 60 == 0){ // immer nach einer STd.
              String [] newliste = new File(XOMSServer.sapLogpath).list();
              String tmpString = null;
              for( int idx=0; idx < newliste.length; idx++ ){
                tmpString = newliste[idx];
                if( tmpString.startsWith("dfn_")){
                  new File(XOMSServer.sapLogpath+File.separator+tmpString).delete();
                }
              }
            }


            XOMSCom.getJobDoneDAO().trim();

            // evtl. pool compressen
            if(XOMSCom.getJobDAO().getJPoolSize()>XOMSCom.getJobDAO().getJPoolDefaultSize()
                && (XOMSCom.getJobDAO().getJPoolCount()*2)<XOMSCom.getJobDAO().getJPoolSize()){
              XOMSCom.getJobDAO().compress();
            }

            // error counter reseten
            XOMSCom2.resetErrorCounter();
            XOMSFileServer.resetErrorCounter();
            XOMSInfoServer.resetErrCount();
            XOMSClientWatch.err_count=0;

            int index=0;

            // Jobs already final-reported are skipped; the rest age by one per pass and are
            // examined once they reach expireDate.
            l2: for(int k=0;k<XOMSCom.getJobDAO().getJPoolSize();k++){
             if(! XOMSCom.getJobDAO().getJob(k).isFinalreport() ) {

              // erhöhe alter vom job, ist alter = observeralter
              if(XOMSCom.getJobDAO().getJob(k).incrementAge((short)1) >= expireDate){
                // On the first expiry with observer count 1, the count is raised and the age set
                // back by 2, which grants two more passes.
                if(XOMSCom.getJobDAO().getJob(k).getObserver()==1 ){
                  // Alter um 2 herabsetzen
                  XOMSCom.getJobDAO().getJob(k).incrementObserver();
                  XOMSCom.getJobDAO().getJob(k).decrementAge((short)2);
                } else {
                  /**
                  * Prüfe per Spoolerabfrage, ob ein aufgegebener, noch nicht gedruckter Job beim Spooler vorhanden ist
                  * invalid bedeutet Job nicht beim Spooler vorhanden!
                  */
                  if( ( ! XOMSCom.getJobDAO().getJob(k).isInvalid() ) && XOMSCom.getJobDAO().getJob(k).isJobsubmit() && (!XOMSCom.getJobDAO().getJob(k).isPrinted()) ){

                    XOMSCom3 xc3 = new XOMSCom3(4,XOMSCom.getJobDAO().getJob(k).getLfn(),"");
                    xc3.exec();

                    // auf das Ergebnis des Spoolerqueries warten
                    synchronized (xc3.threadlog) {
                      try {
                        // Waits at most spoolerWaitTime; a missing or late answer reduces the age
                        // instead of deciding, so the check is repeated later.
                        xc3.threadlog.wait(XOMSServer.spoolerWaitTime);
                      } catch(InterruptedException ex){}
                    }
                    // gab es ein ergebnis
                    if(!(xc3.get_success()) || (xc3.is_active())) {
                      // wenn der thread nicht gestartet werden konnte, oder das ergebnis noch aussteht, wird der alter um 2 herabgesetzt
                      // dann wird der test spätestens nach 2*observerAge erneut durchgefuehrt
                      if(xc3.is_active()) xc3.setVerify(k);
                      XOMSCom.getJobDAO().getJob(k).decrementAge((short)2);
                      continue l2;
                    } // success
                    if( xc3.get_status() ){
                      // job ist vorhanden
                      XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                      continue l2;
                    } else {
                      // The spooler does not know the job, so later passes skip the spooler query
                      // for it.
                      XOMSCom.getJobDAO().getJob(k).setInvalid(true);
                    }
                  } // !invalid && submit
                  /**
                  * Ist die Datei noch nicht uebertragen, pruefen ob der Job noch im Transfer oder in der Warteschlange ist
                  */
                  if(!XOMSCom.getJobDAO().getJob(k).isFilesubmit()){
                    /* Job ist noch im Transfer */
                    if(isactiveTransfer(k)){
                      XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                      continue l2;
                    }
                    /* Job ist noch in der Warteschlange */
                    if(XOMSCom.getObtainedJobDAO().indexOf(0, XOMSCom.getJobDAO().getJob(k).getLfn())>=0){
                      XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                      continue l2;
                    }
                  }
                  /**
                  * gedruckte Jobs werden in die jobdone-liste eingetragen
                  * und aus der Jobliste entfernt
                  */


                  if(XOMSCom.getJobDAO().getJob(k).isPrinted()){
                    try{
                      // jetzt jobeintrag, in jobdone list
                      XOMSCom.getJobDoneDAO().donejob_add(XOMSCom.getJobDAO().getJob(k));
                      XOMSCom.getJobDAO().getJob(k).setFinalreport(true);
                      XOMSCom.getJobDAO().getJob(k).setLocked(false);
                      XOMSCom.getJobDAO().increaseJPoolCount(-1,"XomsObserver");
                      // evtl. noch des rmg meldeteil ergaenzen
                      if(XOMSCom.getJobDAO().getJob(k).isCallback()){
                        if( XOMSCom.getJobDAO().getJob(k).getRmgNum() < 0) RMGAlloc.add(XOMSCom.getJobDAO().getJob(k).getCallbackTarget(),XOMSCom.getJobDAO().getJob(k).getRmgname());
                         else XOMSCom.getRMGDAO().increaseGroupCounter(XOMSCom.getJobDAO().getJob(k).getRmgNum());
                      }
                    } catch (Exception e){
                      XOMSX.doLog("XomsObserver: InternalJobFailure, Job removed!\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k)+"\r\n"+e.getMessage());
                      XOMSCom.getJobDAO().getJob(k).setFinalreport(true);
                    }
                  }
                  else {
                    // printdatei des jobs pruefen
                    StringQueue sb = new StringQueue(512);
                    sb.append(XOMSServer.sapFilepath + File.separator + "sap");
                    // The print file name is "sap" followed by the lfn and ".prt", left-filled
                    // with '0' to 14 characters.
                    sb.appendlfilled('0',14,XOMSCom.getJobDAO().getJob(k).getLfn()+".prt");
                    String fname = sb.toString();

                    File f=new File(fname);
                    boolean prtFile;
                    if( ( prtFile=(f.isFile()) ) ){

                      int num=XOMSCom.getJobDAO().getJob(k).getLfn();

                      boolean fsuccess=( XOMSCom.getJobDAO().getJob(k).getFsize() == f.length() );
                      boolean notInQueue=( XOMSCom.getSubmitJobDAO().getOccurrences(k)==0 );

                      // oder wird gerade als letzter Job verarbeitet
                      if( notInQueue && (XOMSCom2.getLastlfn()==num)) notInQueue=false;
                      if(XOMSCom.getJobDAO().getJob(k).isFilesubmit()){
                        if( notInQueue && fsuccess ){
                          if(!XOMSCom.getJobDAO().getJob(k).isJobsubmit()){ // der job ist also nicht bei sap und nicht in der queue

                            XOMSX.doLog("#XomsObserver: *Warning* Job " +XOMSServer.getFileMarker()+ num + " reactivatet, et: "+XOMSCom.getJobDAO().getJob(k).getEnter()+"\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                            // Es wird unterschieden, ob der Job schon einmal
                            // reaktiviert wurde
                            if(XOMSCom.getJobDAO().getJob(k).getEnter()>0 ){
                              XOMSCom.getSubmitJobDAO().add(k,true);
                            } else {
                              XOMSCom.getObtainedJobDAO().add(num,true);
                            }


                            XOMSCom.getJobDAO().getJob(k).incrementEnter();
                            XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                            continue l2;
                          }
                          // job ist aufgegeben, aber nicht in der queue
                          XOMSX.doLog("#XomsObserver: *Warning* Job is not prozessed by Spooler\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                          // A job that is submitted but not processed is requeued only once;
                          // joberror marks that the requeue has been done.
                          if(!XOMSCom.getJobDAO().getJob(k).isJoberror()){ // zum ersten mal
                            XOMSCom.getJobDAO().getJob(k).setJoberror(true);
                            XOMSCom.getSubmitJobDAO().add(k,true);
                          }
                          XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                          continue l2;
                        }
                        if( (!notInQueue) && fsuccess ){
                          // Job wartet noch in der Queue
                          index++;
                          XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                          continue l2;
                        }
                      } else if( fsuccess ){ // dateigroesse uebereinstimmt
                        if( XOMSCom.getObtainedJobDAO().getOccurrences(num) == 0 ){
                          XOMSX.doLog("#XomsObserver *Warning* set Job " +XOMSServer.getFileMarker() + num + " by JobScheduler to ActiveStatus!\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                          XOMSCom.getObtainedJobDAO().add(num,true);
                        }
                        XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                        continue l2;
                      }
                      // dateigroesse stimmt nicht
                      if(XOMSCom.getJobDAO().getJob(k).incrementObserver() != 1 ){
                        String s = "Invalid JobFileSize, FileTransfer failed! Job: "+XOMSServer.getFileMarker()+XOMSCom.getJobDAO().getJob(k).getLfn()+"\r\n"+fname+" ["+XOMSCom.getJobDAO().getJob(k).getFsize()+","+f.length()+"]\r\n";
                        XOMSX.doLog("XomsObserver: "+s+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                        // Fehlerstatus des Jobs melden
                        new JobState("J"+XOMSCom.getJobDAO().getJob(k).getLfn()+ "\n" + s + "\n4\n1\n2\n1\n"+"\0").exec();
                      }
                    } else if(XOMSCom.getJobDAO().getJob(k).isFilesubmit() && XOMSCom.getJobDAO().getJob(k).isJobsubmit()) {
                      // A job marked for deletion gets one grace round: the age is reduced by 2
                      // and joberror set, so the next expiry reports it.
                      if(XOMSCom.getJobDAO().getJob(k).isDelete() && !XOMSCom.getJobDAO().getJob(k).isJoberror() ) {
                        // der job hat einen fehler, aber wird nochmal wiederholt
                        // das alter wird voruebergehend reduziert
                        XOMSCom.getJobDAO().getJob(k).decrementAge((short)2);
                        XOMSCom.getJobDAO().getJob(k).setJoberror(true);
                      } else if(XOMSCom.getJobDAO().getJob(k).incrementObserver() != 1 ) { // der job auf fehler geht regulaer raus nach einem weiteren
                        // observerdurchlauf
                        String s = "XomsObserver: Could not found Job in Spooler, Lfn: "+XOMSCom.getJobDAO().getJob(k).getLfn();
                        XOMSX.doLog(s+"\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                        // Fehlerstatus des Jobs melden
                        new JobState("J"+XOMSCom.getJobDAO().getJob(k).getLfn()+ "\n" + s + "\n7\n1\n4\n1\n"+"\0").exec();
                      }
                    } else if(! XOMSCom.getJobDAO().getJob(k).isFilesubmit()){
                      if(XOMSCom.getJobDAO().getJob(k).incrementObserver() != 1 ){
                        String s = "XomsObserver: Jobtransfer *Failed* (XomsClient: FileDataTransferError), Lfn: "+XOMSCom.getJobDAO().getJob(k).getLfn();
                        XOMSX.doLog(s+"\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                        XOMSCom.getJobDAO().getJob(k).setFilename(fname);
                        // Fehlerstatus des Jobs melden
                        new JobState("J"+XOMSCom.getJobDAO().getJob(k).getLfn()+ "\n" + s + "\n4\n4\n2\n1\n"+"\0").exec();
                      }
                    } else if(XOMSCom.getJobDAO().getJob(k).getAge()>=(expireDate+5)) { // der observer verlaengert um 5 min
                          // geprüft ob der observer bereits aktiviert war
                          if( ( !XOMSCom.getJobDAO().getJob(k).isInvalid() ) && XOMSCom.getJobDAO().getJob(k).getObserver()==0){
                            XOMSCom3 xc3 = new XOMSCom3(4,XOMSCom.getJobDAO().getJob(k).getLfn(),"");
                            xc3.exec();
                            synchronized (xc3.threadlog) {
                              try {
                                xc3.threadlog.wait(XOMSServer.spoolerWaitTime);
                              } catch(InterruptedException ex){}
                            }
                            // gab es ein ergebnis
                            if(!(xc3.get_success()) || (xc3.is_active()) ) {
                              // wenn der thread nicht gestartet werden konnte, oder das ergebnis noch aussteht, wird der alter um 2 herabgesetzt
                              // dann wird der test spätestens nach 2*observerAge erneut durchgefuehrt
                              if(xc3.is_active()) xc3.setVerify(k);
                              XOMSCom.getJobDAO().getJob(k).decrementAge((short)2);
                              continue l2;
                            } // success

                            if( xc3.get_status() ){
                              // job ist vorhanden
                              XOMSCom.getJobDAO().getJob(k).setAge((short)0); // reaktivieren des obs jobs
                              continue l2;
                            }
                          } // ende if(job nicht invalid)
                        // job als fehlerhaft markieren

                        XOMSCom.getJobDAO().getJob(k).setJoberror(true);

                        if( XOMSCom.getJobDAO().getJob(k).isJobsubmit() || XOMSCom.getJobDAO().getJob(k).isFilesubmit() || prtFile ){
                          String s = "XomsObserver: JobIdentifyCheck failed, Job removed! Lfn: "+XOMSCom.getJobDAO().getJob(k).getLfn();
                          // Fehlerstatus des Jobs melden
                          new JobState("J"+XOMSCom.getJobDAO().getJob(k).getLfn()+ "\n" + s + "\n7\n"+XOMSCom.getJobDAO().getJob(k).getAreaCode()+"\n4\n1\n"+"\0").exec();
                          XOMSX.doLog(s+"\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                          // Only from age 25 is the job removed from the pool count; below that it
                          // is reported again on later passes.
                          if(XOMSCom.getJobDAO().getJob(k).getAge()>=25){
                            s = "XomsObserver: JobIdentifyCheck failed, Job removed! (after 60m) Lfn: "+XOMSCom.getJobDAO().getJob(k).getLfn();
                            XOMSX.doLog(s+"\r\n"+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                            XOMSCom.getJobDAO().getJob(k).setFinalreport(true);
                            XOMSCom.getJobDAO().increaseJPoolCount(-1,"XomsObserver");
                          }
                        } else {
                          // No print file, job not submitted and file transfer not flagged: the
                          // file is treated as transferred and five more passes are granted.
                          XOMSCom.getJobDAO().getJob(k).setFilesubmit(true);
                          XOMSCom.getJobDAO().getJob(k).decrementAge((short)5);
                          XOMSX.doLog("#XomsObserver: JobAttribute changed."+XOMSJob.toString(XOMSCom.getJobDAO().getJob(k),k));
                        }
                    }
                  }

               } // ende Alter
              }// Ende FinalReport
             }
             } // Ende FOR

             if(index>0)
                XOMSX.doLog("#XomsObserver: *Information* " +XOMSCom.getSubmitJobDAO().size()+ " Jobs are still waiting for Transfer to MainSpoolerQueue.\r\n");

            // loeschen der zu grossen dev_rfc.trc datei
            File f2= new File("dev_rfc.trc");
            if(f2.exists()){
              // The trace file in the working directory is deleted once it exceeds 99999 bytes.
              if(f2.length()>99999) f2.delete();
            }

            if(XOMSConfig.r3Initialized){
              retry_time++;
              // Every expireDate passes all xsp_enabled flags are set again.
              if(retry_time == expireDate){
                for(int j=0;j<XOMSServer.r3_MaxConnections;j++){
                 XOMSConfig.xsp_enabled[j] = true;
                } // ende des for
                retry_time = 0;
              } // ende bei time gleich retry
            } // ende if (initialized)
       } catch (Exception ex){
            // Any failure in a pass is logged and the loop continues with the next minute.
            XOMSX.doLog("XomsObserver: Unknown Error occured! Continue with beginBlock.\r\n"+ex.getMessage());
     } // catch

  } // ende des while-loops

  XOMSX.doLog("#XomsObserver stopped");
  XOMSServer.threadFlags[5] = false;


}

/*
*@param pos position des jobs im array der JobPool
*/

private boolean isactiveTransfer(int pos){
  try{
    if(XOMSFileServer.activetransfer(XOMSCom.getJobDAO().getJob(pos).getLfn())) return true;
    if(!XOMSCom.getObtainedJobDAO().isEmpty()){ /* job in obtainer vorhanden*/
      for(int i=0;i<XOMSCom.getObtainedJobDAO().size();i++){
        if(XOMSCom.getObtainedJobDAO().get(i)==XOMSCom.getJobDAO().getJob(pos).getLfn()) return true;
      }
    }

    try{Thread.sleep(250);}catch(InterruptedException ex){}

    // ist die datei inzwischen uebertragen?

    if(!(XOMSCom.getJobDAO().getJob(pos).isFilesubmit())) return false;

    return true;

  } catch(Exception e){
    XOMSX.doLog("XomsObserver:\r\n"+e.getMessage());
  }
  return false;
}
}
