package de.welreren.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * OutputStream, der alles Geschriebene zeilenweise an einen log4j-Logger weitergibt (z.B. fuer
 * System.out und System.err). Leere Zeilen werden nicht geloggt. Schreibt der Logger selbst
 * wieder in diesen Stream (z.B. ein ConsoleAppender auf System.out), wird das verworfen, damit
 * keine Endlosschleife entsteht.
 */
public class LoggingOutputStream extends OutputStream {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
    private final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();
    private boolean closed = false;

    public LoggingOutputStream(Logger aLogger, Level aLevel) {
        if (aLogger == null) {
            throw new IllegalArgumentException("logger can't be NULL");
        }
        if (aLevel == null) {
            throw new IllegalArgumentException("level can't be NULL");
        }
        this.logger = aLogger;
        this.level = aLevel;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        // The flag is set only while flushLine calls the logger. Anything the logger writes back
        // into this stream on the same thread is dropped here instead of recursing into another
        // log call.
        if (Boolean.TRUE.equals(logging.get())) {
            return;
        }
        // Only '\n' ends a line. With "\r\n" the '\r' stays in the buffer and flushLine strips it.
        if (b == '\n') {
            flushLine();
        } else {
            buffer.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        // PrintStream(autoflush) ruft flush() nach println(); die Zeile wurde dann schon mit '\n'
        // ausgegeben. Ein Rest ohne Zeilenende bleibt bis zum naechsten Zeilenende stehen.
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            // A rest without a line end is logged once on close. After that every write throws.
            flushLine();
            closed = true;
        }
    }

    private void flushLine() {
        // Decodes with the platform default charset. Multi-byte characters are safe because bytes
        // are only decoded once a whole line is buffered.
        String line = buffer.toString();
        buffer.reset();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        if (line.length() == 0 || line.equals(LINE_SEPARATOR)) {
            return;
        }
        logging.set(Boolean.TRUE);
        try {
            logger.log(level, line);
        } finally {
            logging.set(Boolean.FALSE);
        }
    }
}
