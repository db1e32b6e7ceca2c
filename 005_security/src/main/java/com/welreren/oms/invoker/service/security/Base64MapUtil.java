/*
 * Turns string-keyed maps into Base64-encoded JSON and back, for the token parts built by
 * SignedToken. Encoding writes each map's keys in sorted order, including maps nested as values,
 * so equal maps give the same bytes whatever their iteration order. Decoding yields a
 * PropertiesMap.
 */
package com.welreren.oms.invoker.service.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class Base64MapUtil {
    
    public static byte[] mapToBase64(Map<String, ? extends Object> aMap) {
        // The hierarchy adapter matches any Map subtype, such as HashMap or PropertiesMap.
        Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Map.class, new MapJsonOrderedSerializer())
            .create();    
        String json = gson.toJson(aMap);//serialize the Map
        return Base64.encodeBase64(json.getBytes());
    }
    
    public static Map<String, ? extends Object> base64ToMap(byte[] aData) {
        String json = new String(Base64.decodeBase64(aData));
        // Gson fills Object values with its default types, so a JSON number 5 comes back as the
        // Double 5.0.
        return new Gson().fromJson(json, PropertiesMap.class);
    }

    // serializes maps with keys in sorted order so the output is stable for signing
    private static class MapJsonOrderedSerializer implements JsonSerializer<Map<String, ? extends Object>>{

        @Override
        public JsonElement serialize(Map<String, ? extends Object> aMap, Type aType, JsonSerializationContext aContext) {

            JsonObject object = new JsonObject();
            List<String> sortedKeys = new ArrayList<String>(aMap.keySet());
            // Keys sort in natural String order, so keys b, a and B are written as B, a, b because
            // uppercase letters sort first.
            Collections.sort(sortedKeys);
            for (String key: sortedKeys) {
                Object value = aMap.get(key);
                // When a value is itself a map, the context hands it back to this serializer, so
                // nested keys are sorted too.
                object.add(key, aContext.serialize(value));
            }
            return object;
        }
    }
}
