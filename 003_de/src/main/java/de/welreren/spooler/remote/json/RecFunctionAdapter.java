/*
 * Converts recognition functions to and from a one-key JSON object whose key is the function name
 * and whose value is an array of parameters. Serializing writes the whole parameter string as one
 * array element. Deserializing picks the function class from the key and joins the array elements
 * with spaces. So {"regexp":["a","b"]} becomes a RegExp_Function with parameters "a b".
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.recognition.RecFunction;
import com.lh.spooler.IS_Function;
import com.lh.spooler.RegExp_Function;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class RecFunctionAdapter extends AbstractTypeJsonAdapter
                                implements JsonSerializer<RecFunction>, JsonDeserializer<RecFunction> {

  @Override
  public JsonElement serialize(RecFunction aRecFunction, Type aType, JsonSerializationContext aContext) {
    JsonObject json = new JsonObject();
    JsonArray params = new JsonArray();
    // The parameter string is written as a single element and is not split, so "a b" serializes as
    // ["a b"].
    params.add(new JsonPrimitive(aRecFunction.getParameters()));
    json.add(aRecFunction.getFunctionName(), params);
    return json;
  }

  @Override
  public RecFunction deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) throws JsonParseException {
    JsonObject json = aJson.getAsJsonObject();
    Set<Map.Entry<String, JsonElement>> entrySet = json.entrySet();
    // An empty object or one with several keys is rejected, so the loop below runs exactly once.
    if (entrySet.size() != 1) {
      throw new JsonParseException("expected exactly one key value for deserializing RecFunction");
    }
    RecFunction recFunction = null;
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      recFunction = createRecFunctionByName(entry.getKey());
      recFunction.setParameters(getRecFunctionParams(entry.getValue()));
    }
    return recFunction;
  }

  private String getRecFunctionParams(JsonElement aJsonParams) {
    if (aJsonParams instanceof JsonArray) {
      JsonArray jsonParams = (JsonArray) aJsonParams;
      StringBuilder sb = new StringBuilder();
      // Each element after the first is preceded by one space: ["x","y","z"] gives "x y z", and an
      // empty array gives an empty string.
      jsonParams.forEach(j -> sb.append(sb.length() > 0 ? " " : "").append(j.getAsString()));
      return sb.toString();
    }

    throw new JsonParseException("incorrect value[" + aJsonParams.toString() + "] -> array of function parameters is expected");
  }

  private RecFunction createRecFunctionByName(String aFunctionName) {
    // The match ignores case, so "IS" and "Regexp" are accepted; any other name fails the whole
    // deserialization.
    if ("is".equalsIgnoreCase(aFunctionName))
      return new IS_Function();
    else if ("regexp".equalsIgnoreCase(aFunctionName))
      return new RegExp_Function();
    else {
      throw new JsonParseException("unknown function name[" + aFunctionName + "]");
    }
  }

}
