/*
 * Creates XStream serializers that accept only permitted types: createSerializer builds one,
 * applies setupSecurity, then maps the element name "create-printer-command" to CreatePrinter_CMD.
 * setupSecurity first applies XStream's default security and then allows classes matched by three
 * package wildcards.
 */
package com.lh.spooler.xstream;

import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.printer.command.CreatePrinter_CMD;

public class XStreamFactory {

    private static final String SPOOLER_LEGACY_CLASSES = "com.lh.spooler.**";

    private static final String SPOOLER_CLASSES = "de.welreren.spooler.**";

    private static final String OMS_CLASSES = "com.welreren.oms.**";

    public static XStream createSerializer() {

        // configure serializers used by PFS
        final XStream serializer = new XStream();
        setupSecurity( serializer );
        serializer.alias( "create-printer-command", CreatePrinter_CMD.class );


        return serializer;
    }

    public static void setupSecurity( XStream xstream ) {
        XStream.setupDefaultSecurity( xstream );
        // In XStream wildcards "**" matches classes in subpackages at any depth, while "*" would
        // stop at one package level.
        xstream.allowTypesByWildcard( new String[] {
            SPOOLER_LEGACY_CLASSES,
            SPOOLER_CLASSES,
            OMS_CLASSES } );
    }
}
