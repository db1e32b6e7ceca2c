/*
 * Converts a PrinterDescriptor to and from a flat JSON object. serialize copies the locator's
 * printer ID, the plain printer fields, an optional redirection locator and a computed hasInfo
 * flag, and passes the driver descriptor to the serialization context. deserialize rebuilds a
 * descriptor from the same keys through the inherited set helpers, and asks the context for the
 * driver descriptor as an AbstractPrinterDriverDescriptor. The locator has to be read first
 * because it decides which constructor is used; every other field is applied afterwards through
 * setters.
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

@SuppressWarnings("unchecked")
public class PrinterDescriptorAdapter extends AbstractTypeJsonAdapter
    implements JsonSerializer<PrinterDescriptor>, JsonDeserializer<PrinterDescriptor> {
  @Override
  public JsonElement serialize(final PrinterDescriptor aDescriptor, final Type aType, final JsonSerializationContext aContext) {
    final JsonObject json = new JsonObject();
    final PrinterLocator locator = aDescriptor.getPrinterLocator();
    // A null locator leaves the key out, and deserialize reads a missing key back as a descriptor
    // built with the no-argument constructor.
    if (locator != null) {
      json.addProperty("locator", locator.getPrinterID());
    }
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
    // hasInfo is output only: deserialize never reads it, so it is recomputed from the driver
    // descriptor each time the descriptor is serialized.
    json.addProperty("hasInfo", hasPrinterInfo(aDescriptor));
    // --- optional redirection locator ---------------------------------
    final PrinterLocator redirectionLocator = aDescriptor.getRedirectionLocator();
    if (redirectionLocator != null) {
      json.addProperty("redirectionLocator", redirectionLocator.getPrinterID());
    }
    // --- driver descriptor --------------------------------------------
    json.add("driverDescriptor", aContext.serialize(aDescriptor.getDriverDescriptor()));
    return json;
  }

  @Override
  public PrinterDescriptor deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) throws JsonParseException {
    final JsonObject json = aJson.getAsJsonObject();
    final JsonElement j = get(json, "locator");
    // The locator is read back as a long. For example, "locator": 42 yields new
    // PrinterLocator(42); without the key the descriptor is created without a locator.
    final PrinterDescriptor descriptor = (j == null) ? new PrinterDescriptor() : new PrinterDescriptor(new PrinterLocator((j.getAsLong())));
    setIntOptional(json, "queueSize", descriptor::setQueueSize);
    setStringOptional(json, "displayMessage", descriptor::setDisplayMessage);
    setStringOptional(json, "lastError", descriptor::setLastError);
    // The redirection locator is optional and is rebuilt from its numeric ID in the same way as
    // the main locator.
    setOptional(json, "redirectionLocator", descriptor::setRedirectionLocator, (p) -> new PrinterLocator(p.getAsLong()));
    setString(json, "name", descriptor::setName);
    setStringOptional(json, "printDataConvertor", descriptor::setPrintDataConvertor);
    setBoolean(json, "redirected", descriptor::setRedirected);
    setBoolean(json, "paused", descriptor::setPaused);
    setStringOptional(json, "configuration", descriptor::setConfiguration);
    setStringOptional(json, "description", descriptor::setDescription);
    setStringOptional(json, "location", descriptor::setLocation);
    setStringOptional(json, "model", descriptor::setModel);
    // --- driver descriptor --------------------------------------------
    set(json, "driverDescriptor", descriptor::setDriverDescriptor, (p) -> aContext.deserialize(p, AbstractPrinterDriverDescriptor.class));
    return descriptor;
  }
  
  /**
   * True only for the four driver descriptor classes tested here; a null driver descriptor or any
   * other class gives false, while subclasses of the four also match through instanceof.
   */
  private static boolean hasPrinterInfo(final PrinterDescriptor aDescriptor) {
    final AbstractPrinterDriverDescriptor driverDescriptor = aDescriptor.getDriverDescriptor();
    return (driverDescriptor instanceof LPRPrinterDriverDescriptor) || (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) || 
      (driverDescriptor instanceof RAWPrinterDriverDescriptor) || (driverDescriptor instanceof IPPPrinterDriverDescriptor); 
  }
}
