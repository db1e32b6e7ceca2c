/*
 * Gson serializer that turns a SpoolJob into the JSON object a REST client receives. The object
 * holds the locator (serialized by the context's registered serializer), a display name, a
 * SAP-style message, the incoming size, the state both as a four-code SAP object and as the raw
 * number, the state-update time and a small properties object. Private helpers each build one
 * part. The message falls back to the state name when the job has no SAP comment.
 */
package de.welreren.spooler.bcxom.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.spooler.SpoolJob;
import com.lh.xom.SapStates;

import de.welreren.spooler.remote.json.AbstractTypeJsonAdapter;

import java.lang.reflect.Type;

/**
 * GSON adapter for {@link SpoolJob}.
 *
 */
public class InfoJobAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<SpoolJob> {

    /** {@inheritDoc} */
    @Override
    public JsonElement serialize(final SpoolJob aJob, final Type aType, final JsonSerializationContext aContext) {
        JsonObject result = new JsonObject();

        result.add("jobLocator", aContext.serialize(aJob.getJobLocator()));
        result.addProperty("name", getJobName(aJob));
        result.addProperty("message", sapEscape(getSapMessage(aJob)));
        result.addProperty("filesize", aJob.getIncomingSize());

        int jobState = aJob.getState();
        result.add("state", serializeState(jobState));
        result.addProperty("jobState", jobState);

        result.addProperty("stateUpdated", aJob.getStateUpdatedTime());

        result.add("properties", serializeJobProperties(aJob));

        return result;
    }

    /** Returns the message as displayed in SAP-environments. */
    private String getSapMessage(SpoolJob aJob) {
        String comment = aJob.getSAPComment();
        // An empty comment counts as missing, so the job's state name is shown instead.
        return comment == null || comment.isEmpty() ? SpoolJob.getStateName(aJob.getState()) : comment;
    }

    /** Returns the job-name, which includes the info-job-id, if a name is present. */
    private String getJobName(SpoolJob aJob) {
        String name = aJob.getInterfaceJobID().getName();
        if (name == null) {
            name = "<>";
        } else {
            // A job named Report with info-job ID 42 becomes Report\ (42), because the Java
            // literal puts a backslash before the space. A null name gives <> instead.
            name = name + "\\ (" + aJob.getInfoJobID() + ")";
        }
        return name;
    }

    /** Escapes the given string-value. */
    private String sapEscape(String aSource) {
        // Every space gets a preceding backslash, so Printing done becomes Printing\ done. Other
        // characters are left as they are.
        return aSource.replace(" ", "\\ ");
    }

    /** Returns the {@link JsonObject} which holds the serialized state. */
    private JsonObject serializeState(int aState) {
        JsonObject result = new JsonObject();
        // The raw spooler state is used directly as the row index, so it must lie within the
        // table. The row's first four entries become the job-state, area, result and class codes.
        int[] sapStates = SapStates.SPOOLER_TO_SAP_STATES[aState];
        result.addProperty("jobStateCode", sapStates[0]);
        result.addProperty("areaCode", sapStates[1]);
        result.addProperty("resultCode", sapStates[2]);
        result.addProperty("classCode", sapStates[3]);
        return result;
    }

    /** Returns the {@link JsonObject}, which represents the jobs properties. */
    private JsonObject serializeJobProperties(SpoolJob aJob) {
        JsonObject props = new JsonObject();
        // Only these two job variables are exported. A key the job does not hold is left out
        // rather than written as null.
        addProperty(props, aJob, "SAPSPOOLID");
        addProperty(props, aJob, "RMG");
        return props;
    }

    /** Adds the JobProperty denoted by the given key to the given JsonObject. */
    private void addProperty(final JsonObject aObject, final SpoolJob aJob, final String aPropertyKey) {
        Object property = aJob.getVar(aPropertyKey);
        // The text is only used once the null check passes. Numbers go out as JSON numbers from
        // their decimal text, so an Integer 17 becomes 17. Any other object goes out as its string
        // text.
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
