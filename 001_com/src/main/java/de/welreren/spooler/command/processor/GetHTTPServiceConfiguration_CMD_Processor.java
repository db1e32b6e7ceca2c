package de.welreren.spooler.command.processor;

import com.lh.spooler.Spooler;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.SetHTTPServiceConfiguration_CMD;
import de.welreren.spooler.http.HTTPService;

/**
 * A command-processor which handles the GetHTTPServiceConfiguration_CMD-command.
 * A {@link SetHTTPServiceConfiguration_CMD} is sent back with the public host, port and protocol.
 *
 */
public class GetHTTPServiceConfiguration_CMD_Processor extends AbstractSpoolerCommandProcessor {

    /**
     * Constructs this command-processor.
     *
     * @param aConnection the connection.
     */
    public GetHTTPServiceConfiguration_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    /** {@inheritDoc} */
    @Override
    public void processMessage(final Object aMessage) throws Exception {
        HTTPService service = Spooler.getSpoolerInstance().getHTTPService();
        String host = service.getPublicHost();
        int port = service.getPublicPort();
        String protocol = service.getPublicProtocol();

        // The port is sent as a string because that is what the reply command takes.
        getConnection().sendMessage(new SetHTTPServiceConfiguration_CMD(protocol, host, String.valueOf(port)));
    }
}
