package de.welreren.spooler.remote.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.printerstatus.PrinterStatus;
import com.lh.printerstatus.SnmpPrinterStandIn;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The status of a RAW printer as the clients ask it (RemotePrinterStatusQuery), read over SNMP
 * from a stand-in agent on 127.0.0.1:161 through the server's printer status daemon.
 */
public class RemotePrinterStatusQueryTest {

    private final SpoolerInt before = Spooler.getSpoolerInstance();

    @After
    public void tearDown() {
        Spooler.setSpoolerInstance(before);
    }

    @Test
    public void statusOfARawPrinterIsReadFromItsSnmpAgent() throws Exception {
        final PrinterManagerImpl manager = new PrinterManagerImpl(new RAMPrinterDAO(), new RAMQueueDAO());
        final PrinterStatus daemon = new PrinterStatus(true, Paths.get("config"));
        Spooler.setSpoolerInstance((SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    if ("getPrinterManager".equals(aMethod.getName())) {
                        return manager;
                    }
                    return "getPrinterStatusDaemon".equals(aMethod.getName()) ? daemon : null;
                }
            }));
        RAWPrinterDriverDescriptor raw = PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor();
        raw.setHostName("127.0.0.1");
        PrinterDescriptor printer = new PrinterDescriptor();
        printer.setName("laser");
        printer.setDriverDescriptor(raw);
        PrinterLocator locator = manager.createPrinter(printer);

        Map<String, Object> mib = new HashMap<String, Object>();
        mib.put("1.3.6.1.2.1.2.2.1.7.1", 1);
        mib.put("1.3.6.1.2.1.25.3.2.1.3.1", "Stand-in Laser");
        mib.put("1.3.6.1.2.1.25.3.5.1.1.1", 4);                 // printing
        mib.put("1.3.6.1.2.1.43.16.5.1.2.1.1", "PRINTING");
        mib.put("1.3.6.1.2.1.43.18.1.1.8.1.1", "Toner low");
        mib.put("1.3.6.1.2.1.43.99.0", 0);
        SnmpPrinterStandIn agent = new SnmpPrinterStandIn(161, mib);
        agent.start();
        try {
            RemotePrinterStatus status = RemotePrinterStatusQuery.createByLocator(locator).query();

            assertTrue(status.getStatus(), status.getStatus().endsWith("PRINTING"));
            assertEquals("Toner low", status.getNotice());
            assertEquals("Stand-in Laser", status.getDeviceDescription());
        } finally {
            agent.close();
        }
    }
}
