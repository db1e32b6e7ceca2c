/*
 * Maps a printer locator to its bare numeric id in JSON and back, so id 42 is written as 42 and 42
 * is read back as a locator with id 42.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.printer.PrinterLocator;

import java.lang.reflect.Type;

public class PrinterLocatorAdapter
	extends AbstractTypeJsonAdapter
	implements JsonSerializer<PrinterLocator>,
		JsonDeserializer<PrinterLocator>
{
	@Override
	public JsonElement serialize(PrinterLocator aLocator, Type aType,
		JsonSerializationContext aContext)
	{
		return (aLocator == null) ? JsonNull.INSTANCE :
			new JsonPrimitive(aLocator.getPrinterID());
	}

	@Override
	public PrinterLocator deserialize(JsonElement aJson, Type aType,
		JsonDeserializationContext aContext) throws JsonParseException
	{
		// getAsLong also accepts a numeric string such as "42"; a non-numeric value throws instead
		// of producing a locator.
		return new PrinterLocator(aJson.getAsLong());
	}
}
