/*
 * Common base for printer commands; it adds nothing to AbstractSpoolerCommand except a grouping
 * type and a serial version id.
 */
package de.welreren.spooler.printer.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

public abstract class AbstractPrinterCommand extends AbstractSpoolerCommand {															  
	
	private static final long serialVersionUID = 1L;				
	
	/**
	 * Creates a new command instance.
	 */
	public AbstractPrinterCommand(){		
	}
				
}
