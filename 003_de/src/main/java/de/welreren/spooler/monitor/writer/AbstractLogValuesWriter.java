/*
 * Subclasses append text to the shared builder in add; write logs it as one info message on the
 * named log4j logger, then empties the builder for the next round.
 */
package de.welreren.spooler.monitor.writer;

import org.apache.log4j.Logger;

public abstract class AbstractLogValuesWriter implements ValuesWriter 
    {
	protected final StringBuilder builder;
	private final Logger logWriter; 

	public AbstractLogValuesWriter(String aLoggerName)
		{
		super();
		
		// Whitespace-only names are rejected too, since they trim to length zero.
		if ( aLoggerName == null || aLoggerName.trim().length() == 0 )
			throw new IllegalArgumentException("logger name can't be NULL or empty");
		
		logWriter = Logger.getLogger(aLoggerName);
		builder = new StringBuilder();
		}

	@Override
	public void write()
		{
		logWriter.info(builder.toString());
		builder.setLength(0);
		}
	}

/* vim:set ts=4 sw=4 et: */
