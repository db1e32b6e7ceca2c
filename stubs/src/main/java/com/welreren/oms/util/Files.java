/*
 * Stand-in for the file helpers of the EOMS utility library (com.welreren.oms.util, an outside
 * library, not to be had): the called member only, written from its caller
 * (de.welreren.spooler.printer.PrintJobProcess) with java.nio.file.Files.
 */
package com.welreren.oms.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class Files {

    private Files() {
    }

    /**
     * copies the source file to the target file; an existing target is overwritten
     */
    public static void copy(File aSource, File aTarget) throws IOException {
        java.nio.file.Files.copy(aSource.toPath(), aTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
