/*
 * Reports the SAP interface state to a remote session. It reads the SAP server from the spooler
 * singleton and turns its flat connection array into one map per connection. The numeric OMS
 * server state is translated into localized text. The reply carries the type "sapStatus", the text
 * status and the list of connection maps.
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

public class GetSAPStatusProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService,
      RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);

    SpoolerInt spooler = Spooler.getSpoolerInstance();
    SAPCom sapServer = spooler.getSAPServer();
    // The array is flat, with three consecutive strings per connection: host, status and error.
    String[] sapConnections = sapServer.getConnections();
    List<Map<String,String>> connections = new ArrayList<>();

    Map<String, String> connection = null;
    // Steps through the array three at a time. A short final group keeps only the keys it has.
    // Example: a length of 5 gives two maps, and the second holds only host and status. An empty
    // array gives an empty list.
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
        .withType("sapStatus")
        .with("status", getOmsStateName(sapServer.getOMSServerState()))
        .with("connections", connections);
  }


   /**
   * Gibt den OMS Status in Klartext zurück.
   *
   * @return String mit OMS Status in Klartext
   */
  private String getOmsStateName(int aState) {
    // Codes -1 to 2 each map to their own resource text from Config.res. Any other code, for
    // example 3, falls back to the "cannot be determined" message.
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
