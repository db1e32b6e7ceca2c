/*
 * Converts a JobsTableColumnDescriptor to and from a flat JSON object with six fields, using the
 * same key names in both directions, so serialized output can be read back.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;

import java.lang.reflect.Type;

/**
 * Adapter for serialization / deserialization of {@link JobsTableColumnDescriptor}
 */
public class JobsTableColumnDescriptorAdapter extends AbstractTypeJsonAdapter
   implements JsonSerializer<JobsTableColumnDescriptor>, JsonDeserializer<JobsTableColumnDescriptor> {

   /**
    * Reads a column descriptor from an object with the keys
    * name, pattern, defaultValue, size, sortPattern and sortAsString
    */
   @Override
   public JobsTableColumnDescriptor deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext)
      throws JsonParseException {
      JsonObject json = aJson.getAsJsonObject();
      // Values are fetched by key through the inherited getString, getDouble and getBoolean
      // helpers and passed positionally as name, pattern, defaultValue, size, sortPattern and
      // sortAsString, so reordering these arguments would hand values to the wrong constructor
      // parameters.
      return new JobsTableColumnDescriptor(getString(json, "name"),
                                           getString(json, "pattern"),
                                           getString(json, "defaultValue"),
                                           getDouble(json, "size"),
                                           getString(json, "sortPattern"),
                                           getBoolean(json, "sortAsString"));
   }

   @Override
   public JsonElement serialize(final JobsTableColumnDescriptor aColumnDescriptor, final Type aType, final JsonSerializationContext aContext) {
      // The same six keys that deserialize reads are written here, so changing a key name in one
      // method needs the same change in the other.
      JsonObject json = new JsonObject();
      json.addProperty("name", aColumnDescriptor.getName());
      json.addProperty("pattern", aColumnDescriptor.getPattern());
      json.addProperty("defaultValue", aColumnDescriptor.getDefaultValue());
      json.addProperty("size", aColumnDescriptor.getSize());
      json.addProperty("sortPattern", aColumnDescriptor.getSortPattern());
      json.addProperty("sortAsString", aColumnDescriptor.isSortAsString());
      return json;
   }

}
