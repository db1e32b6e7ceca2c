/*
 * Job id of the "FILE" interface, keyed by file name. The constructor folds both names into a
 * cached hash, 37*(629+nameHash)+fileHash with int overflow wrapping; equals compares file names
 * only, so equal ids always share a hash.
 */
package com.lh.spooler.input;

public class DirScanInterfaceJobID extends InputInterfaceJobID {

    public final static String NAME = "FILE";
    
    private final String fileName;

    private final int hash;
    
    public DirScanInterfaceJobID(String aFileName) {
        super(NAME);

        this.fileName = aFileName;

        int result = 17;

        result = 37 * result + getName().hashCode();
        result = 37 * result + fileName.hashCode();
        
        hash = result;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    
    public int hashCode() {
        return hash;
    }
    
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof DirScanInterfaceJobID)) {
            return ((DirScanInterfaceJobID) obj).fileName.equals(fileName);
        }
        
        return false;
    }
    
}
