/*
 * Command carrying a collection of printers and a status string. START, ADD and STOP are offered
 * as status values, but the constructor does not check the status against them, and null is also
 * accepted.
 */
package de.welreren.spooler.printer.command;

import java.io.Serializable;
import java.util.Collection;

public class SetPrintersList_CMD extends AbstractPrinterCommand{
	
	private static final long serialVersionUID = 0L;
	
	public final static String START = "start";
	public final static String ADD = "add";
	public final static String STOP = "stop";
	
	private final Collection printers;
	private String status;
	
	public SetPrintersList_CMD(final Collection aPrinters, final String aStatus){
		if (aPrinters == null){
			throw new IllegalArgumentException("printers collestion can't be NULL");
		}
		// The collection itself must implement Serializable so the command can be serialized; an
		// ArrayList passes, while a collection class without that interface is refused.
		if (!(aPrinters instanceof Serializable)){
			throw new IllegalArgumentException("printers collection is not serializable: " 
					+ aPrinters.getClass().getName());
		}
		printers = aPrinters;
		status = aStatus;
	}
	
	public Collection getPrinters(){
		return printers;
	}

	public String getStatus() {
		return status;
	}		
	
}
