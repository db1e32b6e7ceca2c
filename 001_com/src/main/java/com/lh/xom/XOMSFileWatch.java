package com.lh.xom;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the LFN of a failed data transfer. A repeated transfer registers its LFN via addObservedLFN.
 * If the LFN is registered when the watch expires, it is removed from the HashSet; 
 * otherwise the transfer is reported as failed.
 */
public class XOMSFileWatch implements Runnable {

    private final int lfn;

    /**
     * Created on first use. All access goes through the synchronized methods, which share the
     * class lock.
     */
    private static Set<Integer> OBSERVED_LFNS;
    
    public XOMSFileWatch(int aLFN) {
        lfn = aLFN;
    }
    
    @Override
    public void run() {
        try {
            // Gives the client twelve seconds to repeat the transfer and register the LFN.
            Thread.sleep(12000);
        } catch (Exception e) {}
        /* do Due diligence at this point! */
        if (isLFNObserved(lfn)) {
            removeObservedLFN(lfn);
        } else {
            // Without a repeat, the LFN is recorded as not obtained.
            XOMSCom.getObtainedJobDAO().add(lfn, false);
            XOMSX.doLog("XomsFileWatch: FileTransfer *Failed* TransferID: " + lfn +
                    "\r\nDataTransferRepetition by xomsclient is missing!");
        }
        // The thread count is decremented because this runs through executeRunnable.
        XOMSX.increaseThreadAmount(-1);
    }
    
    public static synchronized void addObservedLFN(Integer aLFN) {
        getObservedLFNs().add(aLFN);
    }
    
    private static Set<Integer> getObservedLFNs() {
        if (OBSERVED_LFNS == null) {
            OBSERVED_LFNS = new HashSet<Integer>();
        }
        return OBSERVED_LFNS;
    }
    
    private static synchronized boolean isLFNObserved(Integer aLFN) {
        return getObservedLFNs().contains(aLFN);
    }
    
    private static synchronized void removeObservedLFN(Integer aLFN) {
        getObservedLFNs().remove(aLFN);
    }
    
}
