package de.welreren.spooler.ws.job;

import java.io.Serializable;
import java.net.URL;

/**
 * named data of a job endpoint, referenced by URL
 */
public class JobEndpointData implements Serializable{

	/**
	 * This is a name plus the URL the data can be fetched from. Neither field is checked, so both
	 * may be null.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private URL url;
	
	/**
	 * retrieves the name
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * sets the name
	 * @param aName the name
	 */
	public void setName(String aName) {
		name = aName;
	}
	
	/**
	 * retrieves the url
	 * @return the url
	 */
	public URL getUrl() {
		return url;
	}
	
	/**
	 * sets the url
	 * @param aUrl the url
	 */
	public void setUrl(URL aUrl) {
		url = aUrl;
	}
	
}
