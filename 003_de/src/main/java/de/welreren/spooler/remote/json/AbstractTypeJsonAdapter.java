/*
 * Shared helpers for Gson adapters that read values from a JsonObject by key while ignoring key
 * case. Each typed getX or setX wraps a Gson extractor such as getAsInt and passes it to
 * getParameter. getParameter looks the key up, applies the extractor, and turns a missing key or a
 * failed conversion into JsonParseException, or into null for the optional forms. setParameter
 * then hands the value to a consumer, typically a setter, and skips that step for absent optional
 * values.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class AbstractTypeJsonAdapter {

    /**
     * The typed required getters return the extracted value or throw; getParameter throws before
     * they could return null.
     */
    protected final Integer getInt(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsInt());
    }

    protected final void setInt(JsonObject aJsonObject, String aKey, Consumer<Integer> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, j -> j.getAsInt());
    }

    /**
     * Optional setters leave the target untouched when the key is absent or its value cannot be
     * converted, instead of throwing.
     */
    protected final void setIntOptional(JsonObject aJsonObject, String aKey, Consumer<Integer> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, j -> j.getAsInt());
    }

    protected final void setLong(JsonObject aJsonObject, String aKey, Consumer<Long> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, j -> j.getAsLong());
    }

    protected final Long getLong(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsLong());
    }

    protected final Double getDouble(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsDouble());
    }

    protected final Boolean getBoolean(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsBoolean());
    }

    protected final void setBoolean(JsonObject aJsonObject, String aKey, Consumer<Boolean> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, j -> j.getAsBoolean());
    }

    protected final void setBooleanOptional(JsonObject aJsonObject, String aKey, Consumer<Boolean> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, j -> j.getAsBoolean());
    }

    protected final void setString(JsonObject aJsonObject, String aKey, Consumer<String> aConsumer) throws JsonParseException {
        set(aJsonObject, aKey, aConsumer, j -> j.getAsString());
    }

    protected final void setStringOptional(JsonObject aJsonObject, String aKey, Consumer<String> aConsumer) throws JsonParseException {
        setOptional(aJsonObject, aKey, aConsumer, j -> j.getAsString());
    }

    protected final String getString(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsString());
    }

    protected final JsonArray getJsonArray(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsJsonArray());
    }

    protected final JsonObject getJsonObject(JsonObject aJsonObject, String aKey) throws JsonParseException {
        return get(aJsonObject, aKey, j -> j.getAsJsonObject());
    }

    protected final <T> void set(JsonObject aJsonObject, String aKey, Consumer<T> aConsumer, Function<JsonElement, T> aExtractor) throws JsonParseException {
        setParameter(aJsonObject, aKey, aConsumer, aExtractor, false);
    }

    protected final <T> void setOptional(JsonObject aJsonObject, String aKey, Consumer<T> aConsumer, Function<JsonElement, T> aExtractor) throws JsonParseException {
        setParameter(aJsonObject, aKey, aConsumer, aExtractor, true);
    }

    /**
     * A non-optional value that reaches this point is not null, because getParameter has already
     * thrown. An exception from the consumer, such as a setter rejecting the value, is rethrown as
     * JsonParseException naming the value and key.
     */
    private final <T> void setParameter(JsonObject aJsonObject, String aKey, Consumer<T> aConsumer, Function<JsonElement, T> aExtractor, boolean aOptional) throws JsonParseException {
        T value = getParameter(aJsonObject, aKey, aExtractor, aOptional);
        if (aOptional && value == null) {
            return;
        }

        try {
            aConsumer.accept(value);
        } catch (Throwable t) {
            throw new JsonParseException("can't deserialize value[" + value.toString() + "] for key[" + aKey + "] -> " + t.getMessage());
        }
    }

    protected final <T> T get(JsonObject aJsonObject, String aKey, Function<JsonElement, T> aExtractor) throws JsonParseException {
        return getParameter(aJsonObject, aKey, aExtractor, false);
    }

    protected final <T> T getOptional(JsonObject aJsonObject, String aKey, Function<JsonElement, T> aExtractor) throws JsonParseException {
        return getParameter(aJsonObject, aKey, aExtractor, true);
    }

    /**
     * Example: for {"Port":"abc"} and key "port", the entry matches despite the case difference,
     * but getAsInt fails. A required read then throws "can't parse value["abc"] for key[port] ->
     * ...", while an optional read returns null. A JSON null value is present as JsonNull, so it
     * counts as a conversion failure, not as a missing key.
     */
    private final <T> T getParameter(JsonObject aJsonObject, String aKey, Function<JsonElement, T> aExtractor, boolean aOptional) throws JsonParseException {
        if (aKey == null) {
            throw new JsonParseException("key can't be null");
        }

        JsonElement json = get(aJsonObject, aKey);
        if (json == null) {
            if (!aOptional) {
                throw new JsonParseException("value for key[" + aKey + "] can't be null");
            }

            return null;
        }

        // Throwable is caught so that any extractor failure is reported with the offending element
        // and key. This includes a nested JsonParseException and a ClassCastException from a cast
        // inside the lambda.
        try {
            return aExtractor.apply(json);
        } catch (Throwable t) {
            if (!aOptional) {
                throw new JsonParseException("can't parse value[" + json.toString() + "] for key[" + aKey + "] -> " + t.getMessage());
            }

            return null;
        }
    }

    /**
     * Extracts a {@link JsonElement} by the given key ignoring its case.
     *
     * @param aJsonObject a json object to get element from
     * @param aKey        the key of the extracted element
     * @return the corresponding {@link JsonElement} or null
     */
    protected final JsonElement get(JsonObject aJsonObject, String aKey) {
        // A linear scan over the entries. If two keys differ only in case, the first one in the
        // object's iteration order wins.
        for (Map.Entry<String, JsonElement> entry : aJsonObject.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(aKey)) {
                return entry.getValue();
            }
        }

        // An absent key gives null, which getParameter treats as missing.
        return null;
    }

}
