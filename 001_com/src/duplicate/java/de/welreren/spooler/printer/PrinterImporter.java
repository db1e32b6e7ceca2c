/*
 * Imports printers from JSON in the layout PrinterExportWriter produces, on a background thread,
 * with one importer object per run. startImport stores the stream and options and starts the
 * thread. run then reads the "info" metadata and, if asked, deletes the printers that existed
 * beforehand. Next it creates, updates or skips each printer of the "printers" array by name. The
 * worker thread keeps progress in a PrintersImportInfo, while other threads get clones through the
 * synchronized getters, and each phase notifies the listeners. tearDown runs last in every case,
 * closing the input and marking the run terminated.
 */
package de.welreren.spooler.printer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.exception.NonEmptyQueueDeleteException;
import de.welreren.spooler.remote.json.PrinterDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterDriverDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterLocatorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PrinterImporter implements Runnable {
    /**
     * Each createImporter call takes the counter's current value as the id.
     */
    private static int uid = 0;

    private final String id;
    private final Logger log;
    private final List<PrintersImportListener> listeners;
    private Gson gson;
    private PrinterManagerImpl printerManager;
    private InputStream inputStream;
    private boolean deletePrinters;
    private boolean overwritePrinters;
    private Thread thread;
    private PrintersImportInfo info;

    /**
     * Example: with uid at 0 the counter becomes 1 and the importer gets id "0"; the id also names
     * the logger and the worker thread.
     */
    public static PrinterImporter createImporter() {
        uid++;
        return new PrinterImporter(String.valueOf(uid - 1));
    }

    private PrinterImporter(final String aId) {
        id = aId;
        log = Logger.getLogger("spooler.printer.importer-" + id);
        listeners = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    /**
     * Listeners added after startImport may miss the started event, since it is fired early in
     * run.
     */
    public synchronized void addListeners(List<PrintersImportListener> aListeners) {
        listeners.addAll(aListeners);
    }

    /**
     * A copy made under the lock lets the worker thread notify listeners while another thread adds
     * more.
     */
    private synchronized List<PrintersImportListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * An importer runs once: thread is never cleared, so a second call throws even after the first
     * import has finished.
     */
    public synchronized void startImport(
            final InputStream aInputStream,
            final boolean aDeletePrinters,
            final boolean aSkipPrintersWithSameName
    ) throws Exception {
        if (thread != null) {
            throw new RuntimeException("already started");
        }

        thread = new Thread(this);
        thread.setName("printers-importer-" + id + "@" + thread.hashCode());
        inputStream = aInputStream;
        deletePrinters = aDeletePrinters;
        overwritePrinters = !aSkipPrintersWithSameName;
        thread.start();
    }

    /**
     * Runs on the worker thread; anything it throws is caught by run and recorded in info.
     */
    private void setUp() throws Exception {
        printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(PrinterLocator.class, new PrinterLocatorAdapter())
                .registerTypeHierarchyAdapter(
                        AbstractPrinterDriverDescriptor.class,
                        new PrinterDriverDescriptorAdapter()
                )
                .registerTypeHierarchyAdapter(PrinterDescriptor.class, new PrinterDescriptorAdapter())
                .create();
        log.info("started");
    }

    /**
     * Runs in the finally block even after a failure. If setUp or enumerate threw, the catch in run
     * has created info.
     */
    private void tearDown() {
        try {
            // A failure while closing is ignored so the run can still be marked terminated and
            // listeners told.
            inputStream.close();
        } catch (final Throwable e) {}
        info.onTerminate();
        fireImportFinished();

        final StringBuilder sb = new StringBuilder("finished, ");
        sb.append(info.getItemsProcessed()).append(" items processed, ");
        sb.append("printers: [");

        final int deleted = info.getPrintersDeleted();
        if (deleted >= 0) {
            sb.append(deleted).append(" deleted, ");
        }

        sb.append(info.getPrintersCreated()).append(" created, ").append(info.getPrintersCreated())
                .append(" updated, ").append(info.getPrintersCreated()).append(" skipped, ").append("], before: ")
                .append(info.getPrintersBefore()).append(", now: ").append(info.getPrintersNow());
        log.info(sb);
    }

    @Override
    public void run() {
        try {
            setUp();

            final Collection<PrinterDescriptor> printers = printerManager.enumerate();
            // The before-count is the number of printers present at start, and this same snapshot
            // is what doDelete removes.
            info = new PrintersImportInfo(id, printers.size());
            try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
                reader.beginObject();

                // "info" must come before "printers": doStartImport skips every member until info,
                // so earlier printers are discarded unread, and a file without info stops the run
                // before anything is deleted.
                doStartImport(reader);

                // Deletion works on the earlier snapshot and happens before any printer is read,
                // so imported printers are never removed by it.
                if (deletePrinters) {
                    doDelete(printers);
                }

                doImport(reader);

                reader.endObject();
            }
        } catch (final Exception e) {
            // If setUp or enumerate failed, info does not exist yet, so one with zero printers is
            // created for tearDown to report on.
            if (info == null) {
                info = new PrintersImportInfo(id, 0);
            }
            info.onError(e.getMessage());
            log.error(e.getMessage(), e);
        } finally {
            tearDown();
        }
    }

    /**
     * Both flags are false until run has created info.
     */
    public synchronized boolean isBusy() {
        return info != null && info.getDateTerminated() == null;
    }

    public synchronized boolean isFinished() {
        return info != null && info.getDateTerminated() != null;
    }

    public synchronized PrintersImportInfo getInfo() {
        return info == null ? null : info.clone();
    }

    /**
     * A printer kept because its queue is not empty still exists by name, so importing that name
     * later updates or skips it rather than creating a second one.
     */
    private void doDelete(Collection<PrinterDescriptor> aPrinters) throws Exception {
        info.onDeletionStarted();

        for (PrinterDescriptor printer : aPrinters) {
            try {
                printerManager.deletePrinter(printer.getPrinterLocator());
                info.onPrinterDeleted();
                fireImportUpdated();
            } catch (NonEmptyQueueDeleteException ignore) {
                // printers with non-empty queues are kept
            }
        }

        info.onDeletionFinished();
    }

    private void doStartImport(final JsonReader aReader) throws Exception {
        boolean hasInfo = false;
        while (aReader.hasNext()) {
            final String name = aReader.nextName();

            if (!"info".equalsIgnoreCase(name)) {
                aReader.skipValue();
            } else {
                hasInfo = true;
                readMeta(aReader);
                fireImportStarted();
                info.setStarted(true);
                // Stopping right after the info object leaves the reader inside the top-level
                // object, where doImport continues.
                break;
            }
        }

        if (!hasInfo) {
            throw new Exception("[info] field is not found in JSON");
        }
    }

    private void doImport(final JsonReader aReader) throws Exception {
        while (aReader.hasNext()) {
            final String name = aReader.nextName();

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

    /**
     * Names match case-insensitively, and unknown fields are skipped.
     */
    private void readMeta(final JsonReader aReader) throws IOException {
        aReader.beginObject();
        while (aReader.hasNext()) {
            final String name = aReader.nextName();
            if ("printersCount".equalsIgnoreCase(name)) {
                info.itemsTotal = aReader.nextInt();
            } else if ("date".equalsIgnoreCase(name)) {
                info.setExportDate(new Date(aReader.nextLong()));
            } else if ("server".equalsIgnoreCase(name)) {
                info.setServerName(aReader.nextString());
            } else if ("version".equalsIgnoreCase(name)) {
                info.setServerVersion(aReader.nextString());
            } else if ("user".equalsIgnoreCase(name)) {
                info.setUsername(aReader.nextString());
            } else {
                aReader.skipValue();
            }
        }
        aReader.endObject();
    }

    private void processPrinter(final JsonReader aReader) throws Exception {
        final PrinterDescriptor printer = gson.fromJson(aReader, PrinterDescriptor.class);
        // an imported printer always starts with an empty queue
        printer.setQueueSize(0);
        // Printers are matched by name only.
        final PrinterDescriptor existingPrinter = printerManager.findPrinterDescriptorByName(printer.getName());
        if (existingPrinter == null) {
            printerManager.createPrinter(printer);
            info.onPrinterCreated();
        } else if (overwritePrinters) {
            // Taking over the existing locator makes updatePrinter change the printer already
            // present.
            printer.setPrinterLocator(existingPrinter.getPrinterLocator());
            printerManager.updatePrinter(printer);
            info.onPrinterUpdated();
        } else {
            info.onPrinterSkipped();
        }
    }

    /**
     * Each event takes one info snapshot and one listener copy, and calls the listeners without
     * holding the importer's lock.
     */
    private void fireImportStarted() {
        final PrintersImportInfo info = getInfo();
        for (final PrintersImportListener listener : getListeners()) {
            listener.onImportStarted(info);
        }
    }
    private void fireImportUpdated() {
        final PrintersImportInfo info = getInfo();
        for (final PrintersImportListener listener : getListeners()) {
            listener.onImportUpdated(info);
        }
    }
    private void fireImportFinished() {
        final PrintersImportInfo info = getInfo();
        for (final PrintersImportListener listener : getListeners()) {
            listener.onImportFinished(info);
        }
    }
}
