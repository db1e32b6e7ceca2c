/*
 * Supplies an adapter for every non-primitive type that wraps the next adapter Gson would pick.
 * When a Map<String, Object> could be assigned to the requested type, as for Object or that map
 * type, it reads JSON itself: whole numbers become Integer or Long instead of Double, and arrays
 * and objects become lists and maps through the same recursive read. For other types, null and
 * boolean tokens are read here and every other token goes to the delegate. Writing always goes to
 * the delegate.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In contrast to default Gson implementation this adapter will parse
 * unknown values as integer if possible. Otherwise the default behaviour
 * will end into a Double
 */
public class IntegerAwareTypeAdapterFactory implements TypeAdapterFactory {
   @Override
   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      Class<? super T> rawType = type.getRawType();
      // Primitive classes such as int.class are not assignable to Object, so returning null leaves
      // them to Gson's other factories.
      if (!Object.class.isAssignableFrom(rawType)) {
         return null;
      }

      // Passing this factory makes Gson skip it when looking up the delegate, so the wrapper
      // cannot end up wrapping itself.
      final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
      @SuppressWarnings("serial")
      final boolean isMap = type.isAssignableFrom(new TypeToken<Map<String, Object>>() {
      });

      @SuppressWarnings("unchecked")
      TypeAdapter<Object> result = new TypeAdapter<Object>() {
         @Override
         public void write(JsonWriter out, Object value) throws IOException {
            delegate.write(out, (T) value);
         }

         @Override
         public Object read(JsonReader aReader) throws IOException {
            JsonToken token = aReader.peek();
            if (token == JsonToken.NULL) {
               aReader.nextNull();
               return null;
            }

            if (token == JsonToken.STRING) {
               if (!isMap) {
                  return delegate.read(aReader);
               }
               return aReader.nextString();
            }

            // Booleans are returned directly, even for non-map types, without asking the delegate.
            if (token == JsonToken.BOOLEAN) {
               return aReader.nextBoolean();
            }

            if (token == JsonToken.NUMBER) {
               if (!isMap) {
                  return delegate.read(aReader);
               }
               // Reading the number as text keeps its digits: "42" gives Integer 42, "3000000000"
               // is too big for parseInt and gives Long 3000000000, and "1.5" gives Double 1.5.
               String s = aReader.nextString();
               if (s.contains(".")) {
                  return Double.parseDouble(s);
               } else {
                  try {
                     return Integer.parseInt(s);
                  } catch (Exception e) {
                     return Long.parseLong(s);
                  }
               }
            }

            if (token == JsonToken.BEGIN_ARRAY) {
               if (!isMap) {
                  return delegate.read(aReader);
               }
               List<Object> list = new ArrayList<>();
               aReader.beginArray();
               while (aReader.hasNext()) {
                  // Recursion applies the same Integer, Long and Double rules to nested elements.
                  list.add(read(aReader));
               }
               aReader.endArray();
               return list;
            }

            if (token == JsonToken.BEGIN_OBJECT) {
               if (!isMap) {
                  return delegate.read(aReader);
               }
               // LinkedTreeMap keeps the keys in the order they appear in the JSON.
               Map<String, Object> map = new LinkedTreeMap<>();
               aReader.beginObject();
               while (aReader.hasNext()) {
                  map.put(aReader.nextName(), read(aReader));
               }
               aReader.endObject();
               return map;
            }
            throw new IllegalStateException();
         }
      };
      return (TypeAdapter<T>) result;
   }

}
