/*
 * Holds a cancel flag, which OMS2OMSService.cancelIncomingJob sets to true for a registered
 * incoming job.
 */
package de.welreren.spooler.oms2oms;

public class OMS2OMSIncomingJobMonitor {

  public OMS2OMSIncomingJobMonitor() {
  }
  
  public boolean isCanceled() {
    return canceled;
  }
  
  public void setCanceled(boolean aCanceled) {
    canceled = aCanceled;
  }
  
  private boolean canceled;
  
}
