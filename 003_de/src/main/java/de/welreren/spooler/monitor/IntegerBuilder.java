/*
 * Adds integer samples to a sum and counts them to give their mean, or a default when no sample
 * arrived.
 */
package de.welreren.spooler.monitor;

public class IntegerBuilder
{
  public int value;
  public int count;
  
  public IntegerBuilder()
  {
    value = 0;
    count = 0;
  }
  
  public void update(Integer aData)
  {
    // The sum is an int, so large totals overflow silently, and a null sample throws
    // NullPointerException on unboxing.
    value += aData.intValue();
    count++;
  }

  public double getAverageWithDefault()
  {
    return getAverageWithDefault(0.0);
  }

  public double getAverageWithDefault(double aDefault)
  {
    // For example, samples 3 and 4 give 7 / 2 = 3.5.
    return count == 0 ? aDefault : ((double)value / (double)count);
  }
}
