/*
 * Maps IPP status codes to description texts that are loaded once, when the class initializes,
 * from a properties resource on the classpath. A code is formatted into a four-digit upper-case
 * hex key and looked up in that table. Any code without an entry gets a fixed fallback text. The
 * main method prints every loaded entry.
 */
package de.welreren.spooler.ipp.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ipp status codes and their descriptions, read from a property-table
 *
 */
public class IppStatusCode {
    private static Logger LOGGER = LoggerFactory.getLogger(IppStatusCode.class);
    /**
     * Declared after LOGGER because static fields initialize in textual order, and loadProperties
     * already logs through LOGGER.
     */
    protected static Properties statusCodes = loadProperties("/de/welreren/spooler/ipp/core/IppStatusCode.properties");

    /**
     * describe an ipp-statuscode by an "old style" property-table
     * 
     * @param statusCode
     * @return description of the status code or "-unknown-code-"
     */
    public static String getStatusCodeDescription(int statusCode) {
        // returns complete description (not just key-descriptor)
        return getDescription(statusCodes, "%04X", statusCode);
    }

    protected static String getDescription(Properties properties, String formatString, int value) {
        // For "%04X", the value 0x0400 gives the key "0400" and 0x040A gives "040A", so keys in
        // the table must use upper-case hex digits.
        String key = String.format(formatString, value);
        String result = properties.getProperty(key);
        if (result == null) {
            result = "-unknown-code-";
        }
        return result;
    }

    private static Properties loadProperties(String filename) {
        LOGGER.info("load " + filename);
        Properties properties = new Properties();
        try {
            InputStream inputStream = IppStatusCode.class.getResourceAsStream(filename);
            // Expects the standard key=value properties format, read as ISO-8859-1.
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException ioerror) {
            LOGGER.error("failed to load properties " + filename, ioerror);
            properties = null;
        }
        return properties;
    }

    public static void main(String[] args) {
        System.out.println("status codes:");
        for (Object key : statusCodes.keySet()) {
            System.out.println(key + " = " + statusCodes.getProperty((String) key));
        }
    }

}
