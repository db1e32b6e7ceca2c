package com.lh.spooler.cluster;

import com.lh.spooler.SpoolerInt;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

public class UDPReporter extends AbstractReporter implements Runnable
{
    private final int port;
    private final long sleep;
    private InetAddress address;
    private DatagramSocket socket;

    public UDPReporter(SpoolerInt aSpooler, Properties aProperties)
    {
        super(aSpooler);

        port = Integer.parseInt(aProperties.getProperty("spooler.cluster.udp-port", "10800"));
        // The period property is in seconds and becomes milliseconds here; the default 5 gives
        // 5000.
        sleep = 1000 * Integer.parseInt(aProperties.getProperty("spooler.cluster.report-period", "5"));
    }

    public String getName()
    {
        return "UDPReporter";
    }

    public void setUp() throws Exception
    {
        address = InetAddress.getByName("127.0.0.1");
        socket = new DatagramSocket();

        log.info("udp-reporter started");
    }

    public void mainLoop()
    {
        while (!isStop())
        {
            try
            {
                String message = checkSystem();
                byte[] data = message.getBytes();
                socket.send(new DatagramPacket(data, data.length, address, port));
                if (log.isDebugEnabled()) log.debug("message sent [" + message + "]");

                if (!isStop())
                    Thread.currentThread().sleep(sleep);
            }
            catch (Exception e)
            {
                // Any failure, including an interrupt during sleep, is logged and the loop carries
                // on, so only stop() ends it.
                log.error("can't send message", e);
            }
        }
    }

    private String checkSystem() throws Exception
    {
        return "free memory: " + Runtime.getRuntime().freeMemory();
    }

    public void tearDown()
    {
        if (socket != null) socket.close();
        log.info("udp-reporter stopped");
    }
}
