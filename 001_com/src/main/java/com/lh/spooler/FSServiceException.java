/*
 * Checked exception thrown by FSService when the deletion program is unknown or does not finish
 * successfully.
 */
package com.lh.spooler;

public class FSServiceException extends Exception {
	private static final long serialVersionUID = 1l;

	public FSServiceException(String aMessage) {
		super(aMessage);
	}

}
