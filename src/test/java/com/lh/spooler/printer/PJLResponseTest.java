package com.lh.spooler.printer;

import static org.junit.Assert.assertFalse;

import com.lh.spooler.JobLocator;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The listener for a printer's PJL answers during a job.
 */
public class PJLResponseTest {

    /** with the default timeout, a printer that is still silent after a second and a half is still listened to */
    @Test
    public void defaultTimeoutDoesNotStopAJobInProgress() throws Exception {
        try (ServerSocket printer = new ServerSocket(0)) {
            SocketConnection connection = new SocketConnection("127.0.0.1", printer.getLocalPort());
            connection.open();
            try (Socket accepted = printer.accept()) {
                PJLResponse response = new PJLResponse(new JobLocator(1L, 2L), connection);
                response.start();
                response.startTimer();
                Thread.sleep(1500);
                assertFalse("the listener stopped on the timeout", response.isStopped());
                response.stop();
            } finally {
                connection.close();
            }
        }
    }
}
