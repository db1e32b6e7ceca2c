/*
 * Callback contract through which the stream handler threads forward output lines and page counts
 * and ask whether the program is still running.
 */
package com.lh.spooler.printer2.ipds;

public interface IPDSStreamInt
{
    public abstract void addProgrammFeedback(String stdValue) throws Exception;

    public abstract boolean isProcessRunning() throws Exception;

    public abstract void setPagePrinted(String pageCount) throws Exception;
}
