/*
 * Reads a LocalDate from a JSON string through LocalDateParser and writes it as a year-month-day
 * string with two-digit month and day.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.service.LocalDateParser;

import java.lang.reflect.Type;
import java.time.LocalDate;

/**
 * Adapter for serialization / deserialization of {@link LocalDate}
 */
public class LocalDateAdapter extends AbstractTypeJsonAdapter implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {

   @Override
   public LocalDate deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext)
      throws JsonParseException {
      return new LocalDateParser().parseDate(aJson.getAsJsonPrimitive().getAsString());
   }

   @Override
   public JsonElement serialize(final LocalDate aLocalDate, final Type aType, final JsonSerializationContext aContext) {
      // Month 3 and day 7 become "03" and "07"; the year is written without padding, so years
      // below 1000 get fewer than four digits.
      return new JsonPrimitive( aLocalDate.getYear() + "-" +
                              padInt(aLocalDate.getMonthValue()) + "-" +
                              padInt(aLocalDate.getDayOfMonth()));
   }

   private String padInt(int aInt) {

      // Only values below 10 get a leading zero, which is enough for every month and day value.
      return (aInt < 10 ? "0" : "") + aInt;
   }
}
