/*
 * Checks that the prevalence-based stores survive a restart. Each test writes through a DAO or a
 * raw Prevayler, closes it, then opens a new instance on the same directory and compares the state
 * rebuilt from the journal and snapshot files. The printer test reopens once from the journal
 * alone and once after stop() has written a snapshot. The snapshot test builds journals over three
 * open/close cycles, then lets PrevaylerUtil's scheduled task take a snapshot and checks which
 * files remain.
 */
package de.welreren.spooler.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.dao.printer.prevayer.PrevaylerPrinterDAO;
import de.welreren.spooler.dao.queue.MoveResult;
import de.welreren.spooler.dao.queue.prevayler.PrevaylerQueueDAO;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.util.PrevaylerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.util.SnapshotScheduler;

/**
 * The prevayler stores (printer and queue DAOs, the snapshot task) write into a directory and give
 * back the same data after a re-open.
 */
public class PrevaylerStoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void printerStoreKeepsPrintersAndLocatorsAcrossReopen() throws Exception {
        String dir = tmp.newFolder("printers").getAbsolutePath();

        PrevaylerPrinterDAO dao = new PrevaylerPrinterDAO(dir);
        dao.start();
        // getNext hands out a fresh locator, and the descriptor is built on it before it is added.
        PrinterLocator first = dao.getNext();
        PrinterDescriptor d = new PrinterDescriptor(first);
        d.setName("file-printer");
        dao.add(d);
        PrinterLocator second = dao.getNext();
        PrinterDescriptor d2 = new PrinterDescriptor(second);
        d2.setName("gone");
        dao.add(d2);
        // The journal now holds both the add and the remove of the second printer; after a reopen
        // the printer must be absent.
        dao.remove(second);
        // journal only: closed without the snapshot stop() takes
        dao.getPrevayler().close();

        // A new DAO on the same directory rebuilds its state by replaying the journal.
        dao = new PrevaylerPrinterDAO(dir);
        dao.start();
        assertEquals(1, dao.enumerate().size());
        assertEquals("file-printer", dao.findByLocator(first).getName());
        assertFalse(dao.contains(second));
        // a locator is never handed out twice, even after the printer was removed
        PrinterLocator third = dao.getNext();
        // IDs are compared as numbers, so the third locator must lie above the removed one and not
        // reuse it.
        assertTrue(third.getPrinterID().longValue() > second.getPrinterID().longValue());
        dao.stop();

        // stop() took a snapshot: read back from it
        assertTrue(new File(dir).list((f, n) -> n.endsWith(".snapshot")).length > 0);
        // This third open restores from the snapshot taken by stop().
        dao = new PrevaylerPrinterDAO(dir);
        dao.start();
        assertEquals("file-printer", dao.findByLocator(first).getName());
        dao.stop();
    }

    @Test(timeout = 20000)
    public void queueStoreKeepsOrderAndPropertiesAcrossReopen() throws Exception {
        String dir = tmp.newFolder("queue").getAbsolutePath();

        PrevaylerQueueDAO dao = new PrevaylerQueueDAO(dir);
        dao.start();
        dao.add("q1", "a");
        dao.add("q1", "b");
        dao.add("q1", "c");
        // Properties belong to one entry of one queue, here entry b of q1.
        dao.setProperty("q1", "b", "prio", "high");
        // c is not at the head yet, so moving it there reports a move.
        MoveResult moved = dao.moveTop("q1", "c");
        assertTrue(moved.isMoved());
        // Removing a leaves the order c, b.
        dao.remove("q1", "a");
        dao.stop();

        dao = new PrevaylerQueueDAO(dir);
        dao.start();
        // This order shows that both moveTop and remove were replayed; the result is wrapped in an
        // ArrayList so it compares equal to a List.
        assertEquals(Arrays.asList("c", "b"), new ArrayList(dao.iterate("q1")));
        assertEquals("c", dao.peek("q1"));
        assertEquals("high", dao.getProperty("q1", "b", "prio"));
        // c never got a property, so properties do not spill from b to c.
        assertNull(dao.getProperty("q1", "c", "prio"));
        assertFalse(dao.contains("q1", "a"));
        dao.stop();
    }

    @Test(timeout = 20000)
    public void scheduledSnapshotTrimsOldJournals() throws Exception {
        File dir = tmp.newFolder("system");
        // three journals and a snapshot: the oldest journal is no longer needed
        for (int i = 0; i < 3; i++) {
            // Each open/close cycle adds one transaction. The snapshot after v1 holds two
            // transactions, which is why the directory then contains snapshot 2.
            Prevayler p = listPrevayler(dir);
            p.execute(new AddToList("v" + i));
            if (i == 1) p.takeSnapshot();
            p.close();
        }
        Prevayler p = listPrevayler(dir);
        // The file list is recorded before scheduling, so waitForNewSnapshot can tell a new
        // snapshot from snapshot 2.
        List<String> before = Arrays.asList(dir.list());

        Timer timer = new Timer(true);
        // The 10-second wait is far below the 60-second period, so the test depends on the task's
        // first run coming well before a full period.
        SnapshotScheduler scheduler = PrevaylerUtil.scheduleSnapshotTask(timer, 60000L, p, dir.getAbsolutePath());
        waitForNewSnapshot(dir, before);
        // Both are cancelled before close, so no further run touches the closed Prevayler.
        scheduler.cancel();
        timer.cancel();
        p.close();

        List<String> after = Arrays.asList(dir.list());
        // journals 1..3 and snapshot 2 before; the new snapshot is 3: journal 1 goes, journal 2
        // (the last one started before snapshot 3) stays
        assertTrue(after.contains("0000000000000000003.snapshot"));
        assertFalse(after.contains("0000000000000000001.journal"));
        assertTrue(after.contains("0000000000000000002.journal"));
        p = listPrevayler(dir);
        // All three values come back even without journal 1, because snapshot 3 holds the whole
        // list.
        assertEquals(Arrays.asList("v0", "v1", "v2"), p.prevalentSystem());
        p.close();
    }

    private static Prevayler listPrevayler(File aDir) throws Exception {
        PrevaylerFactory factory = new PrevaylerFactory();
        // The prevalent system is a plain ArrayList, which AddToList casts to List.
        factory.configurePrevalentSystem(new ArrayList());
        factory.configurePrevalenceDirectory(aDir.getAbsolutePath());
        // Transactions are executed as passed, without first being copied.
        factory.configureTransactionDeepCopy(false);
        return factory.create();
    }

    private static void waitForNewSnapshot(File aDir, List<String> aBefore) throws Exception {
        // Polls every 50 ms for up to 10 seconds, then fails with the AssertionError below.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String n : aDir.list())
                if (n.endsWith(".snapshot") && !aBefore.contains(n)) {
                    // A new snapshot file can appear before the journals are trimmed, so the
                    // trimming is given 300 ms of grace.
                    Thread.sleep(300); // let the trimming after the snapshot finish
                    return;
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no snapshot taken");
    }

    /** adds one value to the list system */
    public static class AddToList implements org.prevayler.Transaction {
        private static final long serialVersionUID = 1L;
        private final String value;

        public AddToList(String aValue) {
            value = aValue;
        }

        /**
         * aSystem is the list configured in listPrevayler. Replaying a journal runs this again for
         * each stored transaction, which is how the values come back after a reopen; the date is
         * not used.
         */
        public void executeOn(Object aSystem, java.util.Date aDate) {
            ((List) aSystem).add(value);
        }
    }
}
