/*
 * Keeps three time windows, 5 minutes, 1 hour and 24 hours by default, each anchored at a start
 * date, and records how far incoming dates have gone past them. Subclasses implement update and
 * setAverages and call the check methods with each sample's date. Each check asks its TimeFilter,
 * built from its interval and the start date, about the date, and on a rejection it widens the
 * recorded range. The range only moves forward: CURRENT, then MIN, MID and MAX. The nested
 * IntegerAveragesBuilder sums integer samples per window and reports three averages.
 */
package de.welreren.spooler.monitor;

import java.util.Date;

public abstract class AverageMonitorDataBuilder<T> implements AverageTimedBuilder<T>
{
  // statics
  private static final int INTERVAL_5_MINUTES = 5 * 60 * 1000; // ms
  private static final int INTERVAL_1_HOUR = 60 * 60 * 1000; // ms
  private static final int INTERVAL_24_HOURS = 24 * 60 * 60 * 1000; // ms
  
  public enum Range { CURRENT, MIN, MID, MAX };
  
  /**
   * There is one filter per window, and each is built in the constructor from the matching
   * interval getter and the start date.
   */
  private final TimeFilter avgMinFilter; 
  private final TimeFilter avgMidFilter; 
  private final TimeFilter avgMaxFilter;

  // fields
  private Range avgRange;
  private final Date startDate;
  protected T lastSnapshot;
  
  public AverageMonitorDataBuilder(Date aDate)
  {
    startDate = aDate;
    // The constructor calls the overridable interval getters, so a subclass override runs before
    // the subclass's own fields are set. An override should therefore return a constant.
    avgMinFilter = new TimeFilter(getMinInterval(), startDate);
    avgMidFilter = new TimeFilter(getMidInterval(), startDate);
    avgMaxFilter = new TimeFilter(getMaxInterval(), startDate);
    avgRange = Range.CURRENT;
  }
  
  @Override
  abstract public void update(T aData, Date startDate);
  
  @Override
  abstract public void setAverages(T aAverages);
  
  /**
   * Returns the filter's verdict. On a rejection it moves the range from CURRENT to MIN and leaves
   * MID or MAX as they are, so the range never moves back.
   */
  protected boolean checkMinAvg(Date aDate)
  {
    boolean isInMin = avgMinFilter.apply(aDate);
    
    if(!isInMin && avgRange == Range.CURRENT)
    {
      avgRange = Range.MIN;
    }
    
    return isInMin;
  }
  
  protected boolean checkMidAvg(Date aDate)
  {
    boolean isInMid = avgMidFilter.apply(aDate);
    
    // Unlike the MIN check, this also lifts MIN to MID, and it keeps only MAX.
    if(!isInMid && avgRange != Range.MAX)
    {
      avgRange = Range.MID;
    }
    
    return isInMid;
  }
  
  protected boolean checkMaxAvg(Date aDate)
  {
    boolean isInMax = avgMaxFilter.apply(aDate);
    
    // MAX is the widest range, so a rejection sets it whatever the current value is.
    if(!isInMax)
    {
      avgRange = Range.MAX;
    }
    
    return isInMax;
  }
  
  /**
   * The interval is in milliseconds, so 5 * 60 * 1000 = 300000. An int also holds the 24-hour
   * value of 86400000.
   */
  protected int getMinInterval()
  { 
    return INTERVAL_5_MINUTES;
  }
  
  protected int getMidInterval()
  { 
    return INTERVAL_1_HOUR;
  }
  
  protected int getMaxInterval()
  { 
    return INTERVAL_24_HOURS;
  }
  
  protected Date getStartDate()
  { 
    return startDate;
  }
  
  protected Range getRange()
  {
    return avgRange;
  }

  /**
   * Holds one running sum and count per window, and callers choose which window each sample feeds.
   */
  protected static class IntegerAveragesBuilder implements NumericAveragesBuilder<Integer>
  {
    public IntegerBuilder minBuilder = new IntegerBuilder();
    public IntegerBuilder midBuilder = new IntegerBuilder();
    public IntegerBuilder maxBuilder = new IntegerBuilder();

    public IntegerAveragesBuilder()
    {
    }

    @Override
    public void updateMin(Integer aData)
    {
      minBuilder.update(aData);
    }

    @Override
    public void updateMid(Integer aData)
    {
      midBuilder.update(aData);
    }

    @Override
    public void updateMax(Integer aData)
    {
      maxBuilder.update(aData);
    }

    /**
     * A window with no samples yields the default instead of dividing by zero: with no updateMid
     * calls and a default of 7, mid is 7.0. The Integer default is unboxed for each call, so null
     * throws NullPointerException.
     */
    public NumericAveragesHolder getAveragesWithDefaults(Integer aDefaults)
    {
      return new NumericAveragesHolder(
          minBuilder.getAverageWithDefault(aDefaults),
          midBuilder.getAverageWithDefault(aDefaults),
          maxBuilder.getAverageWithDefault(aDefaults)
      );
    }
  }
}
