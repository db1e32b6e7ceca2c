/*
 * Holds job state text in one StringBuffer, with all access synchronized; clear swaps in a new
 * buffer of capacity 4096. insert and delete use StringBuffer indexes, and delete's end index is
 * exclusive.
 */
package com.lh.xom.dao;

public class RAMJobStatesDAO {

    private static final int BUFFER_SIZE = 4096;

    private StringBuffer jobStates = new StringBuffer(BUFFER_SIZE);

    public synchronized String getJobStates() {
        return jobStates.toString();
    }

    public synchronized void appendJobStates(String aAppendString) {
        jobStates.append(aAppendString);
    }

    public synchronized void clear() {
        jobStates = new StringBuffer(BUFFER_SIZE);
    }

    public synchronized void insert(int aPos, String aInsertString) {
        jobStates.insert(aPos, aInsertString);
    }

    public synchronized void delete(int aFrom, int aTo) {
        jobStates.delete(aFrom, aTo);
    }
}
