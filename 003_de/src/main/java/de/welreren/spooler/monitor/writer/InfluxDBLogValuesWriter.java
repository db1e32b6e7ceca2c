package de.welreren.spooler.monitor.writer;

import de.welreren.util.NanoTimestampService;

/**
 * implementation of a monitor writer that writes influxdb compatible logs at the given logger
 */
public class InfluxDBLogValuesWriter extends AbstractLogValuesWriter 
	{
    private final NanoTimestampService timeService;

    public InfluxDBLogValuesWriter(String aLoggerName)
        {
        super(aLoggerName);
        timeService = NanoTimestampService.getInstance();
        }

	@Override
	public ValuesWriter add(String aName, long aValue)
		{
		// Each call adds one line of InfluxDB line protocol; the u suffix marks the value as an
		// unsigned integer and the timestamp is in nanoseconds.
		this
			.builder
			.append(aName).append(" value=")
			.append(aValue).append("u ")
			.append(timeService.nanoTime()).append("\n");
		return this;
		}
	}

/* vim:set ts=4 sw=4 et: */
