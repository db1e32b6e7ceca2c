// Stand-in for SAP JCo 3 (not served by any registry): the registered providers.
package com.sap.conn.jco.ext;

public class Environment {
    private static DestinationDataProvider destinationDataProvider;
    private static SessionReferenceProvider sessionReferenceProvider;

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return destinationDataProvider != null;
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider aProvider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        destinationDataProvider = aProvider;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }

    public static synchronized void registerSessionReferenceProvider(SessionReferenceProvider aProvider) {
        // The stub only keeps this provider and never asks it for session references, which JCo
        // does.
        sessionReferenceProvider = aProvider;
    }
}
