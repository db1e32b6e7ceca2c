/*
 * Hands out a counter in fixed steps: next returns the current value and then adds interval, so
 * with value 100 and interval 10, successive calls return 100, 110 and 120. Both values come from
 * the setters, and start logs them.
 */
package de.welreren.spooler.ws.input.dao.ram;

import de.welreren.spooler.ws.input.dao.SystemDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RAMSystemDAO implements SystemDAO
{
    public static Log log = LogFactory.getLog("spooler.ws.input.system-dao");

    private long interval;
    private long value;

    public void setValue(long aValue)
    {
        value = aValue;
    }

    public void setInterval(long aInterval)
    {
        interval = aInterval;
    }

    public void start() throws Exception
    {
        log.info("started: value[" + value + "] interval[" + interval + "]");
    }

    public void stop()
    {
        log.info("stopped");
    }

    @Override
    public long interval() throws Exception
    {
        return interval;
    }

    @Override
    public long next() throws Exception
    {
        // The old value is kept because the caller receives the value from before the increment.
        long currentValue = value;
        value += interval;
        return currentValue;
    }

}
