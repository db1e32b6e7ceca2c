/*
 * Maps a JobSchedule to an object holding its name, active flag, next run as epoch seconds, a
 * one-key period object and an array of one-key variable mappings, and reads that layout back.
 * Both directions convert between local date-time and epoch seconds with one system offset that is
 * captured once and shared by all instances, so a next-run time written and read in the same
 * process gives the same local time to the second. Deserialization falls back to a period of one
 * day when the period object has no entries.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.service.jobscheduler.JobSchedule;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapter for serialization/ deserialization of {@link JobSchedule}
 *
 */
public class JobScheduleAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<JobSchedule>, JsonDeserializer<JobSchedule> {
   private final static String NAME = "name";
   private final static String IS_ACTIVE = "isActive";
   private final static String NEXT_RUN = "nextRun";
   private final static String PERIOD = "period";
   private final static String MAPPINGS = "mappings";
   /**
    * Filled lazily on first use with the offset in effect at that moment and then kept, so later
    * offset changes such as daylight-saving switches do not alter the conversions in this process.
    */
   private static ZoneOffset systemOffset;

   @Nonnull
   private static ZoneOffset getSystemOffset() {
      if (systemOffset == null) {
         systemOffset = OffsetDateTime.now().getOffset();
      }
      return systemOffset;
   }

   @Override
   @Nonnull
   public JsonElement serialize(@Nonnull final JobSchedule aJobSchedule,
                                @Nonnull final Type aType,
                                @Nonnull final JsonSerializationContext aJsonSerializationContext) {
      JsonObject json = new JsonObject();
      json.addProperty(NAME, aJobSchedule.getName());
      json.addProperty(IS_ACTIVE, aJobSchedule.isActive());
      json.addProperty(NEXT_RUN, aJobSchedule.calculateNextRun().toEpochSecond(getSystemOffset()));
      JsonObject period = new JsonObject();
      // The lower-cased unit name becomes the only key, e.g. unit HOURS with period 2 gives
      // {"hours": 2}.
      period.addProperty(aJobSchedule.getPeriodUnit().name().toLowerCase(), aJobSchedule.getPeriod());
      json.add(PERIOD, period);
      JsonArray mappings = new JsonArray();
      for (final JobSchedule.VariableMapping m : aJobSchedule.getVariableMappings()) {
         JsonObject mapping = new JsonObject();
         // Each mapping is its own one-key object, so an array like [{"a":"x"},{"b":"y"}] keeps
         // their order and allows repeated names.
         mapping.addProperty(m.name, m.value);
         mappings.add(mapping);
      }
      json.add(MAPPINGS, mappings);
      return json;
   }

   @Override
   @Nonnull
   public JobSchedule deserialize(@Nonnull final JsonElement aJson,
                                  @Nonnull final Type aType,
                                  @Nonnull final JsonDeserializationContext aJsonDeserializationContext) throws JsonParseException {
      JsonObject json = aJson.getAsJsonObject();
      // The atomic holders let the lambda below replace the defaults DAYS and 1, which stay in
      // place when the period object is empty.
      AtomicReference<ChronoUnit> periodUnit = new AtomicReference<>(ChronoUnit.DAYS);
      AtomicLong period = new AtomicLong(1);
      getJsonObject(json, PERIOD).entrySet().stream().findFirst().ifPresent(e -> {
         period.set(e.getValue().getAsLong());
         // The key is upper-cased to a ChronoUnit constant name, so "hours" gives HOURS; an
         // unknown key makes valueOf throw IllegalArgumentException.
         periodUnit.set(ChronoUnit.valueOf(e.getKey().toUpperCase()));
      });
      return new JobSchedule(getString(json, NAME),
                             getBoolean(json, IS_ACTIVE),
                             LocalDateTime.ofEpochSecond(getLong(json, NEXT_RUN), 0, getSystemOffset()),
                             periodUnit.get(),
                             period.get(),
                             deserializeMappings(json.get(MAPPINGS)));
   }

   @Nonnull
   private static List<JobSchedule.VariableMapping> deserializeMappings(@Nullable final JsonElement aJson) {
      List<JobSchedule.VariableMapping> mappings = new ArrayList<>();
      // A missing mappings element yields an empty list; in each array object only the first entry
      // is used, and an empty object adds nothing.
      if (aJson != null) {
         JsonArray jsonArray = aJson.getAsJsonArray();
         for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject json = jsonArray.get(i).getAsJsonObject();
            json.entrySet().stream().findFirst().ifPresent(e ->
                 mappings.add(new JobSchedule.VariableMapping(e.getKey(), e.getValue().getAsString()))
            );
         }
      }
      return mappings;
   }
}
