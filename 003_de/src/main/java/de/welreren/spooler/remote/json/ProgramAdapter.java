/*
 * Converts external program definitions to and from JSON, grouping their fields under "program",
 * "options", "processingTypes" and "errorChecks". Deserialization must read the options first,
 * because "isPlugin" decides whether a Plugin or a plain Program is created before any setter
 * runs. Processing types travel as type, files and required flag. The integer error check type is
 * mapped to and from a fixed set of names.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lh.spooler.Plugin;
import com.lh.spooler.Program;

import java.lang.reflect.Type;
import java.util.Vector;

public class ProgramAdapter
	extends AbstractTypeJsonAdapter
	implements JsonSerializer<Program>, JsonDeserializer<Program>
{
	@Override
	public JsonElement serialize(Program aProgram, Type aType,
		JsonSerializationContext aContext)
	{
		JsonObject json = new JsonObject();
		json.addProperty("name", aProgram.getProgramName());

		JsonObject program = new JsonObject();
		program.addProperty("executable", aProgram.getProgramFile());
		program.addProperty("parameters", aProgram.getParameters());
		program.addProperty("logFile", aProgram.getLogFile());
		// getErrorCheckType throws for values outside 0 to 3, which aborts the whole
		// serialization.
		program.addProperty("errorCheckType", getErrorCheckType(aProgram.getErrorOut()));
		program.addProperty("workingPath", aProgram.getWorkingPath());
		json.add("program", program);

		JsonObject options = new JsonObject();
		options.addProperty("jetFormOrResponse", aProgram.isJetform_rsp());
		options.addProperty("oneInstanceOnly", aProgram.isSingular());
		options.addProperty("isPlugin", aProgram.isPulgin());
		json.add("options", options);

		JsonArray processingTypes = new JsonArray();
		// Each return file entry is checked, and a null array or one that does not have 2 or 3
		// elements throws IllegalArgumentException.
		aProgram.getReturnFiles().forEach(p ->
			processingTypes.add(createProcessingTypeEntry(p)));
		json.add("processingTypes", processingTypes);

		JsonObject errorChecks = new JsonObject();

		JsonObject errorFile = new JsonObject();
		errorFile.addProperty("fileName", aProgram.getErrorFile());
		errorFile.addProperty("message", aProgram.getErrorString());
		errorChecks.add("file", errorFile);

		errorChecks.addProperty("returnCode", aProgram.getErrorValue());
		errorChecks.addProperty("consoleMessage", aProgram.getStdout_ErrorString());
		json.add("errorChecks", errorChecks);

		return json;
	}

	@Override
	public Program deserialize(JsonElement aJson, Type aType,
		JsonDeserializationContext aContext)
	{
		JsonObject json = aJson.getAsJsonObject();

		JsonObject optionsJson = getJsonObject(json, "options");
		Boolean isPlugin = getBoolean(optionsJson, "isPlugin");

		// Only an explicit true gives a Plugin; any other value, including null, gives a plain
		// Program.
		Program program =
			Boolean.TRUE.equals(isPlugin) ? new Plugin() : new Program();

		setString(json, "name", program::setProgramName);

		JsonObject programJson = getJsonObject(json, "program");
		setString(programJson, "executable", program::setProgramFile);
		setString(programJson, "parameters", program::setParameters);
		setString(programJson, "logFile", program::setLogFile);
		setStringOptional(programJson, "workingPath", program::setWorkingPath);
		// The name is matched case-insensitively, so "FILE" and "file" both give 2; a null or
		// unknown name throws IllegalArgumentException.
		program.setErrorOut(parseErrorCheckType(getString(programJson, "errorCheckType")));

		setBoolean(optionsJson, "jetFormOrResponse", program::setJetform_rsp);
		setBoolean(optionsJson, "oneInstanceOnly", program::setSingular);

		JsonArray processingTypesJson = getJsonArray(json, "processingTypes");
		Vector<Object[]> processingTypes = new Vector<>();
		// Every array element must be a JSON object, or the cast fails; each entry comes back as a
		// three-element array.
		processingTypesJson.forEach(j ->
			processingTypes.add(parseProcessingTypeEntry((JsonObject) j)));
		program.setReturnFiles(processingTypes);

		JsonObject errorChecksJson = getJsonObject(json, "errorChecks");

		JsonObject errorFileJson = getJsonObject(errorChecksJson, "file");
		setString(errorFileJson, "fileName", program::setErrorFile);
		setString(errorFileJson, "message", program::setErrorString);

		setInt(errorChecksJson, "returnCode", program::setErrorValue);

		setString(errorChecksJson, "consoleMessage", program::setStdout_ErrorString);

		return program;
	}

	/**
	 * Elements 0 and 1 are written through toString, so they must be non-null. The flag defaults
	 * to required: {"a","b"} and {"a","b",null} give true, "TRUE" gives true, and Boolean.FALSE
	 * gives false.
	 */
	private JsonElement createProcessingTypeEntry(Object[] aEntry)
	{
		if (aEntry == null)
			throw new IllegalArgumentException("entry can't be null");

		if (aEntry.length != 2 && aEntry.length != 3)
			throw new IllegalArgumentException("entry array size should be 2 or 3");

		JsonObject json = new JsonObject();
		json.addProperty("type", aEntry[0].toString());
		json.addProperty("files", aEntry[1].toString());
		// a missing or null "required" flag counts as required
		json.addProperty("required", aEntry.length < 3 || aEntry[2] == null
			|| aEntry[2].toString().equalsIgnoreCase("true"));

		return json;
	}

	/**
	 * Always yields three elements, with the flag as returned by getBoolean, so an entry written
	 * by createProcessingTypeEntry comes back with an explicit flag.
	 */
	private Object[] parseProcessingTypeEntry(JsonObject aJsonEntry)
	{
		Object [] result = new Object[3];
		result[0] = getString(aJsonEntry, "type");
		result[1] = getString(aJsonEntry, "files");
		result[2] = getBoolean(aJsonEntry, "required");
		return result;
	}

	/**
	 * This mapping must match parseErrorCheckType name for name to keep round trips intact, for
	 * example 1 to "returnCode" and back to 1.
	 */
	private String getErrorCheckType(int aErrorCheckType)
	{
		switch (aErrorCheckType)
		{
			case 0:
				return "consoleMessage";

			case 1:
				return "returnCode";

			case 2:
				return "file";

			case 3:
				return "jetForm";

			default:
				throw new IllegalArgumentException("unknown error check type["
					+ aErrorCheckType + "]");
		}
	}

	/**
	 * Case-insensitive inverse of getErrorCheckType; a null or unrecognized name throws
	 * IllegalArgumentException.
	 */
	private int parseErrorCheckType(String aErrorCheck)
	{
		if (aErrorCheck == null)
			throw new IllegalArgumentException("error check type can't be null");

		if (aErrorCheck.equalsIgnoreCase("consoleMessage"))
			return 0;

		if (aErrorCheck.equalsIgnoreCase("returnCode"))
			return 1;

		if (aErrorCheck.equalsIgnoreCase("file"))
			return 2;

		if (aErrorCheck.equalsIgnoreCase("jetForm"))
			return 3;

		throw new IllegalArgumentException("unknown error check[" + aErrorCheck + "]");
	}
}
