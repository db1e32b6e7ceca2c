/*
 * Wires an OMS2OMS service with a Prevayler DAO in a temporary folder, a transporter that only
 * records calls, a fixed receiver and a dispatcher with one processor for
 * GetDestinationJobStatus_CMD. Incoming tests feed messages through processMessage and wait until
 * the queue is drained. Outgoing tests queue transfers and complete some. They then stop both
 * service and DAO and start over on the same folder to see what survived. The service and dao
 * fields are shared by start, tearDown and the tests, and start may be called again after a stop.
 */
package de.welreren.spooler.oms2oms;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;

import de.welreren.common.GenericMessageProcessorInt;
import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.oms2oms.command.GetDestinationJobStatus_CMD;
import de.welreren.spooler.oms2oms.command.GetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OMS2OMS queues as the Spooler wires them (service, journaled Prevayler DAO, dispatcher with
 * one processor per command class): incoming messages reach their processor and leave the queue,
 * also when processing fails; outgoing messages stay queued until the transfer is complete, also
 * across a restart.
 */
public class OMS2OMSServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private PrevaylerOMS2OMSDAO dao;
    private OMS2OMSService service;
    /**
     * Records start and next in the order the service calls the transporter.
     */
    private final List<String> transferCalls = Collections.synchronizedList(new ArrayList<String>());

    /** the transporter's place in the service: only counts the calls */
    private class CountingTransporter implements OMS2OMSMessageTransporterInt {
        public void transferNextMessage() { transferCalls.add("next"); }
        public void start() { transferCalls.add("start"); }
        public void stop() { }
    }

    private static class FixedReceiver implements OMS2OMSMessageReceiverInt {
        public OMS2OMSReceiverDescriptor getDescriptor() { return new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "8080"); }
        public void start() { }
        public void stop() { }
    }

    /**
     * Each call opens a new DAO on the same base folder and starts it before the service, so a
     * second call works on what the first left in that folder.
     */
    private OMS2OMSMessageDispatcher start(GenericMessageProcessorInt aProcessor) throws Exception {
        dao = new PrevaylerOMS2OMSDAO(base.getAbsolutePath());
        dao.start();
        service = new OMS2OMSService();
        service.setDAO(dao);
        service.setMessageTransporter(new CountingTransporter());
        service.setMessageReceiver(new FixedReceiver());
        OMS2OMSMessageDispatcher dispatcher = new OMS2OMSMessageDispatcher(service, 2);
        // Only this command class has a processor; other commands find none.
        dispatcher.addMessageProcessor(GetDestinationJobStatus_CMD.class, aProcessor);
        service.setMessageDispatcher(dispatcher);
        service.start();
        return dispatcher;
    }

    @Before
    public void setUp() throws Exception {
        base = tmp.newFolder("oms2oms");
    }

    @After
    public void tearDown() {
        // Service before DAO, the reverse of start; the null checks cover a test that failed
        // before start ran.
        if (service != null) service.stop();
        if (dao != null) dao.stop();
    }

    private OMS2OMSMessage incoming(long aID, java.io.Serializable aObject) {
        OMS2OMSMessage m = new OMS2OMSMessage(new MessageLocator(aID), aObject);
        m.setSourceDescriptor(new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "9090"));
        return m;
    }

    /** the queue is drained when nothing is active for a while and nothing is left to take */
    private void waitUntilDrained() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Counts consecutive polls with no active message; one busy poll resets it, so five quiet
        // polls, at least 250 ms, are needed within 5 s.
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            quiet = service.getActiveIncomingMessages().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        assertTrue(service.getActiveIncomingMessages().isEmpty());
        assertNull(service.getNextMessageToProcess());
    }

    @Test
    public void incomingMessagesReachTheirProcessorAndLeaveTheQueue() throws Exception {
        final List<Object> processed = Collections.synchronizedList(new ArrayList<Object>());
        final CountDownLatch done = new CountDownLatch(2);
        start(new GenericMessageProcessorInt() {
            public void processMessage(Object aMessage) throws Exception {
                processed.add(((OMS2OMSMessage) aMessage).getObject());
                done.countDown();
                // The first message fails on purpose, to show that a failed message leaves the
                // queue too.
                if (processed.size() == 1) throw new IllegalStateException("first one fails");
            }
        });

        service.processMessage(incoming(1L, new GetDestinationJobStatus_CMD(new JobLocator(7L, 12L))));
        service.processMessage(incoming(2L, new GetDestinationJobStatus_CMD(new JobLocator(7L, 13L))));
        // a command without processor is logged as unknown and leaves the queue as well
        service.processMessage(incoming(3L, new GetPrinterInfo_CMD(new PrinterLocator(3L))));

        // The latch counts only the two job-status commands; the printer-info command has no
        // processor and never counts down.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        waitUntilDrained();
        // Still two: the third command never reached the processor.
        assertEquals(2, processed.size());
    }

    @Test
    public void outgoingMessagesStayQueuedUntilTransferredAlsoAcrossARestart() throws Exception {
        start(new GenericMessageProcessorInt() {
            public void processMessage(Object aMessage) { }
        });
        HTTPOMS2OMSReceiverDescriptor destination = new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "9090");
        service.transferMessage(destination, new GetDestinationJobStatus_CMD(new JobLocator(7L, 12L)));
        service.transferMessage(destination, new GetDestinationJobStatus_CMD(new JobLocator(7L, 13L)));
        // Queuing a transfer prompts the transporter for the next message.
        assertTrue(transferCalls.contains("next"));

        OMS2OMSMessage first = service.getNextMessageToTransfer();
        assertEquals(destination, first.getDestinationDescriptor());
        // Only the first message is completed; the second stays queued.
        service.transferComplete(first);

        // restart: the message not yet transferred is still there
        service.stop();
        dao.stop();
        // A fresh service and DAO on the same folder: the remaining message can only come from
        // what the DAO kept.
        start(new GenericMessageProcessorInt() {
            public void processMessage(Object aMessage) { }
        });
        // After the restart the leftover can be among the active messages or be the next to
        // transfer, so both are gathered.
        List<OMS2OMSMessage> left = new ArrayList<OMS2OMSMessage>();
        for (Object o : service.getActiveOutgoingMessages()) left.add((OMS2OMSMessage) o);
        OMS2OMSMessage next = service.getNextMessageToTransfer();
        if (next != null) left.add(next);
        assertEquals(1, left.size());
        assertEquals(new JobLocator(7L, 13L), ((GetDestinationJobStatus_CMD) left.get(0).getObject()).getSourceJobLocator());
        service.transferComplete(left.get(0));
        // Once the survivor completes, neither queue holds anything.
        assertNull(service.getNextMessageToTransfer());
        assertTrue(service.getActiveOutgoingMessages().isEmpty());
    }

    private static int dispatcherThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Dispatcher worker threads are recognised by this name prefix.
            if (t.isAlive() && t.getName().startsWith("OMS2OMSMessageDispatcher@")) n++;
        }
        return n;
    }

    @Test
    public void dispatcherWorkersEndWhenTheServiceStopsAndComeBackAtStart() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        start(new GenericMessageProcessorInt() {
            public void processMessage(Object aMessage) {
                done.countDown();
            }
        });
        assertTrue(dispatcherThreads() > 0);

        service.stop();
        // idle workers left behind keep the JVM from exiting
        assertTrue(await(5000, () -> dispatcherThreads() == 0));

        // the same service started again processes messages
        service.start();
        // A message after the restart shows the same service and dispatcher get working again.
        service.processMessage(incoming(1L, new GetDestinationJobStatus_CMD(new JobLocator(7L, 12L))));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        waitUntilDrained();
    }
}
