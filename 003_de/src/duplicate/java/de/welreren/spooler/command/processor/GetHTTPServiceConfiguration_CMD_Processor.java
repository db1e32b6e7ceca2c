/*
 * Answers a request for the HTTP service's public address by reading its protocol, host and port
 * from the spooler and sending them back on the same connection.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.Spooler;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.SetHTTPServiceConfiguration_CMD;
import de.welreren.spooler.http.HTTPService;

public class GetHTTPServiceConfiguration_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetHTTPServiceConfiguration_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception {

        final HTTPService service = Spooler.getSpoolerInstance().getHTTPService();
        final String host = service.getPublicHost();
        final int port = service.getPublicPort();
        final String protocol = service.getPublicProtocol();

        // The port is sent as decimal text, so 8080 becomes "8080".
        getConnection().sendMessage(new SetHTTPServiceConfiguration_CMD(protocol, host, String.valueOf(port)));
    }
}
