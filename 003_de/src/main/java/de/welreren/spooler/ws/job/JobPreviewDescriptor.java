package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import java.io.Serializable;
import java.net.URL;

/**
 * descriptor for transferring a job-preview via web-services
 */
public class JobPreviewDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This holds the settings requested for a preview, such as compression and maximum size,
	 * together with the URL where the result can be fetched. maxSize defaults to 0 when it is
	 * never set.
	 */
	private JobLocator locator;
	private String dataType;
	private URL url;
	private boolean compressed;
	private long maxSize;
	
	/**
	 * retrieves the {@link JobLocator}
	 * @return the {@link JobLocator}
	 */
	public JobLocator getLocator() {
		return locator;
	}
	
	/**
	 * sets the {@link JobLocator}
	 * @param aLocator the {@link JobLocator}
	 */
	public void setLocator(JobLocator aLocator) {
		locator = aLocator;
	}
	
	/**
	 * retrieves the data-type
	 * @return the data-type
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * sets the data-type
	 * @param aDataType the data-type
	 */
	public void setDataType(String aDataType) {
		dataType = aDataType;
	}
	
	/**
	 * retrieves the {@link URL}
	 * @return the {@link URL}
	 */
	public URL getURL() {
		return url;
	}

	/**
	 * sets the {@link URL}
	 * @param aUrl the {@link URL}
	 */
	public void setURL(URL aUrl) {
		url = aUrl;
	}
	
	/**
	 * indicates, if compressed
	 * @return <code>true</code>, if compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}
	
	/**
	 * sets the compressed flag
	 * @param aCompressed the compressed flag
	 */
	public void setCompressed(boolean aCompressed) {
		compressed = aCompressed;
	}

	/**
	 * retrieves the max-size
	 * @return the max-size
	 */
	public long getMaxSize() {
		return maxSize;
	}
	
	/**
	 * sets the max-size
	 * @param aMaxSize the max-size
	 */
	public void setMaxSize(long aMaxSize) {
		maxSize = aMaxSize;
	}
	
}
