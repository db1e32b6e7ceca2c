package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * serializable representation of a {@link SpoolJob}
 */
public class JobEnumeration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These sets are static and mutable and are filled once in the static block. The colour checks
	 * below rely on each state code being in at most one set.
	 */
	private static Set<Integer> GRAY = new HashSet<Integer>();
	private static Set<Integer> YELLOW = new HashSet<Integer>();
	private static Set<Integer> GREEN = new HashSet<Integer>();
	private static Set<Integer> RED = new HashSet<Integer>();
	
	// job state codes grouped by display colour
	static {
		// Codes that are not listed, such as 10, belong to no colour, so every is* check returns
		// false for them.
		GRAY.add(0);
		GRAY.add(1);
		GRAY.add(4);
		GRAY.add(6);
		GRAY.add(9);
		GRAY.add(16);
		GRAY.add(18);
		
		YELLOW.add(2);
		YELLOW.add(19);
		YELLOW.add(11);
		YELLOW.add(12);
		YELLOW.add(17);
		YELLOW.add(14);
		YELLOW.add(15);
		
		GREEN.add(5);
		GREEN.add(7);
		GREEN.add(13);
				
		RED.add(3);
		RED.add(8);
	}

	private JobLocator locator;
	private Integer status;
	/**
	 * This starts as an empty map, but setVariables can replace it with null.
	 */
	private Map<String, String> variables = new HashMap<String, String>();

	/**
	 * retrieves the locator
	 * @return the locator
	 */
	final public JobLocator getLocator() {
		return locator;
	}
	/**
	 * sets the locator
	 * @param aLocator the locator
	 */
	final public void setLocator(JobLocator aLocator) {
		locator = aLocator;
	}
	
	/**
	 * retrieves the status
	 * @return the status
	 */
	final public Integer getStatus() {
		return status;
	}
	/**
	 * sets the status
	 * @param aStatus the status
	 */
	final public void setStatus(Integer aStatus) {
		status = aStatus;
	}
	
	/**
	 * retrieves the variables
	 * @return the variables
	 */
	final public Map<String, String> getVariables() {
		return variables;
	}
	/**
	 * sets the variables
	 * @param aVariables the variables
	 */
	final public void setVariables(Map<String, String> aVariables) {
		variables = aVariables;
	}

	/**
	 * @return <code>true</code>, if <code>this</code> is on status GRAY
	 */
	final public boolean isGray() {
		// A null status is in no set, so it gives false rather than an exception.
		return GRAY.contains(getStatus());
	}

	/**
	 * @return <code>true</code>, if <code>this</code> is on status YELLOW
	 */
	final public boolean isYellow() {
		return YELLOW.contains(getStatus());
	}

	/**
	 * @return <code>true</code>, if <code>this</code> is on status GREEN
	 */
	final public boolean isGreen() {
		return GREEN.contains(getStatus());
	}

	/**
	 * @return <code>true</code>, if <code>this</code> is on status RED
	 */
	final public boolean isRed() {
		return RED.contains(getStatus());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash and equality depend only on the locator, which matches equals below. Status and
		// variables do not affect identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((locator == null) ? 0 : locator.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because of the exact class comparison, a JobEnumeration never equals a
		// JobEnumerationStructured that has the same locator.
		if (getClass() != obj.getClass())
			return false;
		JobEnumeration other = (JobEnumeration) obj;
		if (locator == null) {
			if (other.locator != null)
				return false;
		} else if (!locator.equals(other.locator))
			return false;
		return true;
	}
	
}
