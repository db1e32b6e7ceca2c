/*
 * Immutable result of an averages builder: the averages of the min, mid and max tiers as doubles,
 * fixed at construction.
 */
package de.welreren.spooler.monitor;

public class NumericAveragesHolder {
	private final double avgMin;
	private final double avgMid;
	private final double avgMax;
	
	
	public NumericAveragesHolder(double aMin, double aMid, double aMax) {
		avgMin = aMin;
		avgMid = aMid;
		avgMax = aMax;
	}


	public double getMinAverage() {
		return avgMin;
	}


	public double getMidAverage() {
		return avgMid;
	}


	public double getMaxAverage() {
		return avgMax;
	}
	
}
