/*
 * Returns a URL for downloading server debug data. checkAccess confirms that the session user may
 * run GetServerDebugData_CMD and returns that user's descriptor. The HTTP service then builds the
 * URL from the descriptor and the configured link expiry.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Spooler;

import de.welreren.spooler.command.GetServerDebugData_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.user.UserDescriptor;

import org.apache.log4j.Logger;

public class GetServerDebugDataUrlProcessor extends RemoteSessionMessageProcessor {

  private static final Logger log = Logger.getLogger("spooler.remote.processor.get-server-debug-data-url");

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    UserDescriptor userDescriptor = checkAccess(aService, new GetServerDebugData_CMD());

    String exportUrl = "";
    try {
      // The expiry passed is the configured value in seconds converted to milliseconds, as
      // computed in the base class.
      exportUrl = Spooler.getSpoolerInstance().getHTTPService().getServerDebugDataURL(userDescriptor, this.getDownloadLinkExpirationPeriod()).toString();
    } catch (Throwable t) {
      log.error("can't generate server debug data url export-url", t);
      // Rethrown after logging so the caller still sees the failure; the empty initial value is
      // therefore never returned.
      throw t;
    }

    return new RemoteMessage().withType("getServerDebugDataURL").with("data", exportUrl);
  }

}
