/*
 * Decodes incoming remote command messages in two passes. The whole JSON object is first copied
 * into the RemoteMessage as a generic Map. The message's type string then selects which entries
 * are decoded again into their domain classes and swapped in with replaceByKey. Printer, job,
 * filter, event, program, task, input and schedule commands each have their own keys, and a type
 * not listed here keeps only the generic map values. The class implements deserialization only.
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

@SuppressWarnings("unchecked")
public class RemoteMessageAdapter extends AbstractTypeJsonAdapter 
    implements JsonDeserializer<RemoteMessage> {
  @Override
  public RemoteMessage deserialize(final JsonElement aJson, final Type aType, final JsonDeserializationContext aContext) throws JsonParseException {
    final RemoteMessage message = new RemoteMessage();
    // The generic pass turns nested objects into plain maps and lists. For that reason the typed
    // values below are decoded again from the original aJson tree rather than from the map.
    message.putAll(aContext.deserialize(aJson, Map.class));
    // The fallback "unknown" matches no case, so a message without a type goes to the default
    // branch and keeps its generic values.
    final String messageType = message.getString("type", "unknown");
    switch (messageType) {
    case "updatePrinter":
    // Printer create and update messages replace two keys: the optional event cause first, then
    // the printer descriptor, each independently of the other.
    case "createPrinter":     replaceEventCause(aJson.getAsJsonObject(), message, aContext);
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
    // range takes precedence. When both keys are present only range is converted and jobLocators
    // keeps its generic map form; when neither key is present nothing is replaced.
    case "getJobsExportURL":  final JsonObject jsonObj = aJson.getAsJsonObject();
                              if (jsonObj.has("range")) {
                                final List<JobLocator> jobsList = new ArrayList<>();
                                for (JsonElement jsonLocator : getJsonArray(jsonObj, "range")) {
                                  jobsList.add(aContext.deserialize(jsonLocator, JobLocator.class));
                                }
                                message.replaceByKey("range", jobsList);
                              } else if (jsonObj.has("jobLocators")) {
                                final List<JobLocator> locators = new ArrayList<>();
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
    // Each element of jobLocators is decoded separately as a JobLocator, so the stored list holds
    // JobLocator objects instead of generic maps.
    case "setJobsMarker":     final List<JobLocator> locators = new ArrayList<>();
                              for (JsonElement jsonLocator : getJsonArray(aJson.getAsJsonObject(), "jobLocators")) { 
                                locators.add(aContext.deserialize(jsonLocator, JobLocator.class));
                              }
                              message.replaceByKey("jobLocators", locators);
                              break;
    case "setJobsTableDescriptor":
                              // The columns become JobsTableColumnDescriptor objects and keep the
                              // order of the JSON array.
                              final List<JobsTableColumnDescriptor> columnDescriptors = new ArrayList<>();
                              for (JsonElement jsonLocator : getJsonArray(aJson.getAsJsonObject(), "columns")) {
                                columnDescriptors.add(aContext.deserialize(jsonLocator, JobsTableColumnDescriptor.class));
                              }
                              message.replaceByKey("columns", columnDescriptors);
                              break;
    case "updateJobFilter":
    case "createJobFilter":   replaceInMessage(aJson.getAsJsonObject(), "filter", message, ClientFilter.class, aContext);
                              break;
    case "updateEvent":       
    case "createEvent":       replaceInMessage(aJson.getAsJsonObject(), "event", message, PFEvent.class, aContext);
                              break;
    case "updateProgram":     
    case "createProgram":     replaceInMessage(aJson.getAsJsonObject(), "program", message, Program.class, aContext);
                              break;
    case "updateTask":        
    case "createTask":        replaceInMessage(aJson.getAsJsonObject(), "task", message, Task.class, aContext);
                              break;
    case "updateInputs":      replaceInMessage(aJson.getAsJsonObject(), "inputs", message, ConfigInputsData.class, aContext);
                              break;
    // Each schedule is decoded separately, the same way as the job locator lists, and the typed
    // list replaces the generic one under jobSchedules.
    case "setJobSchedules":   final List<JobSchedule> schedules = new ArrayList<>();
                              for (JsonElement jsonSchedule : getJsonArray(aJson.getAsJsonObject(), "jobSchedules")) {
                                schedules.add(aContext.deserialize(jsonSchedule, JobSchedule.class));
                              }
                              message.replaceByKey("jobSchedules", schedules);
                              break;
    default:
                              break;
    }
    // The returned message holds every top-level key of the input, with only the keys handled
    // above replaced by typed values.
    return message;
  }
  
  /**
   * Shared shape of the single-object cases: the raw value under aKey is decoded as aClass through
   * the context and written back under the same key, overwriting the generic map value.
   */
  private <T> void replaceInMessage(final JsonObject aJson, final String aKey, final RemoteMessage aMessage, 
      final Class<T> aClass, final JsonDeserializationContext aContext) {
    set(aJson, aKey, (p) -> aMessage.replaceByKey(aKey, p), (j) -> aContext.deserialize(j, aClass));
  }
 
  /**
   * The event cause is decoded by an EventCauseAdapter created on each call, not by the context,
   * with EventCause.class as the target type. It goes through setOptional, whereas
   * replaceInMessage uses set.
   */
  private void replaceEventCause(final JsonObject aJson, final RemoteMessage aMessage, final JsonDeserializationContext aContext) {
    final String key = "eventCause";
    setOptional(aJson, key, (p) -> aMessage.replaceByKey(key, p), (j) -> new EventCauseAdapter().deserialize(j, EventCause.class, aContext));
  }
}
