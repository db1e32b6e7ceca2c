/*
 * Runs a UDP responder thread that answers discovery datagrams. Each reply is a fixed message made
 * of this host's name, its address and the two version strings, separated by slashes. The
 * constructor binds the socket, builds the reply bytes once and starts the thread itself. The loop
 * then receives each request and reads an optional reply port from the text after a colon. It
 * sends the message back to the sender's address on that port, or on 7034 by default.
 */
package com.lh.spooler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class BroadCastReceiver extends Thread {

    private static final Logger log = Logger.getLogger("spooler.broadcast-receiver");

    DatagramSocket dSocket;
    DatagramPacket dPacket;
    byte[] dBuf = new byte[200];
    byte[] msg;

    public BroadCastReceiver(int receiverPort, InetAddress localAddress) {
        String IPMsg = "127.0.0.1";
        try {
            dSocket = new DatagramSocket(receiverPort, localAddress);
            dPacket = new DatagramPacket(dBuf, dBuf.length);
            try {
                IPMsg = localAddress.getHostName() + "/" + localAddress.getHostAddress();
            } catch (Exception e) {
                System.err.println("kein Netzwerk gefunden");
                // Ends the whole process if the host name or address cannot be read.
                System.exit(-45);
            }
            IPMsg = IPMsg + "/" + OMSSpoolerVersion.getVersion() + "/" + OMSSpoolerVersion.getSwingApiVersion();
            msg = IPMsg.getBytes();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.setName("BroadCastReceiver");
        start();
    }

    @Override
    public void run() {
        while (true) {
            DatagramPacket hi;

            try {
                //wait for receipt of a broadcast message:
                dBuf = new byte[200];
                dPacket = new DatagramPacket(dBuf, dBuf.length);
                dSocket.receive(dPacket);
                hi = new DatagramPacket(msg, msg.length);
                String bufString = new String(dBuf);

                int index = bufString.indexOf(0);
                if (index != -1)
                    bufString = bufString.substring(0, index);
                // A request reads as "name:port". For example "pc1:7040" logs pc1 and replies to
                // port 7040, while a request without a colon keeps the default port.
                index = bufString.indexOf(':');
                String ClientAdress = bufString;
                String sendPortStr = null;

                if (index != -1) {
                    ClientAdress = bufString.substring(0, index);
                    sendPortStr = bufString.substring(index + 1);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Anfrage von " + ClientAdress);
                }
                // The reply goes to the packet's source address. The name part of the payload is
                // only logged.
                hi.setAddress(dPacket.getAddress());
                int sendPort = 7034;
                try {
                    if (sendPortStr != null)
                        sendPort = Integer.parseInt(sendPortStr);
                } catch (Exception ex) {
                    System.err.println("sendPortStr=" + sendPortStr);
                    ex.printStackTrace();
                }
                hi.setPort(sendPort);
                try {
                    dSocket.send(hi);
                } catch (IOException ex) {
                    System.err.println("Anwortversuch gescheitert");
                }
            }
            catch (IOException e) {
                System.err.println("Fehler beim Warten auf BroadCastVerbindungen:");
                e.printStackTrace();
            }
        }
    }
}
