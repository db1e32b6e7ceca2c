/*
 * Exercises PrinterManagerImpl on in-memory printer and queue DAOs, so each test starts from an
 * empty manager. The printer helper builds descriptors from a name, a description derived from
 * that name and a driver descriptor from PrinterDriverDescriptorRegistry. Import tests write the
 * source manager's printers with PrinterExportWriter into a byte buffer and read them back through
 * importInto. importInto points the global Spooler instance at the target manager while the
 * importer runs. The field before and tearDown put the original instance back after every test.
 */
package de.welreren.spooler.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;

/**
 * The printer manager: printers created, redirected (a loop refused), exported and imported into
 * another manager.
 */
public class PrinterManagerTest {

    /**
     * JUnit creates one test instance per test method, so this holds the global instance from
     * before each test, which importInto may replace.
     */
    private SpoolerInt before = Spooler.getSpoolerInstance();

    @After
    public void tearDown() {
        Spooler.setSpoolerInstance(before);
    }

    private static PrinterDescriptor printer(String aName, AbstractPrinterDriverDescriptor aDriver) {
        PrinterDescriptor d = new PrinterDescriptor();
        d.setName(aName);
        d.setDescription("printer " + aName);
        d.setDriverDescriptor(aDriver);
        return d;
    }

    private static PrinterManagerImpl newManager() {
        return new PrinterManagerImpl(new RAMPrinterDAO(), new RAMQueueDAO());
    }

    /** imports aExport into aTarget, the spooler's printer manager, and waits for the import to finish */
    private PrinterImporter importInto(final PrinterManagerImpl aTarget, ByteArrayOutputStream aExport,
            boolean aSkipSameName) throws Exception {
        // The proxy answers getPrinterManager with aTarget and returns null for any other method.
        Spooler.setSpoolerInstance((SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return "getPrinterManager".equals(aMethod.getName()) ? aTarget : null;
                }
            }));
        PrinterImporter importer = aTarget.getNewImporter();
        importer.readImportInfo(new ByteArrayInputStream(aExport.toByteArray()), false, aSkipSameName);
        // Waits at most 10 s for isFinished and returns the importer either way. After a timeout
        // the caller's count assertion fails, with getInfo as its message.
        long end = System.currentTimeMillis() + 10000;
        while (!importer.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return importer;
    }

    @Test
    public void redirectionLoopIsRefused() throws Exception {
        PrinterManagerImpl manager = newManager();
        // Three raw printers are chained a to b to c. Redirecting c back to a would close a cycle,
        // so the manager must throw with type REDIRECTION_LOOP. The final assert checks that the
        // refused call left c without a redirection.
        PrinterLocator a = manager.createPrinter(printer("a", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        PrinterLocator b = manager.createPrinter(printer("b", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        PrinterLocator c = manager.createPrinter(printer("c", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        manager.redirectPrinter(a, b);
        manager.redirectPrinter(b, c);
        try {
            manager.redirectPrinter(c, a);
            fail("loop accepted");
        } catch (PrinterRedirectionException e) {
            assertEquals(PrinterRedirectionException.Type.REDIRECTION_LOOP, e.getType());
        }
        assertNull(manager.findPrinterDescriptorByLocator(c).getRedirectionLocator());
    }

    @Test
    public void addingAJobThatIsAlreadyQueuedKeepsItInTheQueue() throws Exception {
        // The queue DAO is held separately so the test can enqueue the job directly, without the
        // manager, and inspect the queue afterwards.
        RAMQueueDAO queue = new RAMQueueDAO();
        PrinterManagerImpl manager = new PrinterManagerImpl(new RAMPrinterDAO(), queue);
        PrinterLocator p = manager.createPrinter(printer("p", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        JobLocator job = new JobLocator(1L, 7L);
        queue.add(p, job);
        try {
            // Any RuntimeException counts as the refusal. The assert after the catch checks that
            // the existing queue entry survived the failed add.
            manager.addJob(p, job);
            fail("job queued twice");
        } catch (RuntimeException e) {
            // already in the queue
        }
        assertTrue(queue.contains(p, job));
    }

    @Test
    public void exportedPrintersAreImportedIntoAnotherServer() throws Exception {
        PrinterManagerImpl source = newManager();
        FilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
        // The placeholder is set as literal text. The later assert checks that it comes back
        // unexpanded after export and import.
        file.setOutputFileName("out/${JOBID}.prn");
        RAWPrinterDriverDescriptor raw = PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor();
        raw.setHostName("127.0.0.1");
        LPRPrinterDriverDescriptor lpr = PrinterDriverDescriptorRegistry.createLPRPrinterDriverDescriptor();
        lpr.setHostName("127.0.0.1");
        lpr.setQueue("RAW");
        PrinterLocator f = source.createPrinter(printer("file", file));
        source.createPrinter(printer("raw", raw));
        PrinterLocator l = source.createPrinter(printer("lpr", lpr));
        // lpr redirects to file, so the import must map this redirection to the locator of the
        // file printer newly created on the target. The last two asserts compare exactly that.
        source.redirectPrinter(l, f);

        ByteArrayOutputStream export = new ByteArrayOutputStream();
        new PrinterExportWriter(source.enumerate(), "admin", "server one").writeGson(export);

        PrinterManagerImpl target = newManager();
        PrinterImporter importer = importInto(target, export, false);

        // Three printers go in, so three must come out. The importer's info is the failure message
        // otherwise.
        assertEquals(importer.getInfo().toString(), 3, target.enumerate().size());
        PrinterDescriptor importedLpr = target.findPrinterDescriptorByName("lpr");
        assertEquals("RAW", ((LPRPrinterDriverDescriptor) importedLpr.getDriverDescriptor()).getQueue());
        assertEquals("out/${JOBID}.prn",
            ((FilePrinterDriverDescriptor) target.findPrinterDescriptorByName("file").getDriverDescriptor()).getOutputFileName());
        assertNotNull(importedLpr.getRedirectionLocator());
        assertEquals(target.findPrinterDescriptorByName("file").getPrinterLocator(), importedLpr.getRedirectionLocator());
    }

    @Test
    public void importSkippingPrintersWithTheSameNameLeavesTheExistingPrinterUnredirected() throws Exception {
        PrinterManagerImpl source = newManager();
        PrinterLocator a = source.createPrinter(printer("a", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        PrinterLocator b = source.createPrinter(printer("b", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        source.redirectPrinter(a, b);
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        new PrinterExportWriter(source.enumerate(), "admin", "server one").writeGson(export);

        PrinterManagerImpl target = newManager();
        // The target already has a printer named a with no redirection. With aSkipSameName true,
        // the imported a is skipped, so only b is added (2 printers in all), and the existing a
        // keeps a null redirection.
        target.createPrinter(printer("a", PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor()));
        PrinterImporter importer = importInto(target, export, true);

        assertEquals(importer.getInfo().toString(), 2, target.enumerate().size());
        assertNull(target.findPrinterDescriptorByName("a").getRedirectionLocator());
    }
}
