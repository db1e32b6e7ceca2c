/*
 * Turns an incoming JSON remote message into a RemoteMessage map. The whole object is first read
 * as a generic map, then the message's "type" string decides which keys are read again from the
 * original JSON as typed objects and swapped into that map. Single objects go through
 * replaceInMessage, arrays through replaceWithParsedArray or the inline loops for export requests,
 * and event causes through a separate EventCauseAdapter. Message types with no case here keep only
 * the generic map values.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lh.spooler.ClientFilter;
import com.lh.spooler.JobLocator;
import com.lh.spooler.PFEvent;
import com.lh.spooler.Program;
import com.lh.spooler.Task;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;
import de.welreren.spooler.remote.processor.config.ConfigInputsData;
import de.welreren.spooler.service.jobscheduler.JobSchedule;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Adapt polymorphic types of the {@link RemoteMessage}
 */
public class RemoteMessageAdapter extends AbstractTypeJsonAdapter implements JsonDeserializer<RemoteMessage> {

  @Override
  public RemoteMessage deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) throws JsonParseException {
    RemoteMessage message = new RemoteMessage();
    // A generic Map read yields plain nested maps and lists, so typed fields such as "printer" or
    // "jobLocators" hold raw structures until a case below replaces them.
    message.putAll(aContext.deserialize(aJson, Map.class));
    // A missing "type" falls back to "unknown", which matches no case, so such a message is
    // returned as the plain map.
    String messageType = message.getString("type", "unknown");

    switch (messageType) {
      case "updatePrinter":
      case "createPrinter":
        replaceEventCause(aJson.getAsJsonObject(), message, aContext);
        replaceInMessage(aJson.getAsJsonObject(), "printer", message, PrinterDescriptor.class, aContext);
        break;
      case "deleteAllPrinters":
      case "deletePrinter":
      case "redirectPrinter":
      case "togglePrinterPause":
      case "togglePrinterRedirection":
        replaceEventCause(aJson.getAsJsonObject(), message, aContext);
        break;
      case "getJobPrintData":
      case "movePrinterQueueJob":
        replaceInMessage(aJson.getAsJsonObject(), "jobLocator", message, JobLocator.class, aContext);
        break;
      case "getJobsExportURL":
        JsonObject jsonObj = aJson.getAsJsonObject();
        // "range" is checked first, so when both keys are present only "range" is converted and
        // "jobLocators" stays a raw list; with neither key the message is left unchanged.
        if (jsonObj.has("range")) {
          List<JobLocator> jobsList = new ArrayList<>();
          for (JsonElement jsonLocator : getJsonArray(jsonObj, "range")) {
            jobsList.add(aContext.deserialize(jsonLocator, JobLocator.class));
          }
          message.replaceByKey("range", jobsList);
        } else if (jsonObj.has("jobLocators")) {
          List<JobLocator> locators = new ArrayList<>();
          for (JsonElement jsonLocator : getJsonArray(aJson.getAsJsonObject(), "jobLocators")) {
            locators.add(aContext.deserialize(jsonLocator, JobLocator.class));
          }
          message.replaceByKey("jobLocators", locators);
        }
        break;
      case "deleteJobs":
      case "abortJobs":
      case "reprintJobs":
      case "redirectJobs":
      case "getJobsPreviewURLs":
      case "getJobsProperties":
      case "setJobsMarker":
        // Every job bulk operation sends its targets as a "jobLocators" array, and each element
        // becomes a JobLocator.
        replaceWithParsedArray(aJson.getAsJsonObject(), "jobLocators", message, JobLocator.class, aContext);
        break;
      case "setJobsTableDescriptor":
        replaceWithParsedArray(aJson.getAsJsonObject(), "columns", message, JobsTableColumnDescriptor.class, aContext);
        break;
      case "updateJobFilter":
      case "createJobFilter":
        replaceInMessage(aJson.getAsJsonObject(), "filter", message, ClientFilter.class, aContext);
        break;
      case "updateEvent":
      case "createEvent":
        replaceInMessage(aJson.getAsJsonObject(), "event", message, PFEvent.class, aContext);
        break;
      case "updateProgram":
      case "createProgram":
        replaceInMessage(aJson.getAsJsonObject(), "program", message, Program.class, aContext);
        break;
      case "updateTask":
      case "createTask":
        replaceInMessage(aJson.getAsJsonObject(), "task", message, Task.class, aContext);
        break;
      case "updateInputs":
        replaceInMessage(aJson.getAsJsonObject(), "inputs", message, ConfigInputsData.class, aContext);
        break;
      case "setJobSchedules":
        replaceWithParsedArray(aJson.getAsJsonObject(), "jobSchedules", message, JobSchedule.class, aContext);
        break;
    }
    return message;
  }

  /**
   * Elements are deserialized one by one through the context, in array order, and the collected
   * list replaces the raw list stored under the same key.
   */
  private <T> void replaceWithParsedArray(@Nonnull JsonObject aJson, @Nonnull String aKey, @Nonnull RemoteMessage aMessage, @Nonnull Class<T> aElementClass, @Nonnull JsonDeserializationContext aContext) {
    aMessage.replaceByKey(aKey, StreamSupport.stream(aJson.getAsJsonArray(aKey).spliterator(), false).map(p -> aContext.deserialize(p, aElementClass)).collect(Collectors.toList()));
  }

  /**
   * Hands the base-class set helper a converter that deserializes the JSON value to the given
   * class, and a consumer that writes the result over the raw map value under the same key.
   */
  private <T> void replaceInMessage(JsonObject aJson, String aKey, RemoteMessage aMessage, Class<T> aClass, JsonDeserializationContext aContext) {
    set(aJson, aKey, p -> aMessage.replaceByKey(aKey, p), j -> aContext.deserialize(j, aClass));
  }

  /**
   * The cause is built with a fresh EventCauseAdapter rather than through the context, using the
   * optional variant of the base helper.
   */
  private void replaceEventCause(JsonObject aJson, RemoteMessage aMessage, JsonDeserializationContext aContext) {
    String key = "eventCause";
    setOptional(aJson, key, p -> aMessage.replaceByKey(key, p), j -> new EventCauseAdapter().deserialize(j, EventCause.class, aContext));
  }

}
