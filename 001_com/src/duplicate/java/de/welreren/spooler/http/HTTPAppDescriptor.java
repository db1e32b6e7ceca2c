package de.welreren.spooler.http;

/**
 * Contains data of one web application.
 * 
 */
public class HTTPAppDescriptor {

	/**
	 * Plain holder with no checks; either path may be null.
	 */
	public final String contextPath, warPath;

	public HTTPAppDescriptor(String aContextPath, String aWarPath) {
		this.contextPath = aContextPath;
		this.warPath = aWarPath;
	}
}
