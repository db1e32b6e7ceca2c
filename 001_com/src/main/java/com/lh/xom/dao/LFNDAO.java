/*
 * Saves and loads the last LFN with two amounts in lastlfn.bin under the set path, and keeps an
 * in-memory list of LFNs for occurrence counts. reset must run before add or getOccurences, since
 * the list starts as null.
 */
package com.lh.xom.dao;

import com.lh.xom.util.XOMSUtil;

import java.io.File;
import java.io.RandomAccessFile;

public class LFNDAO {

    private java.util.List<Integer> lfns;
    private static final String LASTLFN_BIN = "lastlfn.bin";

    private String path;

    public static class LFNEntry {
         public final int lfn;
         public final short lomsAmount;
         public final short sapAmount;

         public LFNEntry(int aLFN, short aLomsAmount, short aSapAmount) {
             lfn = aLFN;
             lomsAmount = aLomsAmount;
             sapAmount = aSapAmount;
         }
    }

    /**
     * Writes 8 bytes at the start of the file: the int LFN, then both shorts, big-endian. Mode
     * "rw" creates the file if it is missing, and close errors are ignored.
     */
    public synchronized void store(int aLFN, short aLomsAmount, short aSapAmount) throws Exception {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path + File.separator + LASTLFN_BIN, "rw");
            raf.writeInt(aLFN);
            raf.writeShort(aLomsAmount);
            raf.writeShort(aSapAmount);
        } finally {
            if (raf != null) {
                try {raf.close();} catch (Throwable t) {}
            }
        }
    }

    /**
     * Reads the same 8-byte layout; a missing or short file ends in an EOFException, since "rw"
     * creates it empty.
     */
    public synchronized LFNEntry restore() throws Exception {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path + File.separator + LASTLFN_BIN, "rw");
            return new LFNEntry(raf.readInt(), raf.readShort(), raf.readShort());
        } finally {
            if (raf != null) {
                try {raf.close();} catch (Throwable t) {}
            }
        }
    }

    public synchronized void reset() {
        lfns = new java.util.ArrayList<Integer>();
    }

    public synchronized void add(int aLFN) {
        lfns.add(aLFN);
    }

    public synchronized int getOccurences(int aLFN) {
        return XOMSUtil.getOccurrences(lfns, aLFN);
    }

    public void setPath(String aPath) {
        path = aPath;
    }
}
