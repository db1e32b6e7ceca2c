/*
 * Checked exception that carries only a message text, passed to Exception.
 */
package com.lh.spooler.workflow;

public class UnknownJobException extends Exception {
	public UnknownJobException (String aMessage)
	{
		super(aMessage);	
	}
}
