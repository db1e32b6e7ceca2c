/*
 * Serializes a collection of printer descriptors into one JSON document. The JSON is written
 * either straight to a stream or as the single entry of a ZIP archive, which itself goes to a
 * stream or to a new file in a folder. Each public entry point builds one ExportParams, which
 * fixes the export time, user, server and version. The ZIP variants derive both the archive name
 * and the entry name from those params. The JSON object holds an "info" member with that metadata
 * plus the printer count, then a "printers" array written through Gson adapters.
 */
package de.welreren.spooler.printer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.lh.spooler.OMSSpoolerVersion;

import de.welreren.spooler.remote.json.PrinterDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterDriverDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterLocatorAdapter;
import de.welreren.spooler.remote.json.PrintersImportInfoAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrinterExportWriter {
    /**
     * Streams the archive into the caller's stream; that stream is closed once the archive is
     * finished, so nothing more can be written to it.
     */
    public static void writeZip(
            final Collection<PrinterDescriptor> aPrinters,
            final OutputStream aOutputStream,
            final String aUsername,
            final String aServerName,
            final DateFormat aDateFormat
    ) throws IOException {
        final ExportParams params = new ExportParams(aUsername, aServerName);
        writeZip(aPrinters, aOutputStream, params, getFileName(params, aDateFormat));
    }

    /**
     * Creates the archive as a new file and returns its path; for server "srv1" the name is
     * "srv1-printers-" plus the formatted export time plus ".zip".
     */
    public static Path writeZip(
            final Collection<PrinterDescriptor> aPrinters,
            final String aFolderPath,
            final String aUsername,
            final String aServerName,
            final DateFormat aDateFormat
    ) throws IOException {
        final ExportParams params = new ExportParams(aUsername, aServerName);
        final String filename = getFileName(params, aDateFormat);
        // Files.createFile throws an IOException when the name already exists, for example when
        // two exports from one server share a formatted time, so an earlier export is never
        // overwritten.
        final Path file = Files.createFile(Paths.get(aFolderPath, filename + ".zip"));

        try (OutputStream out = new FileOutputStream(file.toFile())) {
            writeZip(aPrinters, out, params, filename);
        }

        return file;
    }

    private static void writeZip(
            final Collection<PrinterDescriptor> aPrinters,
            final OutputStream aOutputStream,
            final ExportParams aParams,
            final String aFilename
    ) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(aOutputStream)) {
            // The single entry reuses the archive's base name with a ".json" suffix.
            final ZipEntry entry = new ZipEntry(aFilename + ".json");
            out.putNextEntry(entry);
            writeGson(aPrinters, out, aParams);
        }
    }

    public static void writeGson(
            final Collection<PrinterDescriptor> aPrinters,
            final OutputStream aOutputStream,
            final String aUsername,
            final String aServerName
    ) throws IOException {
        writeGson(aPrinters, aOutputStream, new ExportParams(aUsername, aServerName));
    }

    private static void writeGson(
            final Collection<PrinterDescriptor> aPrinters,
            final OutputStream aOutputStream,
            final ExportParams aParams
    ) throws IOException {
        // Closing the JsonWriter closes the OutputStreamWriter and the stream under it; inside
        // writeZip that is the ZipOutputStream, which is finished here, and the outer try's close
        // then has nothing left to do.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(aOutputStream, "UTF-8"))) {
            // Type hierarchy adapters also cover subclasses, so every concrete driver descriptor
            // is written by the adapter of its abstract base.
            final Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .registerTypeHierarchyAdapter(PrinterLocator.class, new PrinterLocatorAdapter())
                    .registerTypeHierarchyAdapter(
                            AbstractPrinterDriverDescriptor.class,
                            new PrinterDriverDescriptorAdapter()
                    ).registerTypeHierarchyAdapter(PrinterDescriptor.class, new PrinterDescriptorAdapter())
                    .registerTypeHierarchyAdapter(PrintersImportInfo.class, new PrintersImportInfoAdapter())
                    .create();
            writer.setIndent("\t");

            writer.beginObject();
            final Map<String, Object> metadata = aParams.getMetadataMap();
            // PrinterImporter.readMeta reads this back as the number of items to expect.
            metadata.put("printersCount", aPrinters.size());
            writer.name("info");
            gson.toJson(metadata, Map.class, writer);

            writer.name("printers");
            writer.beginArray();
            long idx = 0;
            for (PrinterDescriptor printer : aPrinters) {
                gson.toJson(printer, PrinterDescriptor.class, writer);
                // idx is tested before it is incremented, so flushes happen after the 1st printer,
                // then the 21st, the 41st and so on.
                if (idx++ % 20 == 0) {
                    // flush every 20 printers written
                    writer.flush();
                }
            }
            writer.endArray();
            writer.endObject();
            writer.close();
        }
    }

    /**
     * Filename template
     */
    private static String getFileName(final ExportParams aParams, final DateFormat aDateFormat) {
        return aParams.serverName + "-printers-" + aDateFormat.format(aParams.date);
    }

    /**
     * Common export parameters
     */
    private static class ExportParams {
        private final Date date;
        private final String userName;
        private final String version;
        private final String serverName;

        /**
         * The date is taken once here, so the file name and the "date" metadata field describe the
         * same instant.
         */
        public ExportParams(final String aUserName, final String aServerName) {
            userName = aUserName;
            date = new Date();
            version = OMSSpoolerVersion.getVersion();
            serverName = aServerName;
        }

        public Map<String, Object> getMetadataMap() {
            final Map<String, Object> result = new HashMap<>();

            // Stored as milliseconds since the epoch; the importer rebuilds a Date from this long.
            result.put("date", date.getTime());
            result.put("user", userName);
            result.put("server", serverName);
            result.put("version", version);
            return result;
        }
    }
}
