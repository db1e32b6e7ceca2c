/*
 * Writes a snapshot of printer descriptors as one JSON document, either straight to a stream or as
 * the only entry of a zip archive. The constructor copies the printers and captures the user, the
 * server, the current time and the spooler version, and the filename is built once from these. The
 * JSON is an object with an "info" block holding that metadata plus printersCount, followed by a
 * "printers" array. Each printer goes through the Gson type adapters registered in writeGson.
 * PrinterImporter reads this same layout back.
 */
package de.welreren.spooler.printer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.lh.spooler.OMSSpoolerVersion;

import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.remote.json.PrinterDescriptorExportAdapter;
import de.welreren.spooler.remote.json.PrinterDriverDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterLocatorAdapter;
import de.welreren.spooler.remote.json.PrintersImportInfoAdapter;
import de.welreren.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

public class PrinterExportWriter {

  private static class ExportParams {
    private final Date   date;
    private final String userName;
    private final String version;
    private final String serverName;

    public ExportParams(@Nonnull String aUserName, @Nonnull String aServerName, @Nonnull Date aDate) {
      userName = aUserName;
      date = aDate;
      serverName = aServerName;
      version = OMSSpoolerVersion.getVersion();
    }

    /**
     * The date is stored as epoch milliseconds, which the importer reads back with nextLong. A new
     * mutable map is built on each call, so writeGson can add printersCount without touching the
     * params.
     */
    public Map<String, Object> getMetadataMap() {
      Map<String, Object> result = new HashMap<>();
      result.put("date", date.getTime());
      result.put("user", userName);
      result.put("server", serverName);
      result.put("version", version);
      return result;
    }
  }

  @Nonnull
  private final List<PrinterDescriptor> printers;
  @Nonnull
  private final ExportParams             exportParams;
  @Nonnull
  private final String                   filename;

  public PrinterExportWriter(@Nonnull Collection<PrinterDescriptor> aPrinters, @Nonnull String aUsername, @Nonnull String aServerName) {
    // Because the collection is copied, later changes to the caller's collection don't alter what
    // is exported or the printersCount that is written.
    printers = new ArrayList<>(aPrinters);
    exportParams = new ExportParams(aUsername, aServerName, new Date());
    filename = getFilename(exportParams);
  }
  
  @Nonnull
  public String getFilename() {
    return filename;
  }

  public void writeZip(@Nonnull OutputStream aOutputStream) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(aOutputStream)) {
      // The single entry is named after the base filename plus ".json". writeGson closes the
      // stream it writes to, so the archive is finished by the time that call returns.
      out.putNextEntry(new ZipEntry(getFilename() + ".json"));
      writeGson(out);
    }
  }

  public void writeGson(@Nonnull OutputStream aOutputStream) throws IOException {
    
    try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(aOutputStream, StandardCharsets.UTF_8))) {
      
      Gson gson = new GsonBuilder().setPrettyPrinting()
        .registerTypeHierarchyAdapter(PrinterLocator.class, new PrinterLocatorAdapter())
        .registerTypeHierarchyAdapter(AbstractPrinterDriverDescriptor.class, new PrinterDriverDescriptorAdapter())
        .registerTypeHierarchyAdapter(PrinterDescriptor.class, new PrinterDescriptorExportAdapter(printers))
        .registerTypeHierarchyAdapter(PrintersImportInfo.class, new PrintersImportInfoAdapter())
      .create();

      writer.setIndent("\t");

      writer.beginObject();

      Map<String, Object> metadata = exportParams.getMetadataMap();
      // printersCount is taken from the copied list, so it equals the number of entries written to
      // the "printers" array below.
      metadata.put("printersCount", printers.size());
      writer.name("info");
      gson.toJson(metadata, Map.class, writer);

      writer.name("printers");
      writer.beginArray();
      
      long idx = 0;
      for (PrinterDescriptor printer : printers) {
        gson.toJson(printer, PrinterDescriptor.class, writer);
        // idx is compared before it is incremented, so the writer flushes after the 1st, 21st,
        // 41st printer and so on (idx 0, 20, 40). Output therefore reaches the stream in batches
        // during a long export.
        if (idx++ % 20 == 0) {
          writer.flush();
        }
      }

      writer.endArray();
      writer.endObject();
    }
  }

  /**
   * The name is the sanitized server name, then "-printers-", then the export date in the
   * servlet's zip date format. For example, server "srv" gives "srv-printers-" followed by the
   * formatted date.
   */
  @Nonnull
  private static String getFilename(@Nonnull ExportParams aParams) {
    return String.format("%s-printers-%s",
      FileUtil.sanitizeFilename(aParams.serverName),
      AbstractHttpServlet.ZIP_FILENAME_DATE_FORMAT.format(aParams.date));
  }

}
