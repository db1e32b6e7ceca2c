/*
 * Restarts the SAP interface on request and then reports its state the same way a status query
 * does. After the restart call it reads the SAP server from the spooler, groups its flat
 * connection array into maps of host, status and error, and translates the numeric OMS state into
 * localized text. The reply type is "restartSAP".
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.SAPCom;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestartSAPProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService,
      RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);

    SpoolerInt spooler = Spooler.getSpoolerInstance();
    // The restart comes before the server and its connections are read, so the reply describes the
    // state after restarting.
    spooler.restartSAP();

    SAPCom sapServer = spooler.getSAPServer();
    String[] sapConnections = sapServer.getConnections();
    List<Map<String,String>> connections = new ArrayList<>();

    Map<String, String> connection = null;
    // Groups the array in threes: host, then status, then error. A trailing group of one or two
    // strings yields a map with only those keys. Example: seven strings produce three maps, and
    // the last holds only host.
    for (int i = 0; i < sapConnections.length; i += 3) {
      connection = new HashMap<String, String>();
      connection.put("host", sapConnections[i]);
      if (i + 1 < sapConnections.length)
        connection.put("status", sapConnections[i + 1]);
      if (i + 2 < sapConnections.length)
        connection.put("error", sapConnections[i + 2]);
      connections.add(connection);
    }

    return new RemoteMessage()
        .withType("restartSAP")
        .with("status", getOmsStateName(sapServer.getOMSServerState()))
        .with("connections", connections);
  }


   /**
   * Gibt den OMS Status in Klartext zurück.
   *
   * @return String mit OMS Status in Klartext
   */
  private String getOmsStateName(int aState) {
    // Any state code outside -1 to 2 returns the "cannot be determined" text. The four listed
    // codes each select their own resource key.
    switch (aState) {
      case -1:
        return Config.res.getString("connection_Error_forced_SAP_Interface_to_stop");
      case 0:
        return Config.res.getString("connection_SAP_State_OK");
      case 1:
        return Config.res.getString("connection_SAP_Interface_not_active");
      case 2:
        return Config.res.getString("connection_Error__SAP_Interface_stopped_not_startet");
      default:
        return Config.res.getString("connection_SAPState_cannot_be_determined");
    }
  }

}
