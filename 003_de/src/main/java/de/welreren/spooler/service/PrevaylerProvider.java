/*
 * Creates the two Prevayler instances used by the spooler, one for the Core system and one for the
 * GUID generator. Both use a 100 KB journal threshold and the factory defaults from
 * PrevaylerFactoryProvider. Each method calls prevalentSystem once on the new instance before
 * returning it.
 */
package de.welreren.spooler.service;

import com.lh.spooler.prevayler.Core;
import com.lh.spooler.prevayler.GUIDGenerator;

import org.prevayler.Prevayler;

public class PrevaylerProvider {

    public static Prevayler getCorePrevayler(String aPrevalenceDirectory) throws Exception {
        // A fresh Core is passed as the starting system. 100 is a threshold in kilobytes, which
        // the factory converts to bytes.
        Prevayler p = PrevaylerFactoryProvider.getFactory(new Core(), aPrevalenceDirectory, 100).create();
        //noinspection ResultOfMethodCallIgnored
        p.prevalentSystem();
        return p;
    }

    /**
     * Same setup as the Core prevayler, but with a GUIDGenerator as the starting system. The
     * directory must differ from the Core prevayler's if each system is to have its own journal.
     */
    public static Prevayler getGUIDPrevayler(String aPrevalenceDirectory) throws Exception {
        Prevayler p = PrevaylerFactoryProvider.getFactory(new GUIDGenerator(), aPrevalenceDirectory, 100).create();
        //noinspection ResultOfMethodCallIgnored
        p.prevalentSystem();
        return p;
    }


}
