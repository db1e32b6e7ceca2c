/*
 * Runs the spooler's client server. It accepts TCP connections on port 7033 at the configured
 * local address and wraps each socket in a started Connection. If binding there fails, it binds on
 * all addresses and stores the local host's address in the config. jbInit starts three threads:
 * the accept loop, a BroadCastReceiver on the same port number for discovery, and MQueueProcessor.
 * MQueueProcessor queues job change events and hands each one to every open connection. stop sets
 * a flag and closes the listening socket, which ends the accept loop; run then tears down all
 * connections.
 */
package com.lh.spooler;

import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerInt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;

public class ClientDaemon implements Runnable {
    public static final int PORT = 7033;
    protected ServerSocket listen;
    protected Vector connections;
    private Thread connect;
    private InetAddress localAddress = null;
    private MQueueProcessor mqueueProcessor;
    private SpoolerInt spooler;
    private volatile boolean stopMe;

    public ClientDaemon(SpoolerInt spooler) {
        this.spooler = spooler;
        try {
            localAddress = InetAddress.getByName(spooler.getConfig().getLocalAddress());
            // 150 is the backlog of pending connections; the socket accepts only on the configured
            // address.
            listen = new ServerSocket(PORT, 150, localAddress);
        }
        catch (IOException e) {
            System.err.println("Fehler beim Erzeugen des Sockets auf der Adresse:"
                        + spooler.getConfig().getLocalAddress());
            try {
                localAddress = InetAddress.getLocalHost();

                listen = new ServerSocket(PORT);
                // The fallback address is saved to the config only when it is not the loopback
                // address.
                if (!localAddress.getHostAddress().equals("127.0.0.1")) {
                    spooler.getConfig().setLocalAddress(localAddress.getHostAddress());
                    spooler.getConfig().save();
                }
            }
            catch (Exception ex) {
                System.err.println("Fehler beim Erzeugen des Sockets auf Locale Adresse");
                ex.printStackTrace();
                System.exit(1);
            }
        }
        try {
            jbInit();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        connections = new Vector();
        connect = new Thread(this, "Wait_ClientConnect");

        // The flag is cleared before the accept thread starts, so the loop does not end at once.
        stopMe = false;
        mqueueProcessor = new MQueueProcessor(this, spooler.getJobHandler());
        // The receiver thread starts in its own constructor, so no reference to it is kept here.
        new BroadCastReceiver(PORT, localAddress);
        connect.start();
    }

    public void stop() {
        // Setting the flag first lets run treat the exception from the closed socket as a normal
        // shutdown instead of calling System.exit.
        stopMe = true;
        try {

            connect.interrupt();
            // interrupt does not unblock ServerSocket.accept, so the listen socket is closed to
            // make the blocked accept throw and end the accept loop.
            listen.close();
            // notifyAll without holding the monitor throws IllegalMonitorStateException, which the
            // catch swallows.
            connect.notifyAll();
            connect = null;
        }
        catch (Exception e) {

        }
    }

    @Override
    public void run() {
        System.out.println("ClientDaemon is up.");
        try {
            while (!stopMe) {
                Socket client = listen.accept();
                Connection c = new Connection(this, client);
                // Each connection is registered both in Connection's broadcast registry and in
                // this daemon's list; tearDown clears both.
                Connection.addBroadcastConnection(c);
                connections.addElement(c);
                c.start();
            }
        }
        catch (IOException e) {
            if (!stopMe) {
                System.err.println("Fehler beim Warten auf Verbindungen:" + e);
                // Any I/O failure on accept ends the process unless the daemon is stopping.
                System.exit(1);
            }
        }
        catch(Exception e) {

        }
        tearDown();
        System.out.println("ClientDaemon is down.");
    }

    /**
     * Runs on the accept thread after the loop ends. It stops every tracked connection and then
     * empties the list.
     */
    protected void tearDown() {
        Connection.resetBroadcastConnection();
        Iterator it = connections.iterator();
        while(it.hasNext()) {
            Connection con = (Connection)it.next();
            con.stop();
        }
        connections.clear();
    }

    public void setJobHandler(JobHandlerInt jobHandler) {
        // Later job change events go through the new handler; the queue of events already waiting
        // is kept.
        mqueueProcessor.setJobHandler(jobHandler);
    }

    /**
     * Iterates over a snapshot of the Vector, because connection threads may modify it
     * concurrently.
     */
    public void sendtoallConnections(Document doc) {

        Object[] snapshot = connections.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            Connection c = (Connection) snapshot[i];
            c.sendDoctoQueue(doc);

        }
    }

    /**
     * Skips the connection that matches except by equals. This is typically the connection that
     * caused the change, so it does not receive its own document back.
     */
    public void sendtoallConnections(Document doc, Connection except) {

        Object[] snapshot = connections.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            Connection c = (Connection) snapshot[i];
            if (!c.equals(except)) {
                c.sendDoctoQueue(doc);
            }
        }
    }

    /**
     * Removes a single connection after interrupting its thread; other connections are not
     * affected.
     */
    public void removeConnection(Connection c) {
        c.interrupt();
        c.interrupted();
        connections.removeElement(c);
        c = null;
    }

    public SpoolerInt getSpooler() {
        return spooler;
    }

    public void informallConnections(JobChangeEvent event) {
        // Uses a snapshot so that connections which remove themselves during inform do not disturb
        // the loop.
        Object[] snapshot = connections.toArray();
        for (int i = 0; i < snapshot.length; i++) {

            Connection c = (Connection) snapshot[i];
            c.inform(event);
        }

    }

    /**
     * Single consumer of the job change queue. Producers append under the queue's monitor and call
     * notify, and this thread takes events from the head one at a time.
     */
    class MQueueProcessor extends Thread {
        ClientDaemon clientDaemon;
        JobHandlerInt jobHandler;
        /**
         * Starts with room for 20 events and grows by 20.
         */
        Vector jobChangedEvents = new Vector(20, 20);

        public MQueueProcessor(ClientDaemon clientDaemon, JobHandlerInt jobHandler) {
            this.clientDaemon = clientDaemon;
            this.jobHandler = jobHandler;
            try {
                jbInit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void jbInit() throws Exception {
            this.setName("MqueueProcessor");
            this.start();
        }

        public void setJobHandler(JobHandlerInt jobHandler) {
            this.jobHandler = jobHandler;
        }

        /**
         * Events of action 2 or 3 are always appended. For other actions the code scans backward
         * for a pending action-0 event of the same info job ID. A new action-0 event replaces that
         * event in place and keeps its position in the queue. An action-1 event removes it and is
         * appended at the tail. For example, with [A0 job5, B0 job7] queued, a new action-0 event
         * for job 7 replaces B0 at index 1.
         */
        void jobHandler_JobChanged(JobChangeEvent e) {
            synchronized (jobChangedEvents) {
                // merge with a pending event of type 0 for the same job where possible
                if (e.getAction() != 2 && e.getAction() != 3) {
                    for (int i = (jobChangedEvents.size() - 1); i > 0; i--) {
                        JobChangeEvent iEvent =
                                (JobChangeEvent) jobChangedEvents.elementAt(i);
                        if (iEvent.getAction() == 0) {
                            SpoolJob iSpj = (SpoolJob) iEvent.getSource();
                            SpoolJob eSpj = (SpoolJob) e.getSource();
                            if (iSpj.getInfoJobID() == eSpj.getInfoJobID()) {
                                if (e.getAction() == 0) {
                                    jobChangedEvents.setElementAt(e, i);
                                    jobChangedEvents.notify();
                                    return;
                                } else if (e.getAction() == 1) {
                                    jobChangedEvents.remove(i);
                                    jobChangedEvents.add(e);
                                    jobChangedEvents.notify();
                                    return;
                                }
                            }
                        }
                    }
                }
                jobChangedEvents.add(e);
                jobChangedEvents.notify();
                return;
            }
        }

        @Override
        public void run() {
            JobChangeEvent event = null;

            while (true) {
                synchronized (jobChangedEvents) {
                    // The if and the size check that follows cover a wake-up that finds the queue
                    // still empty: event stays null and the loop waits again.
                    if (jobChangedEvents.size() < 1) {
                        try {
                            jobChangedEvents.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    event = null;
                    try {
                        if (jobChangedEvents.size() > 0) {
                            event = (JobChangeEvent) jobChangedEvents.elementAt(0);
                            jobChangedEvents.removeElementAt(0);
                        }
                    } catch (Exception e) {
                        System.err.println("Fehler beim Leeren der Messagequeue\n");
                        e.printStackTrace();
                    }
                }
                // Delivery happens outside the synchronized block, so slow connections do not
                // block producers adding events.
                if (event != null) {
                    clientDaemon.informallConnections(event);
                }
            }
        }
    }
}
