/*
 * Converts an EventCause to and from a bare JSON string holding its id, so a cause appears in JSON
 * as a plain string value and not as an object.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.EventCause;

import java.lang.reflect.Type;

/**
 * Adapter for serialization / deserialization of {@link EventCause}
 */
public class EventCauseAdapter extends AbstractTypeJsonAdapter implements JsonDeserializer<EventCause>, JsonSerializer<EventCause> {
   @Override
   public EventCause deserialize(final JsonElement aJson, final Type ignored, final JsonDeserializationContext aContext)
      throws JsonParseException {
      // The element must be a JSON primitive; Gson's getAsJsonPrimitive throws for an object or an
      // array.
      return new EventCause(aJson.getAsJsonPrimitive().getAsString());
   }

   @Override
   public JsonElement serialize(final EventCause aEventCause, final Type aType, final JsonSerializationContext aContext) {
      return new JsonPrimitive(aEventCause.getId());
   }
}
