/*
 * Converts a PFEvent to and from JSON with name, isActive, run (start plus a one-key period),
 * removeJobsOlderThan (a one-key period) and customFilter. The custom filter is the event's
 * recognition XML turned into an OperationList and serialized through the context, plus an
 * isActive flag; reading strips that flag, rebuilds the OperationList and wraps its XML in a new
 * Recognition element. Period units use codes 0, 1 and 2 for minutes, hours and days in both
 * directions.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.recognition.OperationList;
import com.lh.recognition.RecFunction;
import com.lh.spooler.IS_Function;
import com.lh.spooler.PFEvent;
import com.lh.spooler.RegExp_Function;
import com.lh.util.XmlDocument;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Adapter for (de)serialization of PFEvent
 */
public class PFEventAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<PFEvent>,
      JsonDeserializer<PFEvent> {

    /**
     * Create json for a PFEvent object
     */
   @Override
   public JsonElement serialize(final PFEvent aEvent, final Type aType, final JsonSerializationContext aContext) {
      JsonObject json = new JsonObject();
      json.addProperty("name", aEvent.getEventName());
      json.addProperty("isActive", aEvent.isActiv());
      json.add("run", serializeRunParams(aEvent));
      JsonObject oldJobs = new JsonObject();
      // The time-to-live type code picks the key, e.g. code 2 with a time-to-live of 30 gives
      // {"days": 30}.
      oldJobs.addProperty(getPeriodType(aEvent.getTimeToLifeType()), aEvent.getTimeToLife());
      json.add("removeJobsOlderThan", oldJobs);
      json.add("customFilter", serializeCustomFilter(aEvent, aContext));
      return json;
   }

   private JsonElement serializeRunParams(PFEvent aEvent) {
      JsonObject json = new JsonObject();
      json.addProperty("start", aEvent.getNextTiming());
      JsonObject period = new JsonObject();
      period.addProperty(getPeriodType(aEvent.getPeriodeType()), aEvent.getPeriode());
      json.add("period", period);
      return json;
   }

   private void setRunParams(PFEvent aEvent, JsonObject aJson) {
      setString(aJson, "start", aEvent::setNextTiming);
      parsePeriod(getJsonObject(aJson, "period"), aEvent::setPeriodeType, aEvent::setPeriode);
   }

   private JsonElement serializeCustomFilter(PFEvent aEvent, JsonSerializationContext aContext) {
      // The first child of the recognition node is parsed into an OperationList built with the
      // functions from getAllowedFunctions.
      JsonObject json = (JsonObject) aContext.serialize(new OperationList(aEvent.getRecognitionNode().getFirstChild(), getAllowedFunctions()));
      // The flag is added after the list is serialized, so the filter object holds the operator
      // key plus isActive.
      json.addProperty("isActive", aEvent.isRecognitionActiv());
      return json;
   }

   private void setCustomFilter(PFEvent aEvent, JsonObject aJson, JsonDeserializationContext aContext) {
      setBoolean(aJson, "isActive", aEvent::setRecognitionActiv);
      // Removing the flag leaves the single operator key that OperationList deserialization
      // requires; this changes the JSON tree that was passed in.
      aJson.remove("isActive");
      Document doc = new XmlDocument();
      Node node = doc.createElement("Recognition");
      // The rebuilt list's XML becomes the only child of a new Recognition element, matching the
      // first-child read in serializeCustomFilter.
      node.appendChild(((OperationList) aContext.deserialize(aJson, OperationList.class)).getXMLNode(doc));
      aEvent.setRecognitionNode(node);
   }

   /**
    * Functions allowed in the custom filter
    */
   private Vector<RecFunction> getAllowedFunctions() {
      Vector<RecFunction> allowedFunctions = new Vector<RecFunction>();
      allowedFunctions.addElement(new IS_Function());
      allowedFunctions.addElement(new RegExp_Function());
      return allowedFunctions;
   }

   private void parsePeriod(JsonObject aJson, Consumer<Integer> aSetType, Consumer<String> aSetPeriod) {
      Set<Map.Entry<String, JsonElement>> entries = aJson.entrySet();
      // A period object must hold exactly one unit key, e.g. {"hours": "4"}; empty or multi-key
      // objects are rejected.
      if (entries.size() != 1) {
         throw new JsonParseException("exactly one key is supported for period object");
      }
      for (final Map.Entry<String, JsonElement> entry : entries) {
         String key = entry.getKey();
         aSetType.accept(parsePeriodType(key));
         // The value is read as a string even when it was written as a number, since the setters
         // passed in take strings.
         aSetPeriod.accept(getString(aJson, key));
      }
   }

   private String getPeriodType(int aType) {
      switch (aType) {
         case 0:
            return "minutes";
         case 1:
            return "hours";
         case 2:
            return "days";
      }
      // Codes other than 0, 1 and 2 throw, so serializing an event with any other period or
      // time-to-live type fails.
      throw new IllegalArgumentException("unknown period type[" + aType + "]");
   }

   private int parsePeriodType(String aTypeString) {
      // Matching ignores case, so "Hours" and "HOURS" both give 1.
      if ("minutes".equalsIgnoreCase(aTypeString)) {
         return 0;
      }
      if ("hours".equalsIgnoreCase(aTypeString)) {
         return 1;
      }
      if ("days".equalsIgnoreCase(aTypeString)) {
         return 2;
      }
      throw new IllegalArgumentException("unknown period type[" + aTypeString + "]");
   }

   @SuppressWarnings("deprecation")
   @Override
   public PFEvent deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) {
      JsonObject json = aJson.getAsJsonObject();
      // The event is created from its name and then filled through its setters, one JSON section
      // after another.
      PFEvent event = new PFEvent(getString(json, "name"));
      setBoolean(json, "isActive", event::setActiv);
      setRunParams(event, getJsonObject(json, "run"));
      parsePeriod(getJsonObject(json, "removeJobsOlderThan"), event::setTimeToLifeType, event::setTimeToLife);
      setCustomFilter(event, getJsonObject(json, "customFilter"), aContext);
      return event;
   }
}
