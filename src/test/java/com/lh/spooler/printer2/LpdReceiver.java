/*
 * Serves one LPD connection as a print server would. It reads the receive-job line and then each
 * subcommand line, and it acknowledges every step with a single zero byte. For each file it reads
 * exactly the announced number of bytes, and it records the queue name and each file's text in
 * arrival order until the client closes the connection.
 */
package com.lh.spooler.printer2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small LPD receiver (RFC 1179) for tests: takes one connection, accepts the queue and each
 * control and data file.
 */
public final class LpdReceiver {

    private LpdReceiver() {
    }

    /** what arrived: "queue:<name>", then "control:<content>" and "data:<content>" in arrival order */
    public static List<String> receive(ServerSocket aServer) throws IOException {
        List<String> got = new ArrayList<String>();
        try (Socket s = aServer.accept()) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // substring(1) drops the command byte in front of the queue name.
            got.add("queue:" + readLine(in).substring(1));
            out.write(0);
            out.flush();
            for (String line; (line = readLine(in)) != null;) {
                // A subcommand line is a code byte, the byte count, a space and the file name; for
                // a line whose text after the code is "21 cfA001host", the count parsed is 21.
                int length = Integer.parseInt(line.substring(1).split(" ")[0]);
                out.write(0);
                out.flush();
                byte[] content = new byte[length];
                // read may return fewer bytes than asked, so the loop runs until length bytes are
                // in; an end of stream before that is an error.
                for (int read = 0, n; read < length; read += n) {
                    n = in.read(content, read, length - read);
                    if (n < 0) {
                        throw new IOException("connection closed in a file");
                    }
                }
                in.read(); // the closing 0
                // Subcommand code 2 announces a control file; any other code is recorded as data.
                got.add((line.charAt(0) == 2 ? "control:" : "data:") + new String(content, StandardCharsets.ISO_8859_1));
                out.write(0);
                out.flush();
            }
        }
        return got;
    }

    private static String readLine(InputStream aIn) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = aIn.read()) != -1 && c != '\n') {
            line.write(c);
        }
        // Returns null only when the stream ended before any byte of a new line; an unterminated
        // last line is still returned.
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
