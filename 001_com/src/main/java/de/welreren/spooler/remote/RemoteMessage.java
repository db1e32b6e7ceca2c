package de.welreren.spooler.remote;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message exchanged with a remote (web-socket) client: a JSON object read into and written from
 * this map. The "type" entry names the message and selects its processor; an answer carries the
 * "correlationId" of the request it answers.
 */
public class RemoteMessage extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static final String KEY_TYPE = "type";
	public static final String KEY_ACTION = "action";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_ERROR_CODE = "errorCode";
	public static final String KEY_DATA = "data";
	public static final String KEY_CORRELATION_ID = "correlationId";

	public RemoteMessage()
	{}

	public String getType()
	{
		return getString(KEY_TYPE, null);
	}

	public RemoteMessage with(String aKey, Object aValue)
	{
		// A null value is stored under the key, unlike withOptional.
		put(aKey, aValue);
		return this;
	}

	/**
	 * Like {@link #with(String, Object)}, but a null value is left out.
	 */
	public RemoteMessage withOptional(String aKey, Object aValue)
	{
		if (aValue != null)
			put(aKey, aValue);
		return this;
	}

	public RemoteMessage withType(String aType)
	{
		return with(KEY_TYPE, aType);
	}

	public RemoteMessage withAction(String aAction)
	{
		return with(KEY_ACTION, aAction);
	}

	public RemoteMessage withMessage(String aMessage)
	{
		return with(KEY_MESSAGE, aMessage);
	}

	public RemoteMessage withErrorCode(String aErrorCode)
	{
		return with(KEY_ERROR_CODE, aErrorCode);
	}

	public RemoteMessage withData(Object aData)
	{
		return with(KEY_DATA, aData);
	}

	/**
	 * Takes over the correlation id of the message this one answers, if it has one.
	 */
	public RemoteMessage withCorrelationID(RemoteMessage aSourceMessage)
	{
		// The id is copied only when the source has a non-null one; otherwise any id already in
		// this message is kept.
		if (aSourceMessage != null && aSourceMessage.get(KEY_CORRELATION_ID) != null)
			put(KEY_CORRELATION_ID, aSourceMessage.get(KEY_CORRELATION_ID));
		return this;
	}

	/**
	 * Replaces the value of an existing key (used to swap generic JSON values for typed objects).
	 */
	public RemoteMessage replaceByKey(String aKey, Object aValue)
	{
		// Map.replace does nothing when aKey is absent, so this never adds a key.
		replace(aKey, aValue);
		return this;
	}

	/**
	 * Value of the first key that equals aKey ignoring case, null when there is none.
	 */
	public Object getCaseInsensitive(String aKey)
	{
		// An exact match wins. Otherwise entries are checked in insertion order, so if both "Type"
		// and "TYPE" are present, the one put first is returned.
		if (containsKey(aKey))
			return get(aKey);
		for (Map.Entry<String, Object> entry : entrySet())
		{
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(aKey))
				return entry.getValue();
		}
		return null;
	}

	public <T> T get(String aKey, T aDefault, Class<T> aClass) throws RemoteMessageProcessorException
	{
		// A key present with a null value counts as absent and gives aDefault.
		Object value = get(aKey);
		if (value == null)
			return aDefault;
		// There is no conversion: the value must already be an instance of aClass, or the call
		// fails with "invalid-message".
		return cast(aKey, value, aClass);
	}

	public <T> T getMandatory(String aKey, Class<T> aClass) throws RemoteMessageProcessorException
	{
		return cast(aKey, getMandatoryValue(aKey), aClass);
	}

	public String getString(String aKey, String aDefault)
	{
		Object value = get(aKey);
		return value == null ? aDefault : value.toString();
	}

	public String getStringMandatory(String aKey) throws RemoteMessageProcessorException
	{
		return getMandatoryValue(aKey).toString();
	}

	public Integer getInt(String aKey, Integer aDefault) throws RemoteMessageProcessorException
	{
		Object value = get(aKey);
		// intValue truncates, so "3.9" gives 3, and a long outside the int range wraps.
		return value == null ? aDefault : Integer.valueOf(toNumber(aKey, value).intValue());
	}

	public int getIntMandatory(String aKey) throws RemoteMessageProcessorException
	{
		return toNumber(aKey, getMandatoryValue(aKey)).intValue();
	}

	public Long getLong(String aKey, Long aDefault) throws RemoteMessageProcessorException
	{
		Object value = get(aKey);
		return value == null ? aDefault : Long.valueOf(toNumber(aKey, value).longValue());
	}

	public long getLongMandatory(String aKey) throws RemoteMessageProcessorException
	{
		return toNumber(aKey, getMandatoryValue(aKey)).longValue();
	}

	public boolean getBooleanMandatory(String aKey) throws RemoteMessageProcessorException
	{
		Object value = getMandatoryValue(aKey);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Apart from Boolean values, only the texts "true" and "false" in any case are accepted;
		// "1" or "yes" fail.
		if ("true".equalsIgnoreCase(value.toString()))
			return true;
		if ("false".equalsIgnoreCase(value.toString()))
			return false;
		throw invalidValue(aKey, value, "boolean");
	}

	private Object getMandatoryValue(String aKey) throws RemoteMessageProcessorException
	{
		Object value = get(aKey);
		if (value == null)
			throw new RemoteMessageProcessorException("key[" + aKey + "] is required").withDetails("missing.key").with("key", aKey).withCode("invalid-message");
		return value;
	}

	private static Number toNumber(String aKey, Object aValue) throws RemoteMessageProcessorException
	{
		if (aValue instanceof Number)
			return (Number)aValue;
		try
		{
			String text = aValue.toString().trim();
			// A text with '.' is read as a Double and any other as a Long, so "1e3" fails while "
			// 42 " gives 42.
			return text.contains(".") ? (Number)Double.valueOf(text) : (Number)Long.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw invalidValue(aKey, aValue, "number");
		}
	}

	private static <T> T cast(String aKey, Object aValue, Class<T> aClass) throws RemoteMessageProcessorException
	{
		if (!aClass.isInstance(aValue))
			throw invalidValue(aKey, aValue, aClass.getSimpleName());
		return aClass.cast(aValue);
	}

	private static RemoteMessageProcessorException invalidValue(String aKey, Object aValue, String aExpected)
	{
		return new RemoteMessageProcessorException("key[" + aKey + "] has value[" + aValue + "], expected " + aExpected).withDetails("invalid.value").with("key", aKey)
				.withCode("invalid-message");
	}
}
