/*
 * Job id of the "OMS.REMOTE" interface, keyed by file name. The hash of interface name and file
 * name is computed once and cached; equals compares file names only, and a null file name throws
 * in the constructor.
 */
package com.lh.spooler.input;

public class OMSRemoteInterfaceJobID extends InputInterfaceJobID {

    private static final long serialVersionUID = 0L;
    public static final String NAME = "OMS.REMOTE";

    private final String fileName;
    private final int hash;

    public OMSRemoteInterfaceJobID(String aFileName) {
        super(NAME);

        fileName = aFileName;

        // init hash
        int result = 17;
        result = 37 * result + getName().hashCode();
        result = 37 * result + fileName.hashCode();

        hash = result;
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof OMSRemoteInterfaceJobID)) {
            return ((OMSRemoteInterfaceJobID) obj).fileName.equals(fileName);
        }

        return false;
    }
}
