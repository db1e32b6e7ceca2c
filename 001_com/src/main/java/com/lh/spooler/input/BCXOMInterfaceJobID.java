/*
 * Job id keyed by a string LFN under the interface name "SAP". The hash of name and LFN is fixed
 * in the constructor; equals compares LFN strings only, and a null LFN makes construction throw a
 * NullPointerException.
 */
package com.lh.spooler.input;

public class BCXOMInterfaceJobID extends InputInterfaceJobID {

    private static final long serialVersionUID = 0L;
    public static final String NAME = "SAP";

    private final String lfn;
    private final int hash;
    
    
    public BCXOMInterfaceJobID(String aLFN) {
        super(NAME);

        lfn = aLFN;

        // init hash
        int result = 17;
        result = 37 * result + getName().hashCode();
        result = 37 * result + lfn.hashCode();

        hash = result;
    }
    
    
    public int hashCode() {
        return hash;
    }

    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof BCXOMInterfaceJobID)) {
            return ((BCXOMInterfaceJobID) obj).lfn.equals(lfn);
        }
        
        return false;
    }
    
}
