/*
 * Converts printer driver descriptors to JSON and rebuilds them, identifying the concrete driver
 * class by its simple class name. serialize writes the type name, the descriptions, the Properties
 * object and a map of JavaBean properties read through the descriptor's BeanInfo. deserialize
 * resolves the locale and finds the class with that simple name among the descriptors the registry
 * lists for that locale. It then creates a fresh instance and applies the Properties and the bean
 * property values to it. Reflection failures on either side are logged and rethrown as
 * RuntimeException, while an unknown type name raises JsonParseException.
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
import java.util.Properties;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class PrinterDriverDescriptorAdapter extends AbstractTypeJsonAdapter
    implements JsonSerializer<AbstractPrinterDriverDescriptor>, JsonDeserializer<AbstractPrinterDriverDescriptor> {
  private final Logger log = Logger.getLogger("spooler.http.printer-driver-descriptor-adapter");

  @Override
  public JsonElement serialize(final AbstractPrinterDriverDescriptor aDescriptor, final Type aType, final JsonSerializationContext aContext) {
    final JsonObject json = new JsonObject();
    // deserialize matches this simple name against the registered classes, so it has to be unique
    // among them for the round trip to find the right class.
    json.addProperty("type", aDescriptor.getClass().getSimpleName());
    json.addProperty("shortDescription", aDescriptor.getShortDescription());
    json.addProperty("fullDescription", aDescriptor.getFullDescription());
    json.add("properties", aContext.serialize(aDescriptor.getProperties()));
    json.add("propertyDescriptors", serializePropertyDescriptors(aDescriptor, aContext));
    return json;
  }

  /**
   * Builds an object keyed by bean property name. Each entry holds displayName, the simple name of
   * the property type and the current value, for example "x": {"displayName": ..., "type": "int",
   * "propertyValue": 3} for an int property x.
   */
  private JsonElement serializePropertyDescriptors(final AbstractPrinterDriverDescriptor aDescriptor, final JsonSerializationContext aContext) {
    final JsonObject result = new JsonObject();
    final PropertyDescriptor[] descriptors = aDescriptor.getBeanInfo().getPropertyDescriptors();
    for (PropertyDescriptor property : descriptors) {
      final JsonObject json = new JsonObject();
      json.addProperty("displayName", property.getDisplayName());
      json.addProperty("type", property.getPropertyType().getSimpleName());
      // Each value is serialized by its runtime class. A failing getter aborts the whole
      // serialization through the exception thrown in getPropertyValue.
      json.add("propertyValue", aContext.serialize(getPropertyValue(property, aDescriptor)));
      result.add(property.getName(), json);
    }
    return result;
  }

  private Object getPropertyValue(final PropertyDescriptor aProperty, final AbstractPrinterDriverDescriptor aDescriptor) {
    try {
      // Every Throwable is caught here. This includes the NullPointerException for a property
      // without a read method and the InvocationTargetException that wraps an exception thrown by
      // the getter.
      return aProperty.getReadMethod().invoke(aDescriptor);
    } catch (Throwable t) {
      log.error("error while obtaining driver descriptor property[" + aProperty.getName() + "]", t);
      throw new RuntimeException(t);
    }
  }

  @Override
  public AbstractPrinterDriverDescriptor deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) throws JsonParseException {
    final JsonObject json = aJson.getAsJsonObject();
    // A null element and a string that LocaleUtils cannot parse both end up as a null locale,
    // because getLocale swallows every exception.
    final Locale locale = getLocale(get(json, "locale"));
    // The locale is resolved before the descriptor is created because it selects the registry list
    // that the type name is matched against.
    final AbstractPrinterDriverDescriptor descriptor = createDescriptor(getString(json, "type"), locale);
    // The locale is stored on the new instance before anything else is applied. The Properties
    // object is set next, and the bean values from propertyDescriptors are written last, so those
    // setters run after setProperties.
    descriptor.setLocale(locale);
    set(json, "properties", descriptor::setProperties, (p) -> aContext.deserialize(p, Properties.class));
    set(json, "propertyDescriptors", (p) -> setDescriptorProperties(descriptor, p, aContext), JsonElement::getAsJsonObject);
    return descriptor;
  }
  
  /**
   * Loops over the properties that the instance's BeanInfo declares, not over the JSON keys. JSON
   * keys for unknown properties are therefore ignored, and properties missing from the JSON keep
   * the values the fresh instance started with.
   */
  private void setDescriptorProperties(final AbstractPrinterDriverDescriptor aDescriptor,
      final JsonObject aJsonPropertyDescriptors, final JsonDeserializationContext aContext) {
    final PropertyDescriptor[] propertyDescriptors = aDescriptor.getBeanInfo().getPropertyDescriptors();
    for (PropertyDescriptor property : propertyDescriptors) {
      final JsonElement jsonProperty = aJsonPropertyDescriptors.get(property.getName());
      if (jsonProperty != null) {
        try {
          // Accepts either the serialized form, an object carrying "propertyValue", or a bare
          // value. In both cases the value is deserialized as the property's declared type.
          final Object objectProperty = (jsonProperty instanceof JsonObject)
              ? aContext.deserialize(((JsonObject) jsonProperty).get("propertyValue"), property.getPropertyType())
              : aContext.deserialize(jsonProperty, property.getPropertyType());
          // Null values are skipped, so a property that is present but null leaves the instance's
          // current value in place; read-only properties are skipped as well.
          if (objectProperty != null && property.getWriteMethod() != null) {
            property.getWriteMethod().invoke(aDescriptor, objectProperty);
          }
        } catch (Throwable t) {
          log.error("error while setting driver descriptor property[" + property.getName() + "]", t);
          throw new RuntimeException(t);
        }
      }
    }
  }

  /**
   * Registry instances serve only as type samples. The first one whose class has the requested
   * simple name wins, and a new object is created through that class's no-argument constructor. A
   * null or unmatched type name never equals a simple name, so it ends in JsonParseException.
   */
  private AbstractPrinterDriverDescriptor createDescriptor(final String aDescriptorType, final Locale aLocale) throws JsonParseException {
    final Collection<AbstractPrinterDriverDescriptor> descriptors = PrinterDriverDescriptorRegistry.getDescriptorList(aLocale);
    for (AbstractPrinterDriverDescriptor descriptor : descriptors) {
      final Class<? extends AbstractPrinterDriverDescriptor> descriptorClass = (Class<? extends AbstractPrinterDriverDescriptor>) descriptor.getClass();
      if (descriptorClass.getSimpleName().equals(aDescriptorType)) {
        try {
          return descriptorClass.newInstance();
        } catch (Throwable t) {
          log.error("error while creating new instance of [" + descriptorClass + "]", t);
          throw new RuntimeException(t);
        }
      }
    }
    throw new JsonParseException("invalid driver descriptor type[" + aDescriptorType + "]");
  }
  
  /**
   * For example, "de_DE" gives a German-language locale for Germany. A null element throws
   * NullPointerException and malformed text throws IllegalArgumentException; both return null
   * instead of an error.
   */
  private Locale getLocale(final JsonElement aLocaleJson) {
    try {
      return LocaleUtils.toLocale(aLocaleJson.getAsString());
    } catch (Exception e) {
      return null;
    }
  }
}
