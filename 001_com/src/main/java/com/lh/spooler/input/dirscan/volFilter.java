/*
 * Accepts names ending in ".vol" in any letter case, e.g. "DATA.VOL".
 */
package com.lh.spooler.input.dirscan;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter for vol files
 */
class volFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return (name.toLowerCase().endsWith(".vol"));
    }
}
