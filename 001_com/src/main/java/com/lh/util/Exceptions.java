/*
 * Renders a throwable's stack trace into a String by printing it onto an in-memory writer.
 */
package com.lh.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Hilfsfunktionen fuer Exceptions.
 */
public class Exceptions {

    /** liefert den Stack-Trace von aThrowable als Text */
    public static String getStackTrace(Throwable aThrowable) {
        if (aThrowable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        aThrowable.printStackTrace(printWriter);
        // Pushes buffered output into the StringWriter before its text is read.
        printWriter.flush();
        return writer.toString();
    }
}
