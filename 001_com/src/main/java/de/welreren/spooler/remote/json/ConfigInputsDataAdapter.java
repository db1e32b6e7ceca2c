/*
 * Maps ConfigInputsData to a JSON object with six nested sections, one for each input channel plus
 * the directory scan and keepOrder settings, and maps such an object back. serialize reads each
 * getter into its section. deserialize looks up all six sections first and then passes their
 * fields by position into the single ConfigInputsData constructor. The key names written by
 * serialize must match the ones read in deserialize. The argument order must match the
 * constructor's parameter order, because neighbouring parameters often share a type and a swap
 * would still compile.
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

@SuppressWarnings("unchecked")
public class ConfigInputsDataAdapter extends AbstractTypeJsonAdapter
    implements JsonSerializer<ConfigInputsData>, JsonDeserializer<ConfigInputsData> {
  @Override
  public JsonElement serialize(final ConfigInputsData aConfigInputs, final Type aType, final JsonSerializationContext aContext) {
    final JsonObject json = new JsonObject();
    // --- Omsserver interface ------------------------------------------
    final JsonObject oms = new JsonObject();
    oms.addProperty("isActive", aConfigInputs.isOmsActive());
    oms.addProperty("port", aConfigInputs.getOmsPort());
    json.add("OMS", oms);
    // --- LPD interface ------------------------------------------------
    final JsonObject lpd = new JsonObject();
    lpd.addProperty("isActive", aConfigInputs.isLpdActive());
    lpd.addProperty("port", aConfigInputs.getLpdPort());
    lpd.addProperty("timeout", aConfigInputs.getLpdTimeout());
    json.add("LPD", lpd);
    // --- SAP interface ------------------------------------------------
    final JsonObject sap = new JsonObject();
    sap.addProperty("isActive", aConfigInputs.isSapActive());
    sap.addProperty("client", aConfigInputs.getSapClient());
    sap.addProperty("userName", aConfigInputs.getSapUserName());
    sap.addProperty("password", aConfigInputs.getSapPassword());
    sap.addProperty("host", aConfigInputs.getSapHost());
    sap.addProperty("systemNo", aConfigInputs.getSapSystemNo());
    sap.addProperty("realOMS", aConfigInputs.getSapRealOms());
    json.add("SAP", sap);
    // --- BCXOM --------------------------------------------------------
    final JsonObject bcxom = new JsonObject();
    bcxom.addProperty("isAcceptingNewJobs", aConfigInputs.isBCXOMAcceptingNewJobs());
    json.add("BCXOM", bcxom);
    // --- directory scan job -------------------------------------------
    final JsonObject directoryScan = new JsonObject();
    directoryScan.addProperty("isActive", aConfigInputs.isDirectoryScanActive());
    directoryScan.addProperty("interval", aConfigInputs.getDirectoryScanInterval());
    // The directory list is serialized with the raw List type, so each element is written
    // according to its runtime class rather than a declared element type.
    directoryScan.add("directories", aContext.serialize(aConfigInputs.getDirectoryScanDirectories(), List.class));
    json.add("directoryScan", directoryScan);
    // --- keepOrder section --------------------------------------------
    final JsonObject keepOrder = new JsonObject();
    keepOrder.addProperty("isActive", aConfigInputs.isKeepOrderActive());
    keepOrder.addProperty("sortVariables", aConfigInputs.getKeepOrderSortVariables());
    keepOrder.addProperty("forAllValues", aConfigInputs.isKeepOrderForAllValues());
    keepOrder.addProperty("specificValues", aConfigInputs.getKeepOrderSpecificValues());
    json.add("keepOrder", keepOrder);
    return json;
  }

  @Override
  public ConfigInputsData deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) {
    final JsonObject json = aJson.getAsJsonObject();
    // Every section is fetched before the constructor call, and each field below is read without a
    // fallback value, so the input is expected to carry every section and key that serialize
    // writes.
    final JsonObject oms = getJsonObject(json, "OMS");
    final JsonObject lpd = getJsonObject(json, "LPD");
    final JsonObject sap = getJsonObject(json, "SAP");
    final JsonObject bcxom = getJsonObject(json, "BCXOM");
    final JsonObject directoryScan = getJsonObject(json, "directoryScan");
    final JsonObject keepOrder = getJsonObject(json, "keepOrder");
    // The arguments follow the sections in the order serialize writes them, taking 2, 3, 7, 1, 3
    // and 4 values, 20 in total. The directories come back through the raw List type, so JSON
    // strings in that array become plain String elements.
    return new ConfigInputsData(
        getBoolean(oms, "isActive"), getInt(oms, "port"),
        getBoolean(lpd, "isActive"), getInt(lpd, "port"), getInt(lpd, "timeout"),
        getBoolean(sap, "isActive"), getString(sap, "client"), getString(sap, "userName"),
        getString(sap, "password"), getString(sap, "host"), getString(sap, "systemNo"),
        getString(sap, "realOMS"),
        getBoolean(bcxom, "isAcceptingNewJobs"),
        getBoolean(directoryScan, "isActive"), getInt(directoryScan, "interval"),
        aContext.deserialize(getJsonArray(directoryScan, "directories"), List.class),
        getBoolean(keepOrder, "isActive"), getString(keepOrder, "sortVariables"), 
        getBoolean(keepOrder, "forAllValues"), getString(keepOrder, "specificValues"));
  }
}
