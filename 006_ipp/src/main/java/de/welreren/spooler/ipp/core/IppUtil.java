/*
 * Writes diagnostic output to files, either as raw bytes or as text produced by a caller-supplied
 * PrintStreamPrinter callback. A null directory resolves the name against the working directory.
 * saveBytesAndText writes both forms under one base name, so "msg" yields msg.bin and msg.txt.
 * createDirectoryIfNotExists can prepare the target directory beforehand.
 */
package de.welreren.spooler.ipp.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utility methods used by some ipp classes
 *
 */
public class IppUtil {
    private static Logger LOGGER = LoggerFactory.getLogger(IppUtil.class);

    /**
     * check for a directory and create if not exists
     *
     * @param directoryname
     * @return file representation of the given directory
     */
    public static File createDirectoryIfNotExists(String directoryname) {
        LOGGER.debug("createDirectoryIfNotExists " + directoryname);
        File dir = new File(directoryname);
        // create the directory if it does not exist yet
        if (!dir.exists()) {
            LOGGER.info("create non-existing directory: " + directoryname);
            // mkdir creates only the last name element, so parent directories must already exist.
            dir.mkdir();
        }
        return dir;
    }

    /**
     * The implementation writes its text into the given stream; saveText closes that stream
     * afterwards, so it must not be kept.
     */
    interface PrintStreamPrinter {
        void print(PrintStream printStream);
    }

    public static void saveBytesAndText(byte[] data, PrintStreamPrinter p, String directory, String filename,
            String logComment) throws IOException {

        filename += '.';
        // Runs before the text file is written; if it throws, no text file is created.
        saveBytes(data, directory, filename + "bin", logComment + " data");
        saveText(p, directory, filename + "txt", logComment + " text");
    }

    public static void saveBytes(byte[] data, String directory, String filename, String logComment) throws IOException {

        LOGGER.debug(String.format("saveBytes() directory=%s, filename=%s", directory, filename));

        if (data == null) {
            LOGGER.error("saveBytes(): data is null");
            // Replaces null with an empty array so that an empty file is still created.
            data = new byte[0];
        }

        File file = directory == null ? new File(filename) : new File(directory, filename);

        LOGGER.info(String.format("save %s: %s (%d bytes)", logComment, file.getAbsolutePath(), data.length));
        // Creates the file, or truncates an existing one, before anything is written.
        FileOutputStream fos = new FileOutputStream(file);

        if (data != null && data.length > 0) {
            fos.write(data);
        }
        fos.close();
    }

    public static void saveText(PrintStreamPrinter p, String directory, String filename, String logComment)
            throws FileNotFoundException {

        File file = directory == null ? new File(filename) : new File(directory, filename);

        LOGGER.info(String.format("save %s: %s", logComment, file.getAbsolutePath()));
        // Like the byte variant, this creates or truncates the file and throws
        // FileNotFoundException if it cannot be opened.
        PrintStream printStream = new PrintStream(file);
        p.print(printStream);
        printStream.close();
    }

}
