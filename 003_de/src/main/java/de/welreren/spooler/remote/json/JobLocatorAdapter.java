/*
 * Writes a JobLocator as an object with jobID and infoJobID fields and rebuilds it from those same
 * two keys.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.spooler.JobLocator;

import java.lang.reflect.Type;

/**
 * Adapter for serialization/deserialization of a {@link JobLocator}
 */
public class JobLocatorAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<JobLocator>, JsonDeserializer<JobLocator> {

   /**
    * Serialize a job locator
    * \{
    *   jobID: 123,
    *   infoJobID: 123
    * \}
    */
   @Override
   public JsonElement serialize(final JobLocator aLocator, final Type aType, final JsonSerializationContext aContext) {
      JsonObject json = new JsonObject();
      // Both ids are written as JSON number properties.
      json.addProperty("jobID", aLocator.getJobID());
      json.addProperty("infoJobID", aLocator.getInfoJobID());
      return json;
   }

   @SuppressWarnings("boxing")
   @Override
   public JobLocator deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext)
      throws JsonParseException {
      JsonObject json = aJson.getAsJsonObject();
      // The constructor receives infoJobID first and jobID second, the reverse of the written
      // field order, so swapping these arguments would exchange the two ids; the values are read
      // as longs by the inherited getLong helper.
      return new JobLocator(getLong(json, "infoJobID"), getLong(json, "jobID"));
   }

}
