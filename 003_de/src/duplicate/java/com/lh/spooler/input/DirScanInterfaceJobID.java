/*
 * Identifies a directory-scan input job by its file name under the fixed interface name FILE;
 * equality is decided by the file name alone.
 */
package com.lh.spooler.input;

public class DirScanInterfaceJobID extends InputInterfaceJobID {
	
	public static final String NAME = "FILE";
	
	// datamembers
	//------------
	private final String fileName;
	private final int hash;
	
	
	// interface
	//----------
	
	/**
	 * @param aFileName - not null
	 */
	public DirScanInterfaceJobID(String aFileName) {
		super(NAME);
		this.fileName=aFileName;
		// The hash is fixed at construction from getName() and the file name using the 17/37
		// scheme; a null file name fails here with a NullPointerException.
		int result = 17;
		result = 37*result + getName().hashCode();
		result = 37*result + fileName.hashCode();
		hash = result;
	}
	

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return Returns the hash.
	 */
	public int hashCode() {
		return hash;
	}

	public boolean equals(Object aCompare) {
		if (aCompare instanceof DirScanInterfaceJobID) {
			return ((DirScanInterfaceJobID)aCompare).fileName.equals(fileName);
		} else {
			return false;
		}
	}
}
