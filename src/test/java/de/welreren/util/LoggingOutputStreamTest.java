/*
 * Checks that a LoggingOutputStream behind an autoflushing PrintStream turns each ended line into
 * one log4j event at the level it was given, and that a line with no end reaches the logger only
 * when the stream closes. The second test has the appender print back into the same stream and
 * expects that to add no event. Both tests collect events in `lines` through an anonymous appender
 * on one shared named logger, and tearDown removes that appender so each test starts with none.
 */
package de.welreren.util;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * System.out and System.err of the server go to log4j line by line (Spooler.main without -stdfile).
 */
public class LoggingOutputStreamTest {

    private final Logger logger = Logger.getLogger("test.logging-output-stream");
    private final List<String> lines = new ArrayList<String>();

    @After
    public void tearDown() {
        logger.removeAllAppenders();
    }

    @Test
    public void printedLinesBecomeLogEvents() {
        // Without this, events would also go to the appenders of parent loggers such as root.
        logger.setAdditivity(false);
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent aEvent) {
                lines.add(aEvent.getLevel() + ":" + aEvent.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        PrintStream out = new PrintStream(new LoggingOutputStream(logger, Level.ERROR), true);

        out.println("first");
        // "\r\n" ends the line as one line end, so no empty event follows "second".
        out.print("second\r\n");
        out.println();
        out.print("third, not yet ended");

        // Trace: "first" and "second" give events, the empty line from println() gives none, and
        // the unended third text is still held, so the count is 2.
        assertEquals(2, lines.size());
        assertEquals("ERROR:first", lines.get(0));
        assertEquals("ERROR:second", lines.get(1));
        // Closing the stream hands the held partial line to the logger as a third event.
        out.close();
        assertEquals("ERROR:third, not yet ended", lines.get(2));
    }

    /** an appender that writes into the redirected stream again must not loop */
    @Test
    public void loggingBackIntoTheStreamDoesNotLoop() {
        logger.setAdditivity(false);
        // The one-element array lets the appender reach a stream that is only created after the
        // appender is added.
        final PrintStream[] stream = new PrintStream[1];
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent aEvent) {
                lines.add(aEvent.getRenderedMessage());
                // This println runs while the stream is still writing "once", so the echo must be
                // dropped rather than logged again.
                stream[0].println("echo " + aEvent.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        stream[0] = new PrintStream(new LoggingOutputStream(logger, Level.INFO), true);

        stream[0].println("once");

        assertEquals(1, lines.size());
    }
}
