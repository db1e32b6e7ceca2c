/*
 * Imports printers from a JSON export on a background thread and reports progress to listeners.
 * readImportInfo(InputStream, ...) stores the stream and options and starts a thread that runs
 * run(). That thread reads the "info" block, optionally deletes the printers that existed
 * beforehand, then creates, updates or skips each printer in the "printers" array by name. Finally
 * it applies the redirections gathered while parsing. Progress is kept in a PrintersImportInfo,
 * which other threads and listeners see only as clones. An importer can be started only once.
 */
package de.welreren.spooler.printer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.exception.NonEmptyQueueDeleteException;
import de.welreren.spooler.remote.json.PrinterDescriptorImportAdapter;
import de.welreren.spooler.remote.json.PrinterDriverDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterLocatorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class PrinterImporter implements Runnable {

  /**
   * Shared counter for importer ids. createImporter hands out the value from before the increment,
   * so ids run "0", "1", "2" and onward.
   */
  private static int             uid = 0;

  private final String           id;
  private final Logger           log;
  private final List<PrintersImportListener> listeners;
  /**
   * Maps a printer name to the name of its redirect target. It is filled by the import adapter's
   * callback while printers are parsed, and applied only after all printers are imported.
   */
  private final Map<String, String> redirections;
  private final PrinterManager   printerManager;
  private InputStream            inputStream;
  private boolean                deletePrinters;
  private boolean                overwritePrinters;
  private Thread                 thread;
  private PrintersImportInfo     info;
  private Gson                   gson;

  public static PrinterImporter createImporter() {
    uid++;
    return new PrinterImporter(String.valueOf(uid-1), Spooler.getSpoolerInstance().getPrinterManager());
  }

  private PrinterImporter(@Nonnull String aId, @Nonnull PrinterManager aPrinterManager) {
    this.id = aId;
    this.log = Logger.getLogger("spooler.printer.importer-" + id);
    this.printerManager = aPrinterManager;
    this.listeners = new ArrayList<>();
    redirections = new HashMap<>();
  }

  @Nonnull
  public String getId() {
    return id;
  }

  public synchronized void addListeners(@Nonnull List<PrintersImportListener> aListeners) {
    this.listeners.addAll(aListeners);
  }

  @Nonnull
  private synchronized List<PrintersImportListener> getListeners() {
    // Returns a copy, so listeners are called outside the lock and a concurrent addListeners can't
    // interfere with the iteration.
    return new ArrayList<>(listeners);
  }

  /**
   * thread is set on the first call, so a second call throws. Passing true for
   * aSkipPrintersWithSameName leaves same-named printers untouched; passing false overwrites them.
   */
  public synchronized void readImportInfo(@Nonnull InputStream aInputStream, boolean aDeletePrinters, boolean aSkipPrintersWithSameName) {
    if (this.thread != null) {
      throw new RuntimeException("already started");
    }
    this.thread = new Thread(this);
    thread.setName("printers-importer-" + id + "@" + thread.hashCode());
    this.inputStream = aInputStream;
    this.deletePrinters = aDeletePrinters;
    this.overwritePrinters = !aSkipPrintersWithSameName;

    thread.start();
  }

  private void setUp() {
    
    this.gson = new GsonBuilder()
      .registerTypeHierarchyAdapter(PrinterLocator.class, new PrinterLocatorAdapter())
      .registerTypeHierarchyAdapter(AbstractPrinterDriverDescriptor.class, new PrinterDriverDescriptorAdapter())
      .registerTypeHierarchyAdapter(PrinterDescriptor.class, new PrinterDescriptorImportAdapter((aDescriptor, aRedirectedTo) -> {
        // Records the parsed printer's name with its redirect target; if a name is recorded twice,
        // the later target wins.
        String s = redirections.put(aDescriptor.getName(), aRedirectedTo); 
      }))
    .create();
    
    log.info("started");
  }

  private void tearDown() {
    // The stream is closed here as well, because a failure before the JsonReader exists would
    // otherwise leave it open. Errors from this close are ignored.
    try {
      inputStream.close();
    } catch (Throwable t) {
    }

    info.onTerminate();
    fireImportFinished();

    StringBuilder sb = new StringBuilder("finished, ");
    sb.append(this.info.getItemsProcessed()).append(" items processed, ");
    sb.append("printers: [");
    int deleted = info.getPrintersDeleted();
    // The deleted count is written only when it is zero or more, so a negative value from
    // PrintersImportInfo is left out of the summary.
    if (deleted >= 0) {
      sb.append(deleted).append(" deleted, ");
    }
    sb.append(info.getPrintersCreated()).append(" created, ");
    sb.append(info.getPrintersUpdated()).append(" updated, ");
    sb.append(info.getPrintersSkipped()).append(" skipped, ");

    sb.append("], before: ").append(info.getPrintersBefore());
    sb.append(", now: ").append(info.getPrintersNow());

    log.info(sb);
  }

  @Override
  public void run() {

    try {
      setUp();

      // The list is taken before anything is imported. Its size becomes the "before" count, and it
      // is the same collection that delete later works through.
      final Collection<PrinterDescriptor> printers = printerManager.enumerate();
      info = new PrintersImportInfo(id, printers.size());

      try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

        reader.beginObject();

        readImportInfo(reader);

        // Deletion runs after the info block is read and before any printer is imported, so
        // printers created by this import are never deleted here.
        if (deletePrinters) {
          delete(printers);
        }

        doImport(reader);
        
        reader.endObject();
      }

      // Redirections are applied only once every printer exists, so a target that appears later in
      // the array than its source can still be found.
      updateRedirections();

    } catch (Exception ex) {
      // Setup or enumeration can fail before info exists. An info with a before count of zero is
      // created so the error can be recorded and tearDown can still report.
      if (info == null) {
        info = new PrintersImportInfo(id, 0);
      }
      info.onError(ex.getMessage());
      log.error(ex.getMessage(), ex);
    } finally {
      tearDown();
    }
  }

  public synchronized boolean isBusy() {
    // Both isBusy and isFinished return false until run has created info.
    return info != null && info.getDateTerminated() == null;
  }

  public synchronized boolean isFinished() {
    return info != null && info.getDateTerminated() != null;
  }

  public synchronized PrintersImportInfo getInfo() {
    return info == null ? null : info.clone();
  }

  private void delete(@Nonnull Collection<PrinterDescriptor> aPrinters) throws Exception {
    info.onDeletionStarted();

    for (PrinterDescriptor printer : aPrinters) {
      // A NonEmptyQueueDeleteException skips that printer without counting it. Any other exception
      // ends the whole import through run's catch.
      try {
        printerManager.deletePrinterAndResolveConflicts(printer.getPrinterLocator());
        info.onPrinterDeleted();
        fireImportUpdated();
      } catch (NonEmptyQueueDeleteException ex) {
        // ignore
      }
    }

    info.onDeletionFinished();
  }

  private void readImportInfo(@Nonnull JsonReader aReader) throws Exception {
    boolean hasInfo = false;

    // Top-level fields that come before "info" are skipped, and the loop stops right after "info"
    // so doImport continues from there. As a result, {"printers":[...],"info":{...}} imports no
    // printers at all.
    while (aReader.hasNext()) {
      String name = aReader.nextName();
      if ("info".equalsIgnoreCase(name)) {
        hasInfo = true;
        doReadImportInfo(aReader);
        fireImportStarted();
        info.setStarted(true);
        break;
      }
      aReader.skipValue();
    }

    if (!hasInfo) {
      throw new Exception("[info] field is not found in JSON");
    }
  }

  private void doReadImportInfo(@Nonnull JsonReader aReader) throws IOException {
    aReader.beginObject();
    while (aReader.hasNext()) {
      // Keys are matched in lower case, which fits the exporter's "printersCount", "date" (epoch
      // milliseconds), "server", "version" and "user". Any other key is skipped.
      switch (aReader.nextName().toLowerCase()) {
        case "printerscount":
          info.itemsTotal = aReader.nextInt();
          break;
        case "date":
          info.setExportDate(new Date(aReader.nextLong()));
          break;
        case "server":
          info.setServerName(aReader.nextString());
          break;
        case "version":
          info.setServerVersion(aReader.nextString());
          break;
        case "user":
          info.setUsername(aReader.nextString());
          break;
        default:
          aReader.skipValue();
      }
    }

    aReader.endObject();
  }

  private void doImport(@Nonnull JsonReader aReader) throws Exception {
    while (aReader.hasNext()) {
      String name = aReader.nextName();

      if ("info".equalsIgnoreCase(name)) {
        aReader.skipValue();
      } else if ("printers".equalsIgnoreCase(name)) {
        aReader.beginArray();
        while (aReader.hasNext()) {
          processPrinter(aReader);
          fireImportUpdated();
        }
        aReader.endArray();
      } else {
        log.warn("unexpected field[" + name + "] is found and ignored");
        aReader.skipValue();
        fireImportUpdated();
      }
    }
  }

  private void processPrinter(@Nonnull JsonReader aReader) throws Exception {
    PrinterDescriptor printer = gson.fromJson(aReader, PrinterDescriptor.class);
    // Every imported printer starts with a queue size of 0, whatever the export held.
    printer.setQueueSize(0);

    PrinterDescriptor existingPrinter = printerManager.findPrinterDescriptorByName(printer.getName());
    if (existingPrinter == null) {
      printerManager.createPrinter(printer);
      info.onPrinterCreated();
    } else if (overwritePrinters) {
      // Reusing the existing printer's locator makes the update replace that printer instead of
      // adding a second one with the same name.
      printer.setPrinterLocator(existingPrinter.getPrinterLocator());
      printerManager.updatePrinter(printer);
      info.onPrinterUpdated();
    } else {
      // A skipped printer keeps its current setup, so the redirection parsed for it is dropped as
      // well.
      redirections.remove(printer.getName());
      info.onPrinterSkipped();
    }
  }

  private void updateRedirections() {
    for (Map.Entry<String, String> redirection : redirections.entrySet()) {
      String fromPrinterName = redirection.getKey();
      String toPrinterName = redirection.getValue();

      try {
        // Both ends of the redirection are looked up by name after the import. A missing printer,
        // or any error from redirectPrinter, only logs a warning, and the loop moves on to the
        // next entry.
        PrinterDescriptor from = printerManager.findPrinterDescriptorByName(redirection.getKey());
        PrinterDescriptor to = printerManager.findPrinterDescriptorByName(redirection.getValue());
        if (from == null) {
          log.warn("can't find redirected printer '" + fromPrinterName + "', skipping");
          continue;
        }

        if (to == null) {
          log.warn("can't find printer for redirection '" + toPrinterName + "', skipping");
          continue;
        }

        printerManager.redirectPrinter(from.getPrinterLocator(), to.getPrinterLocator());
      } catch (Throwable t) {
        log.warn("error while updating redirection '" + fromPrinterName + "' -> '" + toPrinterName + "', skipping", t);
      }

    }
  }

  private void fireImportStarted() {
    final PrintersImportInfo info = getInfo();
    getListeners().forEach(listener -> listener.onImportStarted(info));
  }

  private void fireImportUpdated() {
    final PrintersImportInfo info = getInfo();
    getListeners().forEach(listener -> listener.onImportUpdated(info));
  }

  private void fireImportFinished() {
    final PrintersImportInfo info = getInfo();
    getListeners().forEach(listener -> listener.onImportFinished(info));
  }

}
