/*
 * Builds ApolloInputWorker instances that share one set of connection and rate settings.
 */
package de.welreren.spooler.service.apollo;

import de.welreren.spooler.SpoolerFactory;

public class ApolloInputWorkerFactory {

    private SpoolerFactory factory;
    private String host;
    private int port;
    private long minMessageDeltaTime = -1;

    public ApolloInputWorker getWorker() {

        ApolloInputWorker worker = new ApolloInputWorker();

        worker.setFactory(factory);
        worker.setHost(host);
        worker.setPort(port);
        worker.setMinMessageDeltaTime(minMessageDeltaTime);

        return worker;
    }

    public void setFactory(SpoolerFactory aFactory) {
        factory = aFactory;
    }

    public void setHost(String aHost) {
        host = aHost;
    }

    public void setPort(int aPort) {
        port = aPort;
    }
    
    public void setMaxMPM(int aMaxMPM) {
        // Converts messages per minute to minimum milliseconds between messages: 120 gives 60000 /
        // 120 = 500 ms; negative disables the limit; zero throws ArithmeticException.
        minMessageDeltaTime = aMaxMPM < 0 ? -1 : 60000 / aMaxMPM;
    }
}
