package de.welreren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Kopiert Daten blockweise auf einen Ausgabestrom und hört auf, sobald der RuntimeController
 * abgebrochen ist. Der Aufrufer prüft danach selbst isCanceled().
 */
public class PFCopyUtils {

    private static final int BUFFER_SIZE = 4096;

    private PFCopyUtils() {
    }

    /**
     * kopiert den Eingabestrom bis zum Ende oder bis zum Abbruch
     *
     * @return Anzahl der geschriebenen Bytes
     */
    public static long copy(InputStream aInput, OutputStream aOutput, RuntimeController aController) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // The flag is checked before each read. After cancelling, at most the block already read
        // is still written. A null controller never cancels.
        while (!isCanceled(aController) && (n = aInput.read(buffer)) != -1) {
            aOutput.write(buffer, 0, n);
            count += n;
        }
        // Flushed even after a cancel, so the bytes written so far reach the stream.
        aOutput.flush();
        return count;
    }

    /**
     * schreibt den String (ISO-8859-1, wie PJL-Kommandos) auf den Ausgabestrom, außer wenn abgebrochen
     *
     * @return Anzahl der geschriebenen Bytes
     */
    public static long copy(String aInput, OutputStream aOutput, RuntimeController aController) throws IOException {
        // Null or a cancel returns 0 without writing or flushing anything.
        if (aInput == null || isCanceled(aController)) {
            return 0;
        }
        // Characters outside ISO-8859-1 are written as '?'.
        byte[] bytes = aInput.getBytes("ISO-8859-1");
        aOutput.write(bytes);
        aOutput.flush();
        return bytes.length;
    }

    private static boolean isCanceled(RuntimeController aController) {
        return aController != null && aController.isCanceled();
    }
}
