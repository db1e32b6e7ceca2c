/*
 * Converts ConfigInputsData to and from a JSON object that groups the settings into five nested
 * objects: OMS, LPD, BCXOM, directoryScan and keepOrder. serialize copies each getter's value into
 * its group. deserialize reads the same keys back through the case-insensitive, required-value
 * helpers of AbstractTypeJsonAdapter and passes them by position to the ConfigInputsData
 * constructor. Key names must stay identical in both methods for a round trip to work.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.remote.processor.config.ConfigInputsData;

import java.lang.reflect.Type;
import java.util.List;

public class ConfigInputsDataAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<ConfigInputsData>, JsonDeserializer<ConfigInputsData> {

    @Override
    public JsonElement serialize(ConfigInputsData aConfigInputs, Type aType, JsonSerializationContext aContext) {
        JsonObject json = new JsonObject();

        JsonObject oms = new JsonObject();
        oms.addProperty("isActive", aConfigInputs.isOmsActive());
        oms.addProperty("port", aConfigInputs.getOmsPort());
        json.add("OMS", oms);

        JsonObject lpd = new JsonObject();
        lpd.addProperty("isActive", aConfigInputs.isLpdActive());
        lpd.addProperty("port", aConfigInputs.getLpdPort());
        lpd.addProperty("timeout", aConfigInputs.getLpdTimeout());
        json.add("LPD", lpd);

        JsonObject bcxom = new JsonObject();
        bcxom.addProperty("isAcceptingNewJobs", aConfigInputs.isBCXOMAcceptingNewJobs());
        json.add("BCXOM", bcxom);

        JsonObject directoryScan = new JsonObject();
        directoryScan.addProperty("isActive", aConfigInputs.isDirectoryScanActive());
        directoryScan.addProperty("interval", aConfigInputs.getDirectoryScanInterval());
        // The directory list goes through the Gson context as a raw List, so its elements are
        // serialized by their runtime types.
        directoryScan.add("directories", aContext.serialize(aConfigInputs.getDirectoryScanDirectories(), List.class));
        json.add("directoryScan", directoryScan);

        JsonObject keepOrder = new JsonObject();
        keepOrder.addProperty("isActive", aConfigInputs.isKeepOrderActive());
        keepOrder.addProperty("sortVariables", aConfigInputs.getKeepOrderSortVariables());
        keepOrder.addProperty("forAllValues", aConfigInputs.isKeepOrderForAllValues());
        keepOrder.addProperty("specificValues", aConfigInputs.getKeepOrderSpecificValues());
        json.add("keepOrder", keepOrder);

        return json;
    }

    /**
     * Every group and every key is required. A missing one, or one whose value cannot be read as
     * the expected type (including JSON null), raises JsonParseException. Key case is ignored, so
     * "oms" or "Port" are accepted as well.
     */
    @Override
    public ConfigInputsData deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) {
        JsonObject json = aJson.getAsJsonObject();

        JsonObject oms = getJsonObject(json, "OMS");
        JsonObject lpd = getJsonObject(json, "LPD");
        JsonObject bcxom = getJsonObject(json, "BCXOM");
        JsonObject directoryScan = getJsonObject(json, "directoryScan");
        JsonObject keepOrder = getJsonObject(json, "keepOrder");

        // Arguments are positional, so their order must match the ConfigInputsData constructor.
        // The raw-List deserialization returns Gson's default element types, for example JSON
        // strings as String.
        return new ConfigInputsData(getBoolean(oms, "isActive"), getInt(oms, "port"),
                getBoolean(lpd, "isActive"), getInt(lpd, "port"), getInt(lpd, "timeout"),
                getBoolean(bcxom, "isAcceptingNewJobs"),
                getBoolean(directoryScan, "isActive"), getInt(directoryScan, "interval"),
                aContext.deserialize(getJsonArray(directoryScan, "directories"), List.class),
                getBoolean(keepOrder, "isActive"), getString(keepOrder, "sortVariables"),
                getBoolean(keepOrder, "forAllValues"), getString(keepOrder, "specificValues"));
    }
}
