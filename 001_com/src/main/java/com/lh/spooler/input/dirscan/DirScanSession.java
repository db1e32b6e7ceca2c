package com.lh.spooler.input.dirscan;

import java.util.HashMap;
import java.util.Map;

/**
 * One session of the directory scan: the keys "session.home", "session.dir", "session.lock" and
 * "session.workfile" set by DirScanSessionService tell where the scanned file was moved to.
 */
public class DirScanSession {

    private Map<String, String> properties = new HashMap<String, String>();

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * The map is stored itself, not copied, so later changes by the caller show in this session.
     */
    public void setProperties(Map<String, String> aProperties) {
        properties = aProperties;
    }

    public String toString() {
        return "DirScanSession" + properties;
    }
}
