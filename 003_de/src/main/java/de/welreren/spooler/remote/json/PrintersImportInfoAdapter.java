/*
 * Serialization-only converter that turns a printer import report into JSON grouped under
 * "export", "printers", "entries" and "time", with the id and an optional error at the top level.
 * Dates are written as epoch milliseconds. An absent date or error text leaves its key out instead
 * of writing null.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.welreren.spooler.printer.PrintersImportInfo;

import java.lang.reflect.Type;
import java.util.Date;

public class PrintersImportInfoAdapter
	extends AbstractTypeJsonAdapter
	implements JsonSerializer<PrintersImportInfo>
{
	@Override
	public JsonElement serialize(PrintersImportInfo aInfo, Type aType,
		JsonSerializationContext aContext)
	{
		JsonObject json = new JsonObject();

		json.addProperty("id", aInfo.getID());

		JsonObject export = new JsonObject();
		export.addProperty("username", aInfo.getUsername());
		Date exportDate = aInfo.getExportDate();
		// A missing export date omits "date"; a date one second after the epoch is written as
		// 1000.
		if (exportDate != null)
			export.addProperty("date", exportDate.getTime());
		export.addProperty("version", aInfo.getServerVersion());
		export.addProperty("server", aInfo.getServerName());
		json.add("export", export);

		JsonObject printers = new JsonObject();
		printers.addProperty("before", aInfo.getPrintersBefore());

		// A negative deleted count leaves the key out, so -1 gives no "deleted" while 0 is written
		// as 0.
		if (aInfo.getPrintersDeleted() >= 0)
			printers.addProperty("deleted", aInfo.getPrintersDeleted());

		printers.addProperty("created", aInfo.getPrintersCreated());
		printers.addProperty("updated", aInfo.getPrintersUpdated());
		printers.addProperty("skipped", aInfo.getPrintersSkipped());

		printers.addProperty("now", aInfo.getPrintersNow());

		json.add("printers", printers);

		JsonObject entries = new JsonObject();
		entries.addProperty("total", aInfo.getItemsTotal());
		entries.addProperty("processed", aInfo.getItemsProcessed());
		json.add("entries", entries);

		JsonObject time = new JsonObject();

		Date started = aInfo.getDateStarted();
		if (started != null)
			time.addProperty("started", started.getTime());

		// "estimated" is always written, unlike the optional start and end times on either side of
		// it.
		time.addProperty("estimated", aInfo.getEstimatedMs());

		Date terminated = aInfo.getDateTerminated();
		if (terminated != null)
			time.addProperty("terminated", terminated.getTime());

		json.add("time", time);

		String error = aInfo.getError();
		if (error != null)
			json.addProperty("error", error);

		return json;
	}
}
