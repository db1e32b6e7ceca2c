/*
 * Identifies a printer by a non-null Long ID. Equality, hash code and ordering all depend on that
 * ID alone. The hash is computed once in the constructor, since the ID is final.
 */
package de.welreren.spooler.printer;

import java.io.Serializable;

/**
 * Class PrinterLocator - locator identifies a printer.
 * 
 */
public class PrinterLocator implements Serializable, Comparable {

	private static final long serialVersionUID = 0L;

	private final Long printerID;

	private final int hash;

	public PrinterLocator(Long aPrinterID) {

		if (aPrinterID == null) {

			throw new RuntimeException("printer's ID cant' be NULL");
		}

		this.printerID = aPrinterID;

		int result = 17;
		// Folds the 64-bit ID into an int the same way Long.hashCode does and adds it to 37 times
		// the seed 17. For example, ID 5 gives 37*17+5 = 634.
		this.hash = 37 * result + (int) (printerID ^ (printerID >>> 32));
	}

	public Long getPrinterID() {

		return this.printerID;
	}

	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof PrinterLocator)) {

			return false;
		}

		final PrinterLocator locator = (PrinterLocator) obj;

		// Compares primitive long values, so two locators holding different Long objects with the
		// same ID are equal, which matches their equal hashes.
		return this.printerID.longValue() == locator.getPrinterID().longValue();
	}

	public int hashCode() {

		return this.hash;
	}

	/**
	 * Returns a new locator with the same ID, so it is equal to this one.
	 */
	public PrinterLocator getInfoJobLocator() {

		return new PrinterLocator(this.printerID);
	}

	/**
	 * Checks locator for validity.
	 * 
	 * @return valid/invalid status
	 */
	public boolean isValide() {

		// Zero and negative IDs count as invalid.
		return printerID.longValue() > 0L;
	}

	public String toString() {

		return "[" + printerID.toString() + "]";
	}

	/**
	 * Compares either with a printer ID or with another locator; any other
	 * object is treated as equal.
	 */
	public int compareTo(Object obj) {

		// Both IDs are unboxed for the > and < tests. A null argument fails both instanceof checks
		// and so compares as 0.
		if (obj instanceof Long) {

			final Long id = (Long) obj;

			if (printerID > id) {
				return 1;
			}
			if (printerID < id) {
				return -1;
			}

		} else if (obj instanceof PrinterLocator) {

			final PrinterLocator locator = (PrinterLocator) obj;

			if (printerID > locator.getPrinterID()) {
				return 1;
			}
			if (printerID < locator.getPrinterID()) {
				return -1;
			}

		}

		return 0;
	}

}
