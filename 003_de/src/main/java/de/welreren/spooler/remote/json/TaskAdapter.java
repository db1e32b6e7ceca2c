/*
 * Maps a Task to a JSON object with its name, active flag, operation filter and ordered task
 * items, and reads it back the same way. The filter and each task item are handed to the Gson
 * context, so whatever adapters that Gson instance has registered for OperationList and TaskItem
 * do the nested work.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.recognition.OperationList;
import com.lh.spooler.Task;
import com.lh.spooler.TaskItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends AbstractTypeJsonAdapter implements JsonSerializer<Task>, JsonDeserializer<Task> {

  @Override
  public JsonElement serialize(Task aTask, Type aType, JsonSerializationContext aContext) {
    JsonObject json = new JsonObject();
    json.addProperty("name", aTask.getTaskName());
    json.addProperty("isActive", aTask.isActiv());
    // The operation list is serialized through the context under "filter", and deserialize reads
    // it back from that same key.
    json.add("filter", aContext.serialize(aTask.getOperationsList()));
    JsonArray taskItemsJson = new JsonArray();
    // Items are added in list order, and deserialize rebuilds the list in the same order.
    aTask.getTaskItemsList().forEach(taskItem -> taskItemsJson.add(aContext.serialize(taskItem)));
    json.add("taskItems", taskItemsJson);
    return json;
  }

  @Override
  public Task deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) {
    JsonObject json = aJson.getAsJsonObject();
    // The task is constructed from its name first; every other property is then applied through
    // setters.
    Task task = new Task(getString(json, "name"));
    setBoolean(json, "isActive", task::setActiv);
    set(json, "filter", task::setOperationsList, p -> aContext.deserialize(p, OperationList.class));
    List<TaskItem> taskItems = new ArrayList<>();
    // Each array element is deserialized through the context as a TaskItem, and the finished list
    // replaces the task's item list in one call.
    JsonArray taskItemsJson = getJsonArray(json, "taskItems");
    for (JsonElement taskItemJson : taskItemsJson) {
      taskItems.add(aContext.deserialize(taskItemJson, TaskItem.class));
    }
    task.setTaskItemsList(taskItems);
    return task;
  }

}
