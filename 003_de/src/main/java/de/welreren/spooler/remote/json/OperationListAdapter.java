/*
 * Writes an OperationList as a JSON object whose single key is the list's operator name and whose
 * value is an array of the serialized elements, and reads that shape back. Each array item is
 * tried first as a nested OperationList and then as a RecFunction, so lists can nest to any depth
 * through the deserialization context.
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
import com.lh.recognition.OperationList;
import com.lh.recognition.OperationListElement;
import com.lh.recognition.RecFunction;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for serialization / deserialization of a list of {@link OperationListElement}
 */
public class OperationListAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<OperationList>, JsonDeserializer<OperationList> {

   @Override
   public JsonElement serialize(final OperationList aOperationList, final Type aType, final JsonSerializationContext aContext) {
      JsonObject json = new JsonObject();
      JsonArray items = new JsonArray();
      for (final Object elementObject : aOperationList) {
         // Elements go through the context, so nested lists and functions use whatever adapters
         // Gson has registered for their runtime classes.
         items.add(aContext.serialize(elementObject));
      }
      json.add(OperationList.getListOperatorName(aOperationList.getListOperator()), items);
      return json;
   }

   @Override
   public OperationList deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext)
      throws JsonParseException {
      JsonObject json = aJson.getAsJsonObject();
      Set<Map.Entry<String, JsonElement>> entrySet = json.entrySet();
      // With zero or several keys the operator is ambiguous, so only an object with exactly one
      // key is accepted.
      if (entrySet.size() != 1) {
         throw new JsonParseException("expected exactly one key value for deserializing OperationListElement");
      }
      OperationList result = null;
      for (final Map.Entry<String, JsonElement> entry : entrySet) {
         result = new OperationList(getOperatorByName(entry.getKey()));
         for (final JsonElement item : (JsonArray) entry.getValue()) {
            result.addElement(deserializeListElement(item, aContext));
         }
      }
      return result;
   }

   private OperationListElement deserializeListElement(final JsonElement aJson, final JsonDeserializationContext aContext) {
      try {
         // Any failure, including non-exception throwables, moves on to the RecFunction attempt;
         // if that also fails, the element's JSON text is put in the error message.
         return aContext.deserialize(aJson, OperationList.class);
      } catch (Throwable e) {
         try {
            return aContext.deserialize(aJson, RecFunction.class);
         } catch (Throwable e1) {
            throw new JsonParseException("can not parse list element[" + aJson.toString() + "]");
         }
      }
   }

   @SuppressWarnings("hiding")
   private int getOperatorByName(final String aOperatorName) {
      // A fresh OperationList supplies the name table; the index of the name matched without
      // regard to case is the operator code given to the constructor.
      String[] names = new OperationList().getOperatorNames();
      for (int i = 0; i < names.length; i++) {
         if (names[i].equalsIgnoreCase(aOperatorName)) {
            return i;
         }
      }
      throw new JsonParseException("unknown operator name[" + aOperatorName + "]");
   }
}
