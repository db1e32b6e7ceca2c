package de.welreren.spooler.monitor;

import java.util.Date;

/**
 * class to represent a time filter for a time <code>x</code><br>
 * the time interval will go backwards from the given date<br>
 * for timemilis <code>T</code> and a given start time <code>S</code><br>
 * the timestamps <code>T</code> be within <code>S - timedelta &lt;= T &lt;= S</code>
 */
public class TimeFilter
	{
	// the start/end times for this filter
	private final long startTime;
	/**
	 * Both bounds are inclusive. For example, a delta of 60000 and a date of 1000000 give the
	 * range 940000 to 1000000.
	 */
	private final long endTime;

	// standard ctor, with time diff and end time
	public TimeFilter(long aTimeDelta, Date aDate)
		{
		// get end date and calculate start date
		endTime = aDate.getTime();
		// A negative delta makes startTime greater than endTime, and then apply never returns
		// true.
		startTime = endTime - aTimeDelta;
		}

	/**
	 * checks if the given date is within <code>startTime &lt;= aDate &lt;= endTime</code>
	 * 
	 * @param aDate the date to check
	 * @return TRUE if date is within
	 * @see TimeFilter#TimeFilter(long, Date)
	 */
	public boolean apply(Date aDate)
		{
		// only return TRUE if date is within (inclusive)
		long timestamp = aDate.getTime();
		return (startTime <= timestamp && timestamp <= endTime);
		}

	/** returns the start date of the filter (end time - time delta) */
	public Date getStartTime()
	    {
	    // A new Date is returned on every call, so callers cannot change the stored bounds.
	    return new Date(startTime);
	    }

	/** returns the end date of the filter */
	public Date getEndTime()
	    {
	    return new Date(endTime);
	    }
	}

/* vim:set ts=4 sw=4 et: */
