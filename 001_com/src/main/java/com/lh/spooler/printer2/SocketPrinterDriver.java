/*
 * Base class for drivers addressed by a host name and a port. It checks both at construction and
 * exposes them, leaving print to subclasses.
 */
package com.lh.spooler.printer2;

public abstract class SocketPrinterDriver extends AbstractPrinterDriver {
	
    private final int portNumber;
    private final String hostName;
    
    protected SocketPrinterDriver(String aHostName,int aPortNumber) {
    	super();
    	if (aHostName==null) throw new IllegalArgumentException("host-name can't be null");
    	// Only negative ports are rejected; 0 and values above 65535 pass. The host name is
    	// trimmed, so an empty or blank string is accepted as "".
    	if (aPortNumber<0) throw new IllegalArgumentException("port-number can't be smaller than 0");
    	hostName = aHostName.trim();
    	portNumber = aPortNumber;
    }
    
    
    public String getHostName() {
    	return hostName;
    }
    
    public int getPort() {
    	return portNumber;
    }
    
}
