/*
 * Converts printer driver descriptors to and from JSON, and records the concrete subclass by its
 * simple class name under "type". Serialization writes the descriptions and the raw properties. It
 * also uses the descriptor's bean introspection to write one entry per bean property, holding its
 * display name, type and current value. Deserialization looks the type name up among the
 * descriptors registered for the parsed locale and creates a fresh instance of the matching class.
 * It then applies the raw properties, followed by the bean property values. Every reflective
 * failure is logged and rethrown unchecked, so one bad property aborts the whole conversion.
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
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;

/**
 * Adapter to (de)serialize AbstractPrinterDriverDescriptor families.
 */
public class PrinterDriverDescriptorAdapter
	extends AbstractTypeJsonAdapter
	implements JsonSerializer<AbstractPrinterDriverDescriptor>,
		JsonDeserializer<AbstractPrinterDriverDescriptor>
{
	/**
	 * Logger for the reflective helpers below; each failure is logged here before it is rethrown
	 * as a RuntimeException.
	 */
	private final Logger log =
		Logger.getLogger("spooler.http.printer-driver-descriptor-adapter");

	@Override
	public JsonElement serialize(AbstractPrinterDriverDescriptor aDescriptor,
		Type aType, JsonSerializationContext aContext)
	{
		JsonObject json = new JsonObject();

		json.addProperty("type", aDescriptor.getClass().getSimpleName());
		json.addProperty("shortDescription", aDescriptor.getShortDescription());
		json.addProperty("fullDescription", aDescriptor.getFullDescription());

		json.add("properties", aContext.serialize(aDescriptor.getProperties()));

		json.add("propertyDescriptors", serializePropertyDescriptors(aDescriptor, aContext));

		return json;
	}

	/**
	 * Builds an object keyed by bean property name, so a property x becomes "x": {"displayName",
	 * "type", "propertyValue"}. The value is read through the getter and serialized by the
	 * context, so the value's own adapter decides its form.
	 */
	private JsonElement serializePropertyDescriptors(
		AbstractPrinterDriverDescriptor aDescriptor,
		JsonSerializationContext aContext)
	{
		JsonObject result = new JsonObject();
		PropertyDescriptor[] descriptors =
			aDescriptor.getBeanInfo().getPropertyDescriptors();
		for (PropertyDescriptor property : descriptors)
		{
			JsonObject json = new JsonObject();
			json.addProperty("displayName", property.getDisplayName());
			json.addProperty("type", property.getPropertyType().getSimpleName());
			json.add("propertyValue",
				aContext.serialize(getPropertyValue(property, aDescriptor)));

			result.add(property.getName(), json);
		}

		return result;
	}

	private Object getPropertyValue(PropertyDescriptor aProperty,
		AbstractPrinterDriverDescriptor aDescriptor)
	{
		try
		{
			// Reflective getter call; any throwable, including a property that has no read method,
			// is logged and wrapped, which aborts the whole serialize call.
			return aProperty.getReadMethod().invoke(aDescriptor);
		}
		catch (Throwable t)
		{
			log.error("error while obtaining driver descriptor property["
				+ aProperty.getName() + "]", t);

			throw new RuntimeException(t);
		}
	}

	@Override
	public AbstractPrinterDriverDescriptor deserialize(JsonElement aJson, Type aType,
		JsonDeserializationContext aContext) throws JsonParseException
	{
		JsonObject json = aJson.getAsJsonObject();

		// Any exception while reading or parsing "locale" yields a null locale instead of a
		// failure; LocaleUtils turns "de_DE" into language de, country DE.
		Locale locale = getLocale(get(json, "locale"));

		// The same locale selects the registry list searched for the type name, and is then stored
		// on the new descriptor.
		AbstractPrinterDriverDescriptor descriptor = createDescriptor(
			getString(json, "type"), locale);
		// The raw properties are applied before the bean property values that follow, so the
		// effects of the bean setters land last.
		descriptor.setLocale(locale);

		set(json, "properties", descriptor::setProperties,
			p -> aContext.deserialize(p, Properties.class));

		set(json, "propertyDescriptors",
			p -> setDescriptorProperties(descriptor, p, aContext), JsonElement::getAsJsonObject);

		return descriptor;
	}

	/**
	 * Walks the descriptor's own bean properties and looks each one up in the JSON, so JSON keys
	 * that match no property are ignored and absent properties keep their defaults. Both the
	 * nested form written by serializePropertyDescriptors and a bare value are accepted: "x":
	 * {"propertyValue": 2} and "x": 2 both deserialize 2 to the declared type of x.
	 */
	private void setDescriptorProperties(AbstractPrinterDriverDescriptor aDescriptor,
		JsonObject aJsonPropertyDescriptors, JsonDeserializationContext aContext)
	{
		PropertyDescriptor[] propertyDescriptors =
			aDescriptor.getBeanInfo().getPropertyDescriptors();

		for (PropertyDescriptor property : propertyDescriptors)
		{
			JsonElement jsonProperty = aJsonPropertyDescriptors.get(property.getName());
			if (jsonProperty != null)
			{
				try
				{
					Object objectProperty;

					// The nested form is recognized only by being a JSON object. A property whose
					// own value is an object must therefore be sent nested: sent bare, its
					// "propertyValue" lookup yields null and it is skipped.
					if (jsonProperty instanceof JsonObject)
					{
						JsonElement jsonPropertyValue =
							((JsonObject) jsonProperty).get("propertyValue");
						objectProperty = aContext.deserialize(jsonPropertyValue,
							property.getPropertyType());
					}
					else
						objectProperty = aContext.deserialize(jsonProperty,
							property.getPropertyType());

					// Null values are skipped so they never overwrite a driver default; read-only
					// properties are skipped as well.
					if (objectProperty != null && property.getWriteMethod() != null)
						property.getWriteMethod().invoke(aDescriptor, objectProperty);
				}
				catch (Throwable t)
				{
					log.error("error while setting driver descriptor property["
						+ property.getName() + "]", t);

					throw new RuntimeException(t);
				}
			}
		}
	}

	/**
	 * Registry entries serve only to find the class by simple name, and a new instance is built
	 * through the no-argument constructor, so the setters never touch the registered objects. If
	 * two registered classes share a simple name, the first in registry order wins. No match ends
	 * in JsonParseException.
	 */
	private AbstractPrinterDriverDescriptor createDescriptor(String aDescriptorType,
		Locale aLocale) throws JsonParseException
	{
		Collection<AbstractPrinterDriverDescriptor> descriptors =
			PrinterDriverDescriptorRegistry.getDescriptorList(aLocale);

		for (AbstractPrinterDriverDescriptor descriptor : descriptors)
		{
			Class<? extends AbstractPrinterDriverDescriptor> descriptorClass =
				descriptor.getClass();

			if (descriptorClass.getSimpleName().equals(aDescriptorType))
			{
				try
				{
					return descriptorClass.newInstance();
				}
				catch (Throwable t)
				{
					log.error("error while creating new instance of ["
						+ descriptorClass + "]", t);
					throw new RuntimeException(t);
				}
			}
		}

		throw new JsonParseException("invalid driver descriptor type["
			+ aDescriptorType + "]");
	}

	private Locale getLocale(JsonElement aLocaleJson)
	{
		try
		{
			return LocaleUtils.toLocale(aLocaleJson.getAsString());
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
