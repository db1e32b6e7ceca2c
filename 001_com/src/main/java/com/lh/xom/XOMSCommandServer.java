package com.lh.xom;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Communication Server for incoming Connections from the ohter OMS.
 */
public class XOMSCommandServer extends Thread {

    private final int port;

    public XOMSCommandServer(int command_port) {
        port = command_port;
    }

    public void run() {

        XOMSX.doLog("#XomsCommandServer started");

        // Flag 1 marks this listener as running; it is cleared on every exit.
        XOMSServer.threadFlags[1] = true;

        ServerSocket scs = null;
        try {

            // create Serversocket with maximum of 100 waiting connections
            scs = new ServerSocket(port, 100, XOMSServer.getAddress());
            while (true) {
                try {
                    // waiting for incoming connection requests from remote machines
                    Socket client = scs.accept();
                    // set the returned socket as new connection
                    XOMSGetCommand ogc = new XOMSGetCommand(client, XOMSServer.getNextID());
                    ogc.exec();
                } catch (InterruptedIOException iioe) {
                } catch (Exception e) {
                    // exceptions do happen
                    XOMSX.doLog("XomsCommandServer ExecutionFailure:\r\n" + e.getMessage());
                    // Other errors keep the loop alive unless the socket is closed. Then the whole
                    // server is shut down.
                    if (scs.isClosed()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // most Exceptions won't be recognized
            XOMSX.doLog("XomsCommandServer failure\r\n" + e.getMessage());
            XOMSServer.threadFlags[1] = false;
            XOMSServer.shutdown(" XomsCommandServer SystemShutdown initialized -- CreatingServerSocketFailed!");
        } finally {
            if (scs != null) {
                try {
                    scs.close();
                } catch (Exception e) {
                }
            }
        }

        XOMSServer.threadFlags[1] = false;
        XOMSX.doLog("#XomsCommandServer stopped");
    }
}
