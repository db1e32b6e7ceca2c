/*
 * Sends the stages of one printer import as command messages over a single Connection: started,
 * progress, and then completed, canceled or failed. Each command is built with the session ID
 * fixed in the constructor, so every message from one notifier instance carries the same ID. The
 * notifier keeps no record of which stage was reached, so the order of the stages is left to the
 * caller. In PrinterImportManager, a run that reaches its end sends completed or canceled, and any
 * exception sends failed instead.
 */
package de.welreren.spooler.printer.importing;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.SetPrinterImportCanceled_CMD;
import de.welreren.spooler.command.SetPrinterImportCompleted_CMD;
import de.welreren.spooler.command.SetPrinterImportFailed_CMD;
import de.welreren.spooler.command.SetPrinterImportProgress_CMD;
import de.welreren.spooler.command.SetPrinterImportStarted_CMD;

import java.net.URL;

public class ImportProcessNotifier {

  private Connection connection;
  private Object sessionID;
  
  public ImportProcessNotifier (Connection aConnection) {
    super();
    this.connection = aConnection;
    this.sessionID = createSessionID();
  } // ImportProcessNotifier
  
  private Object createSessionID () {
    // The ID joins the PrinterImportManager class name, an at sign and this notifier's hashCode.
    // hashCode is not overridden in this class, so the value comes from Object and usually differs
    // between notifier instances.
    return PrinterImportManager.class.getName() + "@" + hashCode();
  } // createSessionID
  
  public Connection getConnection() {
    return this.connection;
  }

  public Object getSessionID() {
    return this.sessionID;
  }

  public void setImportStarted() {
    // fire ImportStarted
    SetPrinterImportStarted_CMD lCmd = new SetPrinterImportStarted_CMD(getSessionID());
    getConnection().sendMessage(lCmd);
  } // setImportStarted

  public void setImportProgress (int aNumberOfPrintersImported) {
    // fire setImportProgress
    SetPrinterImportProgress_CMD lCmd = new SetPrinterImportProgress_CMD(getSessionID(), aNumberOfPrintersImported);
    // The number is passed on unchanged. PrinterImportManager sends the position of the printer
    // node in the document, starting at 0, and not a running count of created printers.
    getConnection().sendMessage(lCmd);
  } // setImportProgress

  /**
   * The log-file link passed in is sent along with the completion message.
   */
  public void setImportCompleted (
          int aNumberOfPrinterImportedSuccessfully, 
          int aNumberOfPrintersUnableToImport,
          URL aLinkToLogFile) {
    // fire setImportCompleted
    SetPrinterImportCompleted_CMD lCmd = new SetPrinterImportCompleted_CMD(
    		getSessionID(), aNumberOfPrinterImportedSuccessfully, aNumberOfPrintersUnableToImport, aLinkToLogFile);
    getConnection().sendMessage(lCmd);
  } // setImportCompleted
  
  public void setImportCanceled (
          int aNumberOfPrintersImportedSuccessfully, 
          int aNumberOfPrintersUnableToImport,
          URL aLinkToLogFile) {
    // fire setImportCanceled
    SetPrinterImportCanceled_CMD lCmd = new SetPrinterImportCanceled_CMD(
    		getSessionID(), aNumberOfPrintersImportedSuccessfully, aNumberOfPrintersUnableToImport, aLinkToLogFile);
    getConnection().sendMessage(lCmd);
  } // setImportCanceled

  public void setImportFailed (String aMessage) {
    // fire setImportFailed
    SetPrinterImportFailed_CMD lCmd = new SetPrinterImportFailed_CMD(getSessionID(), aMessage);
    // aMessage comes from Exception.getMessage() in PrinterImportManager, so it can be null.
    getConnection().sendMessage(lCmd);
  }
}
