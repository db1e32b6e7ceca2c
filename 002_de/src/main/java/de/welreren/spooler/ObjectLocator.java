package de.welreren.spooler;

import java.io.Serializable;

/**
 * A universal identification-object for drawable objects
 */
public class ObjectLocator implements Serializable, Comparable {
	private static final long serialVersionUID = 0L;

	/**
	 * Id,
	 * final, because ObjektLocator is immutable
	 */
	private final Long id;
	
	/**
	 * Constructor
	 * @param	aID
	 */
	public ObjectLocator(long aID) {
		// Delegates to the Long constructor, which holds the null check.
		this(new Long(aID));
	}
	
	
	/**
	 * Constructor
	 * @throws	IllegalArgumentException if aID == null
	 * @param	aID
	 */
	public ObjectLocator(Long aID) {
		// A null ID is refused, so equals, hashCode, compareTo and toString never meet a null ID.
		if (aID == null) throw new IllegalArgumentException("id cant' be NULL");
		this.id = aID;
	}
	
	
	/**
	 * @return	Id
	 */
	public Long getID() {
		return this.id;
	}
	
	/**
	 * calculates the sort order by comparing the two IDs and returns the result.
	 * the method is required by the Comparable interface
	 *
	 * @throws ClassCastException ObjectLocator object expected. 
	 * @param	aLocator object to get IDs
	 * @return the sort order
	 */
	public int compareTo(Object aLocator) {
		// Comparing with anything other than an ObjectLocator, including null, throws
		// ClassCastException.
		if (!(aLocator instanceof ObjectLocator)) {
			throw new ClassCastException("ObjectLocator object expected.");
		}

		// Orders by numeric ID, for example 3 comes before 10, in line with equals.
		return this.id.compareTo(((ObjectLocator)aLocator).getID());
	}

	/**
	 * toString method: creates a String representation of the ObjectLocator
	 * @return	String representation of the ObjectLocator
	 */
	public String toString() {
		return this.id.toString();
	}

	/**
	 * Is this ObjectLocator equal to another obj
	 * @param	The other object
	 * @return True ObjectLocator is equal to the other obj
	 */
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof ObjectLocator) ) return false;
		final ObjectLocator objectLocator = (ObjectLocator)o;
		if ( !this.id.equals(objectLocator.id) ) return false;
		return true;
	}

	/**
	 * implementieren der Methode hashCode (wg. Methode equals)
	 */	
	public int hashCode() {
		// Built from the same ID as equals, so equal locators give the same hash.
		return this.id.hashCode();
	}


}
