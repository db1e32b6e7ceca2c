/*
 * Contract for feeding values into min, mid and max averaging tiers and reading the three averages
 * back.
 */
package de.welreren.spooler.monitor;

public interface NumericAveragesBuilder<T> {
	public void updateMin(T aValue);
	public void updateMid(T aValue);
	public void updateMax(T aValue);
	
	public NumericAveragesHolder getAveragesWithDefaults(T aDefaultValue);
}
