/*
 * Gson serializer for an InfoJobNotification, producing the same field layout as the SpoolJob
 * adapter but reading every value from the notification itself. The name is taken as given, the
 * state drives both the message fallback and the four SAP codes, and the notification's Properties
 * supply the two exported keys. A deletedOn field is added only when the notification carries a
 * deletion time, so the key is absent for notifications without one. All helpers are static and
 * work only on their arguments.
 */
package de.welreren.spooler.bcxom.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.spooler.SpoolJob;
import com.lh.xom.SapStates;

import de.welreren.spooler.bcxom.InfoJobNotification;
import de.welreren.spooler.remote.json.AbstractTypeJsonAdapter;

import java.lang.reflect.Type;
import java.util.Properties;

/**
 * GSON adapter for {@link InfoJobNotification}.
 *
 */
public class InfoJobNotificationAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<InfoJobNotification> {

    /** {@inheritDoc} */
    @Override
    public JsonElement serialize(final InfoJobNotification aNotification, final Type aType,
            final JsonSerializationContext aContext) {
        JsonObject result = new JsonObject();

        result.add("jobLocator", aContext.serialize(aNotification.getJobLocator()));
        // The name is written unescaped, exactly as the notification holds it.
        result.addProperty("name", aNotification.getName());

        // The state is read once and reused for the message, the SAP codes and the raw jobState
        // field.
        int jobState = aNotification.getState();
        result.addProperty("message", sapEscape(getSapMessage(aNotification.getMessage(), jobState)));
        result.addProperty("filesize", aNotification.getFileSize());
        result.add("state", serializeState(jobState));
        result.addProperty("jobState", jobState);
        result.addProperty("stateUpdated", aNotification.getStateUpdatedTime());
        result.add("properties", serializeProperties(aNotification.getProperties()));

        // A null deletion time means the key is omitted, not written as a JSON null.
        Long deletedOn = aNotification.getDeletedOn();
        if (deletedOn != null) {
            result.addProperty("deletedOn", deletedOn);
        }

        return result;
    }

    /** Returns a {@link JsonObject} which represents the given notifications state. */
    private static JsonObject serializeState(int aState) {
        JsonObject result = new JsonObject();
        // The state is used directly as the table row, so it must be a valid index. Entries 0 to 3
        // map to the job-state, area, result and class codes.
        int[] sapStates = SapStates.SPOOLER_TO_SAP_STATES[aState];
        result.addProperty("jobStateCode", sapStates[0]);
        result.addProperty("areaCode", sapStates[1]);
        result.addProperty("resultCode", sapStates[2]);
        result.addProperty("classCode", sapStates[3]);
        return result;
    }

    /** Escapes the given string-value. */
    private static String sapEscape(String aSource) {
        // Example: Job waiting becomes Job\ waiting, with each space preceded by a backslash.
        return aSource.replace(" ", "\\ ");
    }

    /**
     * Returns the message to display. If set, the notifications comment is used
     * if it is not empty, otherwise the internal state message is returned.
     */
    private static String getSapMessage(String aComment, int jobState) {
        // A null or empty comment yields the state name for jobState. A comment such as Printed on
        // P1 is returned unchanged and later escaped to Printed\ on\ P1.
        return aComment == null || aComment.isEmpty() ? SpoolJob.getStateName(Integer.valueOf(jobState)) : aComment;
    }

    /** Returns the {@link JsonObject}, which represents the jobs properties. */
    private static JsonObject serializeProperties(Properties aProperties) {
        JsonObject props = new JsonObject();
        addProperty(props, aProperties, "SAPSPOOLID");
        addProperty(props, aProperties, "RMG");
        return props;
    }

    /** Adds the JobProperty denoted by the given key to the given JsonObject. */
    private static void addProperty(final JsonObject aObject, final Properties aProperties, final String aPropertyKey) {
        // Properties.get is used rather than getProperty, so non-String values such as numbers are
        // seen. An Integer 7 becomes the JSON number 7, a String 7 becomes the JSON string 7, and
        // a missing key adds nothing.
        Object property = aProperties.get(aPropertyKey);
        String stringValue = String.valueOf(property);
        if (property != null) {
            if (property instanceof Number) {
                aObject.addProperty(aPropertyKey, Long.parseLong(stringValue));
            } else {
                aObject.addProperty(aPropertyKey, stringValue);
            }
        }
    }
}
