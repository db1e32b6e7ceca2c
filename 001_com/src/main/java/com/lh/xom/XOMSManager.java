package com.lh.xom;

import com.lh.xom.dao.InputJobDAO;
import com.lh.xom.util.XOMSUtil;

public class XOMSManager extends Thread {
  public XOMSManager() {
    super();
  }
  /**
   * Der Manager nimmt hereinkommende Jobs vom Inqueue und uebergibt diese an die Jobschlange.
   */
  public void run(){
  // Declare:
  InputJobDAO inputJobDAO = XOMSCom.getInputJobDAO();
  while(!XOMSServer.exit){  // Hauptschleife
    if(inputJobDAO.isEmpty()) {
      // Polls the inqueue once per sleep interval while it is empty.
      XOMSUtil.sleep(1, null); // Warten bis Jobs in Inqueue eintreffen
    } else {
      XOMSX.doLog("#XomsManager *Information* current InQueueLength: "+inputJobDAO.size()+" jobs.");
      while (!inputJobDAO.isEmpty() && (!XOMSServer.exit)){
        // else: Jobs werden aus Inqueue geholt
        XOMSJob job = inputJobDAO.removeNext();
        // A job the pool does not accept goes back to the front of the inqueue, so order is kept
        // and the loop backs off before trying again.
        if (!XOMSCom.getJobDAO().addPreparedJob(job)){
          inputJobDAO.addFirst(job);
          XOMSUtil.sleep(1, null);
        }
      } // End of while Jobs in Queue
      XOMSX.doLog("#XomsManager *Information* InQueue is empty.");
    }
  }// Ende Hauptschleife
}

//ENDE run
}// Ende XOMSManager
