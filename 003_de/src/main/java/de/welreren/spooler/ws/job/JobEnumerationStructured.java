package de.welreren.spooler.ws.job;

import java.util.ArrayList;
import java.util.List;

/**
 * serializable, structured representation of a {@link SpoolJob}
 */
public class JobEnumerationStructured extends JobEnumeration {

	private static final long serialVersionUID = 1L;

	private JobEnumerationStructured parent;
	/**
	 * The list is created lazily on first access, so callers always get a non-null list.
	 */
	private List<JobEnumerationStructured> children;
	
	/**
	 * retrieves the parent
	 * @return the parent
	 */
	public JobEnumerationStructured getParent() {
		return parent;
	}
	
	/**
	 * retrieves the children
	 * @return the children
	 */
	public List<JobEnumerationStructured> getChildren() {
		if(children == null) children = new ArrayList<JobEnumerationStructured>();
		return children;
	}
	
	/**
	 * adds a child
	 * @param aChild the child to add
	 */
	public void addChild(JobEnumerationStructured aChild) {
		getChildren().add(aChild);
		// The parent link is set directly, so addChild is the only shown way to keep the two
		// directions in step.
		aChild.parent = this;
	}

	/**
	 * removes a child
	 * @param aChild the child to remove
	 */
	public void removeChild(JobEnumerationStructured aChild) {
		getChildren().remove(aChild);
		// The parent is cleared even if the child was not in the list.
		aChild.parent = null;
	}
	
}
