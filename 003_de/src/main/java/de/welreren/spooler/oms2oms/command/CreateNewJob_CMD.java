/*
 * Carries a request to create a new job from a source job. The only required value is the source
 * locator, fixed at construction. The receiver descriptor, URL, compression flag, job variables
 * and file name start as null or false and are filled in through setters before the message is
 * sent. toString renders the fields for log output.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class CreateNewJob_CMD extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	/**
	 * Required: the constructor rejects null, so getSourceJobLocator never returns null.
	 */
	private final JobLocator sourceJobLocator;
	private OMS2OMSReceiverDescriptor sourceReceiverDescriptor;
	private URL url;
	private boolean compressed;
	/**
	 * A raw map: toString prints each entry as key=value, and a null map prints the same as an
	 * empty one.
	 */
	private Map jobVariables;
	private String fileName;

	public CreateNewJob_CMD(JobLocator aSourceJobLocator) {
		if (aSourceJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}
		sourceJobLocator = aSourceJobLocator;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName( String aFileName ){
		fileName = aFileName;
	}

	public JobLocator getSourceJobLocator() {
		return sourceJobLocator;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL aURL) {
		url = aURL;
	}
	public OMS2OMSReceiverDescriptor getSourceReceiverDescriptor() {
		return sourceReceiverDescriptor;
	}

	public void setSourceReceiverDescriptor(OMS2OMSReceiverDescriptor aSourceReceiverDescriptor) {
		sourceReceiverDescriptor = aSourceReceiverDescriptor;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public Map getJobVariables() {
		return jobVariables;
	}

	public void setJobVariables(Map aJobVariables) {
		jobVariables = aJobVariables;
	}

	@SuppressWarnings("unchecked")
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("create-new-job -> ")
			.append(" source-locator: ").append(sourceJobLocator)
			.append(" source-receiver-descriptor: ").append(sourceReceiverDescriptor)
			.append(" url : ").append(url)
			.append(" compressed : ").append(compressed)
			.append(" varialbes: {");
		// Example: entries a=1 then b=2 give "{ a=1, b=2}", because a comma follows an entry only
		// when another entry comes after it.
		if (jobVariables != null){
			for (Iterator it = jobVariables.entrySet().iterator();it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				sb.append(" ").append(entry.getKey()).append("=").append(entry.getValue());
				if (it.hasNext()){
					sb.append(",");
				}
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
