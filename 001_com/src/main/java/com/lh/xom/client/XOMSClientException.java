/*
 * Checked exception for client failures; XOMSClientStarter.main logs it and exits with status 0,
 * unlike other exceptions.
 */
package com.lh.xom.client;

public class XOMSClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public XOMSClientException() {
		super();
	}

	public XOMSClientException(String aMessage) {
		super(aMessage);
	}

	public XOMSClientException(Throwable t) {
		super(t);
	}

	public XOMSClientException(String aMessage, Throwable t) {
		super(aMessage, t);
	}

}
