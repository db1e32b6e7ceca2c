/*
 * Consumes messages from a STOMP queue on a background thread and turns each one into a local
 * spool job. start launches the thread; run opens a connection, serves it until an error or stop,
 * closes it, waits ten seconds and reconnects, until stop sets the flag. The session is
 * transacted, so each message is committed only after its job was written and is rolled back
 * otherwise. An optional minimum gap between messages limits the message rate.
 */
package de.welreren.spooler.service.apollo;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.fusesource.stomp.jms.StompJmsConnectionFactory;
import org.fusesource.stomp.jms.StompJmsDestination;

public class ApolloInputWorker implements Runnable {

    private static final Logger log = Logger.getLogger("spooler.apollo-input-worker");

    /**
     * Size of the copy buffer and the largest chunk requested per readBytes call.
     */
    public static final int k64 = 65536;

    private SpoolerFactory factory;
    private String host;
    private int port;
    private String user = "admin";
    private String password = "password";
    private String destination = "/queue/create-job";

    private boolean stopMe;
    private Connection connection;
    private Session session;
    private MessageConsumer consumer;
    private Thread thread;
    
    private long messageTimestamp;
    /**
     * Minimum milliseconds between two handled messages; -1 turns the limit off.
     */
    private long minMessageDeltaTime = -1;

    /**
     * The thread field is never cleared, so a worker can be started only once; a second call
     * throws.
     */
    public synchronized void start() throws Exception {
        if (thread != null) {
            throw new RuntimeException("already started");
        }
        thread = new Thread(this);
        thread.setName("apollo-input-worker@" + thread.hashCode());
        stopMe = false;
        thread.start();
    }

    /**
     * Only sets the flag; the thread notices it after the current receive (up to 2 s) or
     * one-second wait step.
     */
    public void stop() {
        stopMe = true;
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public void setFactory(SpoolerFactory aFactory) {
        factory = aFactory;
    }

    private void setUp() throws Exception {
        log.info("started");
    }

    private void tearDown() {
        tearDownConnection();
        log.info("stopped");
    }

    private void setUpConnection() throws Exception {

        StompJmsConnectionFactory factory = new StompJmsConnectionFactory();
        factory.setBrokerURI("tcp://" + host + ":" + port);

        connection = factory.createConnection(user, password);
        connection.start();

        // A transacted session; under JMS the acknowledge-mode argument is ignored when transacted
        // is true.
        session = connection.createSession(true, Session.SESSION_TRANSACTED);

        Destination dest = new StompJmsDestination(destination);

        consumer = session.createConsumer(dest);

        log.info("connected to apollo-server -> " + factory.getBrokerURI());

    }

    private void tearDownConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Used for messages that are not BytesMessage: their properties are collected as in onMessage
     * and handed to producer.rollback(jobProperties) with no body file, and the message is still
     * committed. A failure rolls the session back so the message stays on the queue.
     */
    private void createErrorJob(Message aMessage) throws Exception {

        try {

            Map<String, String> jobProperties = new HashMap<>();

            Enumeration<String> propertyNames = aMessage.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                String name = propertyNames.nextElement();
                Object value = aMessage.getObjectProperty(name);
                if (value != null) {
                    jobProperties.put(name.toUpperCase(), String.valueOf(value));
                }
            }

            SpoolJobProducerFactory producerFactory = factory.getSpooler().getLocalFileSpoolJobProducerFactory();
            SpoolJobProducer producer = producerFactory.createProducer();
            producer.allocate();
            producer.rollback(jobProperties);

            session.commit();

        } catch (Exception ex) {
            session.rollback();
            throw ex;
        }

    }
    
    /**
     * Sleeps for the rest of the minimum gap since the last message. Example: gap 500 ms and last
     * message 200 ms ago gives a 300 ms sleep. The first message finds messageTimestamp 0, so it
     * never waits.
     */
    private void ensureMPMLimit() throws Exception {

        if (minMessageDeltaTime == -1) {
            return;
        }
        
        long delta = System.currentTimeMillis() - messageTimestamp;
        delta = minMessageDeltaTime - delta;
        if (delta > 0) {
            Thread.currentThread().sleep(delta);
        }
        
        // Throwing here happens before onMessage's try block, so no commit is made; doRun then
        // closes the connection.
        if (stopMe) {
            throw new RuntimeException("message-rate-watcher interrupted");
        }
        
        messageTimestamp = System.currentTimeMillis();
    }

    private void onMessage(Message aMessage) throws Exception {

        ensureMPMLimit();

        if (!(aMessage instanceof BytesMessage)) {
            createErrorJob(aMessage);
            return;
        }

        try {

            BytesMessage message = (BytesMessage) aMessage;

            Map<String, String> jobProperties = new HashMap<>();

            // Names are upper-cased, e.g. "jobType" becomes "JOBTYPE"; names differing only in
            // case collapse to one key, the last enumerated winning. Null values are skipped.
            Enumeration<String> propertyNames = message.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                String name = propertyNames.nextElement();
                Object value = message.getObjectProperty(name);
                if (value != null) {
                    jobProperties.put(name.toUpperCase(), String.valueOf(value));
                }
            }

            SpoolJobProducerFactory producerFactory = factory.getSpooler().getLocalFileSpoolJobProducerFactory();
            SpoolJobProducer producer = producerFactory.createProducer();
            String fileName = "apollo-job-data";
            try {
                producer.allocate();

                // copy the message body into the job file
                OutputStream out = null;
                try {
                    out = producer.open(fileName);

                    byte[] buf = new byte[k64];
                    int len;
                    // Reads at most min(body length, 64K) bytes per call until readBytes reports
                    // the end. Example: a 100000-byte body takes 65536, then 34464 bytes, then
                    // stops.
                    while ((len = message.readBytes(buf, message.getBodyLength() > k64 ? k64 : (int) message.getBodyLength())) > 0) {
                        out.write(buf, 0, len);
                    }

                } finally {

                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable e3) {
                        }
                    }
                }

                // The job is committed before the session, so the message is acknowledged only
                // after its job exists; any failure rolls back both.
                producer.commit(fileName, jobProperties);

            } catch (Exception ex) {
                producer.rollback();
                throw ex;
            }

            session.commit();

        } catch (Exception ex) {
            session.rollback();
            throw ex;
        }

    }

    private void serveConnection() throws Exception {

        while (!stopMe) {

            // Waits up to 2 s for a message; any exception from onMessage ends this loop and
            // causes a reconnect.
            Message msg = consumer.receive(2000);
            if (msg != null) {
                onMessage(msg);
            } else {
                waitForNextMessageRequest();
            }
        }

    }

    private void waitForNextMessageRequest() throws Exception {
        // Pauses after an empty receive, checking stopMe every second so stop takes effect
        // quickly.
        for (int i = 0; i < 5; i++) { // 5 seconds
            if (stopMe) {
                break;
            }
            Thread.sleep(1000);
        }
    }

    private void waitForReconnect() throws Exception {
        for (int i = 0; i < 10; i++) { // 10 seconds
            if (stopMe) {
                break;
            }
            Thread.sleep(1000);
        }
    }

    /**
     * The inner catches log and rethrow; the outer catch swallows the error, so the loop closes
     * the connection, waits and reconnects.
     */
    private void doRun() throws Exception {

        while (!stopMe) {

            try {

                // set up connection
                try {
                    setUpConnection();
                } catch (Exception ex) {
                    log.warn("can't connect to Apollo server: " + ex.getMessage());
                    throw ex;
                }

                // serve connection
                try {
                    serveConnection();
                } catch (Exception ex) {
                    log.warn("can't handle Apollo connection: " + ex.getMessage());
                    throw ex;
                }

            } catch (Exception ex) {
            } finally {
                // tear down connection
                tearDownConnection();
            }

            waitForReconnect();

        }
    }

    public void run() {

        try {

            setUp();
            doRun();

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {

            // Runs however run ends, so the connection is closed when the thread exits.
            tearDown();

        }
    }

    public void setHost(String aHost) {
        host = aHost;
    }

    public void setPort(int aPort) {
        port = aPort;
    }

    public void setMinMessageDeltaTime(long aMinMessageDeltaTime) {
        minMessageDeltaTime = aMinMessageDeltaTime;
    }
}
