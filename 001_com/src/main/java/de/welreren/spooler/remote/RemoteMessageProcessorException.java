package de.welreren.spooler.remote;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Failure of a message processor that the client gets to see: the code goes to the "errorCode" of
 * the error message, the details and values added with {@link #with(String, Object)} to its
 * "data".
 */
public class RemoteMessageProcessorException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String code;

	private Map<String, Object> data;

	public RemoteMessageProcessorException(String aMessage)
	{
		super(aMessage);
	}

	public RemoteMessageProcessorException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}

	public RemoteMessageProcessorException withCode(String aCode)
	{
		code = aCode;
		return this;
	}

	public RemoteMessageProcessorException withDetails(String aDetails)
	{
		return with("details", aDetails);
	}

	public RemoteMessageProcessorException with(String aKey, Object aValue)
	{
		// The map is created on first use, so getData returns null when nothing was added.
		if (data == null)
			data = new LinkedHashMap<String, Object>();
		// A repeated key overwrites the earlier value; the order in which keys were added is kept.
		data.put(aKey, aValue);
		return this;
	}

	public String getCode()
	{
		return code;
	}

	public Map<String, Object> getData()
	{
		return data;
	}
}
