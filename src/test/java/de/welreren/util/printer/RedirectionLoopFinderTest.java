/*
 * Tests RedirectionLoopFinder.hasRedirectionLoop(from, to, finder). It tells whether redirecting
 * printer `from` to `to` would make a circle by following redirection locators through a
 * PrinterDescriptorFinderInt. Here the finder is a map filled by printer(), and redirect() sets a
 * descriptor's redirection locator, so each test builds its chains in memory.
 */
package de.welreren.util.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A redirection that would send a printer's jobs round in a circle is refused.
 */
public class RedirectionLoopFinderTest {

    private final Map<PrinterLocator, PrinterDescriptor> printers = new HashMap<PrinterLocator, PrinterDescriptor>();

    /**
     * Lookups go through the same map that printer() fills, so an unknown locator gives null.
     */
    private final PrinterDescriptorFinderInt finder = new PrinterDescriptorFinderInt() {
        public PrinterDescriptor findByLocator(PrinterLocator aLocator) {
            return printers.get(aLocator);
        }
    };

    /**
     * Creates a printer with no redirection and registers it for the finder.
     */
    private PrinterLocator printer(long aId) {
        PrinterDescriptor d = new PrinterDescriptor();
        PrinterLocator l = new PrinterLocator(aId);
        d.setPrinterLocator(l);
        printers.put(l, d);
        return l;
    }

    private void redirect(PrinterLocator aFrom, PrinterLocator aTo) {
        printers.get(aFrom).setRedirectionLocator(aTo);
    }

    @Test
    public void redirectionBackIntoItsOwnChainIsALoop() throws Exception {
        PrinterLocator a = printer(1), b = printer(2), c = printer(3), d = printer(4), e = printer(5);
        redirect(b, c);
        redirect(c, d);
        redirect(d, e);
        redirect(e, a);

        // Redirecting a printer to itself is a loop at once.
        assertTrue(RedirectionLoopFinder.hasRedirectionLoop(a, a, finder));
        // d already goes to e, so e to d closes d -> e -> d.
        assertTrue(RedirectionLoopFinder.hasRedirectionLoop(e, d, finder));
        // b leads through c to d, so d to b closes the circle.
        assertTrue(RedirectionLoopFinder.hasRedirectionLoop(d, b, finder));
        // a -> b -> c -> d -> e -> a
        assertTrue(RedirectionLoopFinder.hasRedirectionLoop(a, b, finder));
        // a target whose chain already circles (b -> c -> d -> e -> a -> b) is refused and the
        // search ends
        redirect(a, b);
        PrinterLocator x = printer(9);
        // x is not in the circle c -> d -> e -> a -> b -> c, yet the call must return true and not
        // follow that circle forever.
        assertTrue(RedirectionLoopFinder.hasRedirectionLoop(x, c, finder));
    }

    @Test
    public void redirectionToAChainThatEndsIsNoLoop() throws Exception {
        PrinterLocator a = printer(1), b = printer(2), c = printer(3), d = printer(4), x = printer(9);
        redirect(b, c);
        redirect(c, d);

        // b's chain ends at d without reaching a.
        assertFalse(RedirectionLoopFinder.hasRedirectionLoop(a, b, finder));
        // a has no redirection, so the chain stops at once.
        assertFalse(RedirectionLoopFinder.hasRedirectionLoop(x, a, finder));
        // removing a redirection is never a loop
        assertFalse(RedirectionLoopFinder.hasRedirectionLoop(a, null, finder));
    }
}
