/*
 * Maps ClientFilter to and from the JSON layout in the class comment. serialize writes the id and
 * name, the state and user filter flags, and the operation list through the Gson context. It also
 * writes all three time filter variants, whatever the active type is. deserialize builds an empty
 * ClientFilter and fills it through setter references using the checked helpers of
 * AbstractTypeJsonAdapter. A missing or mistyped required field, or a setter failure, surfaces as
 * JsonParseException.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.recognition.OperationList;
import com.lh.spooler.ClientFilter;
import com.lh.util.XmlDocument;

import java.lang.reflect.Type;

import org.w3c.dom.Element;

/**
 * Handles the serialization and deserialization of the xml-like {@link ClientFilter} object.
 *
 * <p>Serialized data format:</p>
 * <pre>
 * {
 *   "id": "&lt;internal ID>",
 *   "name": "&lt;filter name>",
 *   "userFilter": &lt;serialized operation list>,
 *   "stateFilterValue": &lt;state filter value>,
 *   "isUserFilterActive": true|false,
 *   "isStateFilterActive": true|false,
 *   "timeFilter": {
 *     "active": "&lt;time filter type>",
 *     "&lt;RELATIVE_SLIDING type>": {
 *       "durationMs": 999
 *     },
 *     "&lt;RELATIVE_TUMBLING type>": {
 *       "startDaysAgo": 1,
 *       "durationDays": 10,
 *       "excludeWeekends": true|false,
 *       "useHolidays": true|false
 *     },
 *     "&lt;ABSOLUTE type>": {
 *       "startTime": 1521971949209,
 *       "endTime": 1621971949209
 *     }
 *   }
 * }
 * </pre>
 */
public class ClientFilterAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<ClientFilter>, JsonDeserializer<ClientFilter> {

    /**
     * Key names shared by serialization and deserialization of the time filters, so both sides
     * stay in step.
     */
    public static final String START_DAYS_AGO = "startDaysAgo";
    public static final String DURATION_DAYS = "durationDays";
    public static final String EXCLUDE_WEEKENDS = "excludeWeekends";
    public static final String USE_HOLIDAYS = "useHolidays";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    @Override
    public JsonElement serialize(ClientFilter aFilter, Type aType, JsonSerializationContext aContext) {
        JsonObject json = new JsonObject();

        // The id is written in its string form. deserialize treats it as optional and passes it to
        // setID as a String.
        json.addProperty("id", aFilter.getID().toString());
        json.addProperty("name", aFilter.getName());

        json.addProperty("isStateFilterActive", aFilter.isStateFilterActiv());
        json.addProperty("isUserFilterActive", aFilter.isUserFilterActiv());
        json.addProperty("stateFilterValue", aFilter.getStateFilterValue());
        json.add("userFilter", aContext.serialize(aFilter.getOperationList()));

        json.add("timeFilter", serializeTimeFilters(aFilter));

        return json;
    }

    /**
     * Each time filter variant is stored under its TimeFilterType constant's toString value. The
     * "active" key is left out when no type is set, which deserialize accepts because it reads
     * "active" as optional.
     */
    private static JsonElement serializeTimeFilters(ClientFilter aFilter) {
        JsonObject filter = new JsonObject();

        // set active type of the three
        String activeFilterType = aFilter.getTimeFilterType();
        if (activeFilterType != null) {
            filter.addProperty("active", activeFilterType);
        }

        filter.add(ClientFilter.TimeFilterType.RELATIVE_SLIDING.toString(), serializeRelativeSlidingFilter(aFilter.getRelativeSlidingTimeFilter()));
        filter.add(ClientFilter.TimeFilterType.RELATIVE_TUMBLING.toString(), serializeRelativeTumblingFilter(aFilter.getRelativeTumblingTimeFilter()));
        filter.add(ClientFilter.TimeFilterType.ABSOLUTE.toString(), serializeAbsoluteFilter(aFilter.getAbsoluteTimeFilter()));

        return filter;
    }

    private static JsonElement serializeRelativeSlidingFilter(ClientFilter.RelativeSlidingTimeFilter aFilter) {
        JsonObject filter = new JsonObject();
        filter.addProperty("durationMs", aFilter.durationMs);
        return filter;
    }

    private static JsonElement serializeRelativeTumblingFilter(ClientFilter.RelativeTumblingTimeFilter aFilter) {
        JsonObject filter = new JsonObject();
        filter.addProperty(START_DAYS_AGO, aFilter.startDaysAgo);
        filter.addProperty(DURATION_DAYS, aFilter.durationDays);
        filter.addProperty(EXCLUDE_WEEKENDS, aFilter.excludeWeekends);
        filter.addProperty(USE_HOLIDAYS, aFilter.useHolidays);
        return filter;
    }

    private static JsonElement serializeAbsoluteFilter(ClientFilter.AbsoluteTimeFilter aFilter) {
        JsonObject filter = new JsonObject();
        filter.addProperty(START_TIME, aFilter.startTime);
        filter.addProperty(END_TIME, aFilter.endTime);
        return filter;
    }

    /**
     * Time filters are applied before the user filter. Each step is a separate setter call, so a
     * failure in a later step throws after earlier fields are already set, and the filter is then
     * never returned.
     */
    @Override
    public ClientFilter deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) {
        JsonObject json = aJson.getAsJsonObject();
        ClientFilter filter = new ClientFilter();

        setStringOptional(json, "id", filter::setID);

        setString(json, "name", filter::setName);

        setBoolean(json, "isStateFilterActive", filter::setStateFilterActiv);
        setBoolean(json, "isUserFilterActive", filter::setUserFilterActiv);
        setInt(json, "stateFilterValue", filter::setStateFilterValue);

        // timeFilter is fetched with JsonObject.get, which matches the key exactly rather than
        // ignoring case as the helpers do.
        deserializeTimeFilters((JsonObject) json.get("timeFilter"), filter);

        set(json, "userFilter", filter::setUserFilterNode, aElement -> {
            // The JSON operation list is deserialized into an OperationList and turned into an XML
            // node of a fresh XmlDocument. That node is wrapped in a new "filter" element, which
            // is what setUserFilterNode receives.
            XmlDocument document = new XmlDocument();
            Element filterElement = document.createElement("filter");
            filterElement.appendChild(aContext.<OperationList>deserialize(aElement, OperationList.class).getXMLNode(document));
            return filterElement;
        });

        return filter;
    }

    /**
     * All three variant objects are required, while "active" is optional. Inside each extractor,
     * the JsonObject cast and the inner getLong, getInt or getBoolean can fail. The enclosing set
     * reports any such failure as a parse failure of the whole variant object under its type key.
     */
    private void deserializeTimeFilters(JsonObject aJson, ClientFilter aFilter) {
        setStringOptional(aJson, "active", aFilter::setTimeFilterType);

        set(aJson, ClientFilter.TimeFilterType.RELATIVE_SLIDING.toString(), aFilter::setRelativeSlidingTimeFilter, aElement
                -> new ClientFilter.RelativeSlidingTimeFilter(getLong((JsonObject) aElement, "durationMs")));

        set(aJson, ClientFilter.TimeFilterType.RELATIVE_TUMBLING.toString(), aFilter::setRelativeTumblingTimeFilter, aElement -> {
            JsonObject obj = (JsonObject) aElement;

            // Example:
            // {"startDaysAgo":1,"durationDays":10,"excludeWeekends":true,"useHolidays":false}
            // yields a RelativeTumblingTimeFilter built with 1, 10, true and false, in that
            // constructor order.
            return new ClientFilter.RelativeTumblingTimeFilter(getInt(obj, START_DAYS_AGO),
                    getInt(obj, DURATION_DAYS),
                    getBoolean(obj, EXCLUDE_WEEKENDS),
                    getBoolean(obj, USE_HOLIDAYS));
        });

        set(aJson, ClientFilter.TimeFilterType.ABSOLUTE.toString(), aFilter::setAbsoluteTimeFilter, aElement -> {
            JsonObject obj = (JsonObject) aElement;

            return new ClientFilter.AbsoluteTimeFilter(getLong(obj, START_TIME), getLong(obj, END_TIME));
        });
    }
}
