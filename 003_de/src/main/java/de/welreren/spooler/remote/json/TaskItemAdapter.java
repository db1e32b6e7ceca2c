/*
 * Converts a TaskItem to and from JSON: name, comment, variables, accounting settings, where
 * output is sent (printer or program), printer settings, per-file-set follow-up tasks, and pre-
 * and post-processing programs. Programs are written only by name. On reading, each name is
 * resolved against the spooler's task handler, so the programs must already exist there. The
 * integer send-to code is translated to and from the words "printer" and "program" by the two
 * helpers at the end.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.spooler.Program;
import com.lh.spooler.Spooler;
import com.lh.spooler.TaskItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TaskItemAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<TaskItem>, JsonDeserializer<TaskItem> {

  @Override
  public JsonElement serialize(TaskItem aTaskItem, Type aType, JsonSerializationContext aContext) {
    JsonObject json = new JsonObject();
    json.addProperty("name", aTaskItem.getTaskItemName());
    json.addProperty("comment", aTaskItem.getComment());

    JsonObject variables = new JsonObject();
    for (Map.Entry<String, String> entry : aTaskItem.getVariables().entrySet()) {
      variables.addProperty(entry.getKey(), entry.getValue());
    }
    json.add("variables", variables);

    JsonObject accounting = new JsonObject();
    accounting.addProperty("isActive", aTaskItem.isAccountActiv());
    accounting.addProperty("file", aTaskItem.getFile());
    accounting.addProperty("header", aTaskItem.getHeader());
    accounting.addProperty("values", aTaskItem.getRow());
    json.add("accounting", accounting);

    // An item whose send-to code is neither 1 nor 0 cannot be serialized; the helper throws.
    json.addProperty("sendTo", serializeTaskItemProcessingType(aTaskItem.getGive_On_Typ()));

    // The program object is written only when a program is set, and it carries only the name,
    // which deserialize resolves back to the existing Program.
    Program program = aTaskItem.getProgram();
    if (program != null) {
      JsonObject programJson = new JsonObject();
      programJson.addProperty("name", program.getProgramName());
      json.add("program", programJson);
    }

    JsonObject printer = new JsonObject();
    printer.addProperty("name", aTaskItem.getStandartPrinterName());
    printer.addProperty("dynamicPrinterName", aTaskItem.getDynamicPrinterName());
    printer.addProperty("isDynamic", aTaskItem.isDynamicPrinter_on());
    json.add("printer", printer);

    // serialize processing
    json.add("processing", serializeNextProcessingTasks(aTaskItem.getNextProcessingTasks(), aContext));
    // Each pre- or post-processing program is written only when present, as a bare name string.
    program = aTaskItem.getPreProcessingProgram();
    if (program != null) {
      json.addProperty("preProcessing", program.getProgramName());
    }
    program = aTaskItem.getPostProcessingProgramOk();
    if (program != null) {
      json.addProperty("postProcessingSuccess", program.getProgramName());
    }
    program = aTaskItem.getPostProcessingProgramFailed();
    if (program != null) {
      json.addProperty("postProcessingFailure", program.getProgramName());
    }

    json.addProperty("importAndUseSAPPrinter", aTaskItem.isSapImport());

    return json;
  }

  @Override
  public TaskItem deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) {
    JsonObject json = aJson.getAsJsonObject();
    TaskItem taskItem = new TaskItem(getString(json, "name"));
    setStringOptional(json, "comment", taskItem::setComment);

    // Variables are optional; when the key is absent the item keeps whatever variables its
    // constructor set.
    JsonObject variablesJson = getOptional(json, "variables", JsonElement::getAsJsonObject);
    if (variablesJson != null) {
      Map<String, String> variables = new HashMap<>();
      variablesJson.entrySet().forEach(e -> {
        final String s = variables.put(e.getKey(), getString(variablesJson, e.getKey()));
      });
      taskItem.setVariables(variables);
    }

    // Accounting is read as a nested object, and its four fields go to the item's accounting
    // setters.
    JsonObject accountingJson = getJsonObject(json, "accounting");
    setBoolean(accountingJson, "isActive", taskItem::setAccountActiv);
    setString(accountingJson, "file", taskItem::setFile);
    setString(accountingJson, "header", taskItem::setHeader);
    setString(accountingJson, "values", taskItem::setRow);

    // sendTo = printer | program
    setString(json, "sendTo", t -> taskItem.setGive_On_Typ(parseTaskItemProcessingType(t)));
    // "sendTo" must be applied before this line because it picks which block is mandatory: with
    // code 0 (program) the "program" object is read as required, otherwise it is optional.
    JsonObject programJson = taskItem.getGive_On_Typ() == 0 ? getJsonObject(json, "program") : getOptional(json, "program", JsonElement::getAsJsonObject);
    if (programJson != null) {
      // Resolving the name throws IllegalArgumentException when the task handler has no program
      // with that name.
      setString(programJson, "name", p -> setProgramByName(p, taskItem::setProgram));
    }
    // With code 1 (printer) the "printer" object is read as required; otherwise it is optional.
    JsonObject printerJson = taskItem.getGive_On_Typ() == 1 ? getJsonObject(json, "printer") : getOptional(json, "printer", JsonElement::getAsJsonObject);
    if (printerJson != null) {
      setStringOptional(printerJson, "name", taskItem::setStandartPrinterName);
      setStringOptional(printerJson, "dynamicPrinterName", taskItem::setDynamicPrinterName);
      setBoolean(printerJson, "isDynamic", taskItem::setDynamicPrinter_on);
    }
    JsonElement processingJsonElement = json.get("processing");
    if (processingJsonElement != null) {
      // "processing" is cast to JsonObject, so when present it must be an object keyed by file set
      // name, not an array.
      taskItem.setNextProcessingTasks(deserializeNextProcessingTasks((JsonObject) processingJsonElement, aContext));
    }
    setStringOptional(json, "preProcessing", p -> setProgramByName(p, taskItem::setPreProcessingProgram));
    setStringOptional(json, "postProcessingSuccess", p -> setProgramByName(p, taskItem::setPostProcessingProgramOk));
    setStringOptional(json, "postProcessingFailure", p -> setProgramByName(p, taskItem::setPostProcessingProgramFailed));

    setBoolean(json, "importAndUseSAPPrinter", taskItem::setSapImport);

    return taskItem;
  }

  /**
   * Looks the name up in the spooler singleton's task handler and passes the Program to the setter
   * only when found; an unknown name throws IllegalArgumentException and the setter is never
   * called.
   */
  private void setProgramByName(String aProgramName, Consumer<Program> aConsumer) {
    Program program = Spooler.getSpoolerInstance().getTaskHandler().getProgram(aProgramName);
    if (program == null) {
      throw new IllegalArgumentException("program[" + aProgramName + "] is not found");
    }
    aConsumer.accept(program);
  }

  /**
   * Produces one property per holder, keyed by file set name; if two holders share a name,
   * JsonObject.add keeps only the later one.
   */
  private JsonElement serializeNextProcessingTasks(List<TaskItem.ProcessingTasksHolder> aTasks, JsonSerializationContext aContext) {
    JsonObject result = new JsonObject();
    aTasks.forEach(tasksHolder -> {
      JsonObject entry = new JsonObject();
      entry.add("tasks", aContext.serialize(tasksHolder.getTasksNames()));
      entry.addProperty("defaultTask", tasksHolder.getDefaultTaskName());
      result.add(tasksHolder.getFileSetName(), entry);
    });
    return result;
  }

  /**
   * Each property of the processing object becomes one holder, in entry order. A missing "tasks"
   * array gives a null task list, and a blank or missing "defaultTask" gives a null default.
   */
  private List<TaskItem.ProcessingTasksHolder> deserializeNextProcessingTasks(JsonObject aJson, JsonDeserializationContext aContext) {
    List<TaskItem.ProcessingTasksHolder> result = new ArrayList<>();
    for (Map.Entry<String, JsonElement> fileSet : aJson.entrySet()) {
      String fileSetName = fileSet.getKey();
      JsonObject entry = getJsonObject(aJson, fileSetName);
      JsonArray tasksJson = getOptional(entry, "tasks", JsonElement::getAsJsonArray);
      // The untyped List read leaves element types to Gson's defaults, so JSON strings come back
      // as String entries.
      result.add(new TaskItem.ProcessingTasksHolder(fileSetName, tasksJson == null ? null : (List) aContext.deserialize(tasksJson, List.class), getStringFromJson(entry.get("defaultTask"))));
    }
    return result;
  }

  /**
   * Trims the value and turns an empty result into null, so "  " gives null and " a " gives "a";
   * an absent element also gives null.
   */
  private String getStringFromJson(JsonElement aJsonElement) {
    if (aJsonElement == null) {
      return null;
    } else {
      final String str = aJsonElement.getAsString().trim();
      if (str.length() == 0)
        return null;
      else
        return str;
    }
  }

  // processing type codes: 1 = printer, 0 = program
  private String serializeTaskItemProcessingType(int aProcessingType) {
    if (aProcessingType == 1) {
      return "printer";
    } else if (aProcessingType == 0) {
      return "program";
    } else {
      throw new IllegalArgumentException("unknown processing type[" + aProcessingType + "]");
    }
  }

  /**
   * The comparison ignores case, so "Printer" gives 1 and "PROGRAM" gives 0; any other value
   * throws IllegalArgumentException.
   */
  private int parseTaskItemProcessingType(String aProcessingType) {
    if ("printer".equalsIgnoreCase(aProcessingType)) {
      return 1;
    } else if ("program".equalsIgnoreCase(aProcessingType)) {
      return 0;
    } else {
      throw new IllegalArgumentException("unknown processing[" + aProcessingType + "]");
    }
  }

}
