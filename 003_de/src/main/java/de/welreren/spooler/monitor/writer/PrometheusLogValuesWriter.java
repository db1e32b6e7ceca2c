/*
 * Each add appends one line of name, value and epoch milliseconds to the shared builder, and write
 * logs the whole round as one multi-line message.
 */
package de.welreren.spooler.monitor.writer;

import java.time.Instant;

public class PrometheusLogValuesWriter extends AbstractLogValuesWriter 
	{
	public PrometheusLogValuesWriter(String aLoggerName)
		{
		super(aLoggerName);
		}

	@Override
	public ValuesWriter add(String aName, long aValue)
		{
		// For example, add("heap_free", 512) appends "heap_free 512 " and then the current millis.
		// The clock is read on each call, so lines in one round can carry different times.
		this
			.builder
				.append(aName).append(" ")
				.append(aValue).append(" ")
				.append(Instant.now().toEpochMilli()).append("\n");
		return this;
		}
	}

/* vim:set ts=4 sw=4 et: */
