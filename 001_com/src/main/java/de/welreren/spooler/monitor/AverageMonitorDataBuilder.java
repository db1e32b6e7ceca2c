/*
 * Base for monitor data builders that keep averages over three time windows counted from a start
 * date, by default 5 minutes, 1 hour and 24 hours. Subclasses feed samples through update and call
 * the checkMin/Mid/MaxAvg methods with a sample's date. Each of these asks its TimeFilter about
 * the date and raises the current Range when the filter rejects it. IntegerBuilder and
 * IntegerAveragesBuilder keep running sums and counts for the three windows and turn them into
 * averages.
 */
package de.welreren.spooler.monitor;

import java.util.Date;

public abstract class AverageMonitorDataBuilder<T> implements AverageTimedBuilder<T> 
{
    /**
     * Interval lengths in milliseconds; the largest, 86,400,000, still fits in an int.
     */
    private static final int INTERVAL_5_MINUTES = 1000 * 60 * 5;
    
    private static final int INTERVAL_1_HOUR = 1000 * 60 * 60;
    
    private static final int INTERVAL_24_HOURS = 1000 * 60 * 60 * 24;
    
    public enum Range
    {
        CURRENT,
        MIN,
        MID,
        MAX;
    }
    
    private final TimeFilter avgMinFilter;
    
    private final TimeFilter avgMidFilter;
    
    private final TimeFilter avgMaxFilter;
    
    /**
     * Only ever moves upward in the order CURRENT, MIN, MID, MAX: checkMinAvg changes only
     * CURRENT, checkMidAvg never lowers MAX, and checkMaxAvg always sets MAX.
     */
    private Range avgRange;
    
    private Date startDate;
    
    protected T lastSnapshot;
    
    public abstract void update(T aData, Date aDate);
    
    public abstract void setAverages(T aData);
    
    public AverageMonitorDataBuilder(Date aDate)
    {
        this.startDate = aDate;
        // The interval getters can be overridden and are called from this constructor, so an
        // override runs before the subclass's own fields are initialized and must not depend on
        // them.
        avgMinFilter = new TimeFilter(getMinInterval(), startDate);
        avgMidFilter = new TimeFilter(getMidInterval(), startDate);
        avgMaxFilter = new TimeFilter(getMaxInterval(), startDate);
        avgRange = Range.CURRENT;
    }
    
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
        if(!isInMid && avgRange != Range.MAX)
        {
            avgRange = Range.MID;
        }
        return isInMid;
    }
    
    protected boolean checkMaxAvg(Date aDate)
    {
        boolean isInMax = avgMaxFilter.apply(aDate);
        if(!isInMax)
        {
            avgRange = Range.MAX;
        }
        return isInMax;
    }
    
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
    
    protected static class IntegerBuilder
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
            value += aData.intValue();
            count++;
        }
        
        public double getAverageWithDefault()
        {
            return getAverageWithDefault(0d);
        }
        
        public double getAverageWithDefault(double aDefault)
        {
            // Returns the default when nothing has been recorded, which avoids dividing by zero;
            // e.g. samples 3, 4 and 5 give value 12 and count 3, so the average is 4.0.
            return count == 0 ? aDefault : (double)value / count;
        }
    }
    
    protected static class IntegerAveragesBuilder implements NumericAveragesBuilder<Integer>
    {
        public IntegerBuilder minBuilder = new IntegerBuilder();
        
        public IntegerBuilder midBuilder = new IntegerBuilder();
        
        public IntegerBuilder maxBuilder = new IntegerBuilder();
        
        public IntegerAveragesBuilder()
        {
        }
        
        public void updateMin(Integer aData)
        {
            minBuilder.update(aData);
        }
        
        public void updateMid(Integer aData)
        {
            midBuilder.update(aData);
        }
        
        public void updateMax(Integer aData)
        {
            maxBuilder.update(aData);
        }
        
        public NumericAveragesHolder getAveragesWithDefaults(Integer aDefaults)
        {
            // The default is unboxed, so a null aDefaults throws NullPointerException.
            return new NumericAveragesHolder(
                    minBuilder.getAverageWithDefault(aDefaults.intValue()),
                    midBuilder.getAverageWithDefault(aDefaults.intValue()),
                    maxBuilder.getAverageWithDefault(aDefaults.intValue()));
        }
        
    }
}
