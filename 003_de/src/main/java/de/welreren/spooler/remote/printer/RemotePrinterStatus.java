/*
 * Immutable holder of a printer's status, notice and device description strings; only code in this
 * package can construct one, through the package-private constructor.
 */
package de.welreren.spooler.remote.printer;

public class RemotePrinterStatus {

  private final String status;
  
  private final String notice;
  
  private final String deviceDescription;
  
  RemotePrinterStatus(final String aStatus, final String aNotice, final String aDeviceDescription) {
    this.status = aStatus;
    this.notice = aNotice;
    this.deviceDescription = aDeviceDescription;
  }

  public String getStatus() {
    return this.status;
  }

  public String getNotice() {
    return this.notice;
  }

  public String getDeviceDescription() {
    return this.deviceDescription;
  }
  
}
