/*
 * Checks that the reporter built by ReporterFactory from the cluster properties sends "free
 * memory: <number>" datagrams to the configured UDP port on 127.0.0.1. A receiving socket on a
 * free port stands in for the cluster peer, and two datagrams in a row show that reports repeat.
 */
package com.lh.spooler.cluster;

import static org.junit.Assert.assertTrue;

import com.lh.spooler.SpoolerInt;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

/**
 * The cluster heartbeat: with clustering on, the reporter sends its report as a UDP datagram to
 * the configured port on this machine, once per report period.
 */
public class UDPReporterTest {

    /**
     * Every call on this spooler throws, so the test fails if the reporter uses the spooler while
     * reporting.
     */
    private static SpoolerInt spooler() {
        return (SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(), new Class<?>[] {SpoolerInt.class},
            (p, m, a) -> { throw new UnsupportedOperationException(m.getName()); });
    }

    @Test
    public void heartbeatsArriveOnTheConfiguredPort() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // receive gives up with a SocketTimeoutException after 5 seconds instead of blocking
        // forever.
        receiver.setSoTimeout(5000);
        Properties p = new Properties();
        p.setProperty("spooler.cluster.udp-port", String.valueOf(receiver.getLocalPort()));
        p.setProperty("spooler.cluster.report-period", "1");
        AbstractReporter reporter = ReporterFactory.getRepoter(spooler(), p);
        reporter.start();
        try {
            for (int i = 0; i < 2; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                receiver.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Each datagram must hold exactly "free memory: " followed by digits.
                assertTrue(message, message.matches("free memory: \\d+"));
            }
        }
        finally {
            reporter.stop();
            receiver.close();
        }
    }
}
