/*
 * Converts printer descriptors to and from flat JSON objects, storing the printer and redirection
 * locators as numeric ids and handing the driver descriptor to the Gson context. Redirection goes
 * through two protected hooks, serializeRedirection and deserializeRedirection, which subclasses
 * override to write and read the redirection target differently. Deserialization sets the scalar
 * fields through the inherited helpers, then the driver descriptor, and calls the redirection hook
 * last.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public class PrinterDescriptorAdapter
	extends AbstractTypeJsonAdapter
	implements JsonSerializer<PrinterDescriptor>,
		JsonDeserializer<PrinterDescriptor>
{
	@Override
	public JsonElement serialize(PrinterDescriptor aDescriptor, Type aType,
		JsonSerializationContext aContext)
	{
		JsonObject json = new JsonObject();

		PrinterLocator locator = aDescriptor.getPrinterLocator();
		// The "locator" key is left out for a descriptor without a locator, and deserialize then
		// falls back to the no-argument constructor.
		if (locator != null)
			json.addProperty("locator", locator.getPrinterID());

		json.addProperty("name", aDescriptor.getName());
		json.addProperty("queueSize", aDescriptor.getQueueSize());
		json.addProperty("displayMessage", aDescriptor.getDisplayMessage());
		json.addProperty("lastError", aDescriptor.getLastError());

		json.addProperty("printDataConvertor", aDescriptor.getPrintDataConvertor());
		json.addProperty("redirected", aDescriptor.isRedirected());
		json.addProperty("paused", aDescriptor.isPaused());

		json.addProperty("configuration", aDescriptor.getConfiguration());
		json.addProperty("description", aDescriptor.getDescription());
		json.addProperty("location", aDescriptor.getLocation());
		json.addProperty("model", aDescriptor.getModel());
		// Output-only flag; deserialize never reads it back.
		json.addProperty("hasInfo", hasPrinterInfo(aDescriptor));

		PrinterLocator redirectionLocator = aDescriptor.getRedirectionLocator();
		// The hook runs only when a redirection target is set, so overriding subclasses never
		// receive a null locator.
		if (redirectionLocator != null)
			serializeRedirection(redirectionLocator, json);

		// Delegated to the context, so the format of the driver descriptor is decided by the
		// adapter registered for its type.
		json.add("driverDescriptor",
			aContext.serialize(aDescriptor.getDriverDescriptor()));

		return json;
	}

	/**
	 * Writes the target as its numeric id under "redirectionLocator", the same key
	 * deserializeRedirection reads back.
	 */
	protected void serializeRedirection(@Nonnull PrinterLocator aRedirectionLocator,
		@Nonnull JsonObject aJson)
	{
		aJson.addProperty("redirectionLocator", aRedirectionLocator.getPrinterID());
	}

	@Override
	public PrinterDescriptor deserialize(JsonElement aJson, Type aType,
		JsonDeserializationContext aContext) throws JsonParseException
	{
		JsonObject json = aJson.getAsJsonObject();

		// A present "locator" must hold a number, for example 7 becomes a locator with id 7; an
		// absent key selects the no-argument constructor.
		JsonElement j = get(json, "locator");
		PrinterDescriptor descriptor =
			(j == null) ?
				new PrinterDescriptor() :
				new PrinterDescriptor(new PrinterLocator(Long.valueOf(j.getAsLong())));

		setIntOptional(json, "queueSize", descriptor::setQueueSize);
		setStringOptional(json, "displayMessage", descriptor::setDisplayMessage);
		setStringOptional(json, "lastError", descriptor::setLastError);
		setString(json, "name", descriptor::setName);

		setStringOptional(json, "printDataConvertor",
			descriptor::setPrintDataConvertor);
		setBoolean(json, "redirected", descriptor::setRedirected);
		setBoolean(json, "paused", descriptor::setPaused);

		setStringOptional(json, "configuration", descriptor::setConfiguration);
		setStringOptional(json, "description", descriptor::setDescription);
		setStringOptional(json, "location", descriptor::setLocation);
		setStringOptional(json, "model", descriptor::setModel);

		set(json, "driverDescriptor", descriptor::setDriverDescriptor,
			p -> aContext.deserialize(p, AbstractPrinterDriverDescriptor.class));

		// Called last so that an overriding hook receives a descriptor with every other field
		// already set.
		deserializeRedirection(json, descriptor);

		return descriptor;
	}

	protected void deserializeRedirection(@Nonnull JsonObject aJson,
		@Nonnull PrinterDescriptor aPrinterDescriptor)
	{
		setOptional(aJson, "redirectionLocator", aPrinterDescriptor::setRedirectionLocator,
			p -> new PrinterLocator(p.getAsLong()));
	}

	/**
	 * True only for the four driver descriptor classes tested below; a null driver descriptor
	 * gives false, since instanceof is false for null.
	 */
	private static boolean hasPrinterInfo(PrinterDescriptor aDescriptor)
	{
		AbstractPrinterDriverDescriptor driverDescriptor =
			aDescriptor.getDriverDescriptor();
		return
			driverDescriptor instanceof LPRPrinterDriverDescriptor ||
				driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor ||
				driverDescriptor instanceof RAWPrinterDriverDescriptor ||
				driverDescriptor instanceof IPPPrinterDriverDescriptor;
	}
}
