/*
 * Feeds a two-printer config XML straight into PrinterImportManager.doImport, using an in-memory
 * PrinterManagerImpl and a notifier that records only how the import ended. The assertions check
 * that the event list holds exactly one completion with 2 imported, and that both printers are
 * found by name.
 */
package de.welreren.spooler.printer.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lh.util.DOM;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.printer.PrinterManagerImpl;

import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The import of the printers of an old config.xml (printer elements).
 */
public class PrinterImportManagerTest {

    @Test
    public void printerWithAnEmptyCommentIsImportedWithTheOthers() throws Exception {
        PrinterManagerImpl manager = new PrinterManagerImpl(new RAMPrinterDAO(), new RAMQueueDAO());
        final List<String> events = new ArrayList<String>();
        // Start and progress callbacks are ignored, so the list shows only the ending. A cancel or
        // failure would show up in its string and break the first assertion.
        ImportProcessNotifier notifier = new ImportProcessNotifier(null) {
            public void setImportStarted() { }
            public void setImportProgress(int aNumberOfPrintersImported) { }
            public void setImportCompleted(int aImported, int aUnableToImport, URL aLinkToLogFile) {
                events.add("completed " + aImported);
            }
            public void setImportCanceled(int aImported, int aUnableToImport, URL aLinkToLogFile) {
                events.add("canceled");
            }
            public void setImportFailed(String aMessage) {
                events.add("failed " + aMessage);
            }
        };
        // p1 has an empty Comment element and p2 a filled one. The last assertion finds p2's
        // comment text as its description.
        String xml = "<config><printers>"
            + "<printer Name=\"p1\" Typ=\"2\"><Comment/><Host>127.0.0.1</Host><RAWPort>9100</RAWPort></printer>"
            + "<printer Name=\"p2\" Typ=\"2\"><Comment>second</Comment><Host>127.0.0.1</Host></printer>"
            + "</printers></config>";

        // The importer gets a new directory from Files.createTempDirectory. The test neither reads
        // nor deletes it.
        new PrinterImportManager(manager, notifier, Files.createTempDirectory("printer-import").toFile())
            .doImport(DOM.parseXmlString(xml, false), false);

        assertEquals("[completed 2]", events.toString());
        assertNotNull(manager.findPrinterDescriptorByName("p1"));
        assertEquals("second", manager.findPrinterDescriptorByName("p2").getDescription());
    }
}
