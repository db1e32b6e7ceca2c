/*
 * Builds Prevayler factories for a given prevalent system and directory, with journal disk sync
 * turned off and, in the overload, a journal file size threshold given in kilobytes.
 */
package de.welreren.spooler.service;

import org.prevayler.PrevaylerFactory;

public class PrevaylerFactoryProvider {

    private static final int KB_BYTES = 1024;

    public static <P> PrevaylerFactory<P> getFactory(P aPrevaylentSystem, String aPrevalenceDirectory, long aFileSizeThresholdKb) {
        PrevaylerFactory<P> factory = getFactory(aPrevaylentSystem, aPrevalenceDirectory);
        // Kilobytes are converted to bytes, so a threshold of 100 becomes 102,400 bytes.
        factory.configureJournalFileSizeThreshold(KB_BYTES * aFileSizeThresholdKb);
        return factory;
    }

    public static <P> PrevaylerFactory<P> getFactory(P aPrevaylentSystem, String aPrevalenceDirectory) {
        PrevaylerFactory<P> factory = new PrevaylerFactory<>();
        factory.configurePrevalentSystem(aPrevaylentSystem);
        factory.configurePrevalenceDirectory(aPrevalenceDirectory);
        // Journal writes are not forced to disk on every transaction.
        factory.configureJournalDiskSync(false);
        return factory;
    }

}
