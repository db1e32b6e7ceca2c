/*
 * Job id of the "SAP" interface keyed by an int LFN. The hash is fixed in the constructor and
 * equals compares LFN values only; BCXOMInterfaceJobID uses the same name but a string LFN, and
 * the two classes never compare equal.
 */
package com.lh.spooler.input;

public class SAPInterfaceJobID extends InputInterfaceJobID {

    public final static String NAME = "SAP";
    
    private final int lfn;

    private final int hash;
    
    public SAPInterfaceJobID(int aLFN) {
        super(NAME);

        this.lfn = aLFN;

        int result = 17;

        result = 37 * result + getName().hashCode();
        result = 37 * result + (lfn ^ (lfn >>> 32)); 
        
        hash = result;
    }
    
    public int getLFN() {
        return lfn;
    }
    
    
    public int hashCode() {
        return hash;
    }
    
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof SAPInterfaceJobID)) {
            return ((SAPInterfaceJobID) obj).lfn == lfn;
        }
        
        return false;
    }
    
}
