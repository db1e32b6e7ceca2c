package com.lh.gui;

import com.lh.gui.chooser.ItemChooserDialog;
import com.lh.gui.config.ConfigDialog;
import com.lh.gui.config.ConfigDialogFactory;
import com.lh.recognition.DefaultRecFunction;
import com.lh.recognition.RecognitionPanel;

import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Opens the Swing controls of the client library: the config dialog built from an XML, the
 * printer driver chooser and a recognition panel.
 * <p>
 * <code>xvfb-run -s "-screen 0 1280x800x24" java -cp ... com.lh.gui.SwingControlsExample [screenshot.png]</code>
 * <p>
 * With a file name, it takes a screenshot after two seconds and exits.
 */
public class SwingControlsExample {

    /** the config dialog: a text field, a check box with a dependent field, a list */
    static final String CONFIG_XML =
        "<lh>"
        + "<properties name='Printer'>"
        + "<property><id>host</id><name>Host name</name><value>printer-7.example</value></property>"
        + "<property type='boolean'><id>banner</id><name>Print banner</name><value>true</value>"
        + "<dependency id='bannerText' value='true'/></property>"
        + "<property><id>bannerText</id><name>Banner text</name><value>Accounting</value></property>"
        + "<property type='list' editable='true'><id>tray</id><name>Paper tray</name><value>Tray 2</value>"
        + "<option><value>Tray 1</value><value>Tray 2</value><value>Manual</value></option></property>"
        + "</properties>"
        + "</lh>";

    /** the recognition: (JOBPRINTER is LPT1) OR (SHOWNAME matches invoice.*) */
    static final String RECOGNITION_XML =
        "<Recognition><OperationList><Operator>OR</Operator>"
        + "<IS><Parameters>$JOBPRINTER LPT1</Parameters></IS>"
        + "<OperationList><Operator>AND</Operator>"
        + "<MATCHES><Parameters>$SHOWNAME invoice.*</Parameters></MATCHES>"
        + "</OperationList>"
        + "</OperationList></Recognition>";

    /** a recognition function that compares two values */
    public static class IsFunction extends DefaultRecFunction {
        public IsFunction() {
            super("IS");
        }

        protected boolean process(List<String> aValues) {
            // Case-insensitive comparison of the first two values; fewer than two values never
            // match.
            return aValues.size() > 1 && aValues.get(0).equalsIgnoreCase(aValues.get(1));
        }
    }

    /** a recognition function that matches a value against a pattern */
    public static class MatchesFunction extends DefaultRecFunction {
        public MatchesFunction() {
            super("MATCHES");
        }

        protected boolean process(List<String> aValues) {
            // The second value is a regular expression that must match the whole first value; e.g.
            // invoice.* matches "invoice-42" but not "my invoice".
            return aValues.size() > 1 && aValues.get(0).matches(aValues.get(1));
        }
    }

    public static void main(String[] args) throws Exception {
        // Both XML strings are parsed on the main thread before any window is built, so a parse
        // error ends the program before the UI starts.
        final Element configNode = new SAXBuilder().build(new StringReader(CONFIG_XML)).getRootElement();
        final org.w3c.dom.Document recognition = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(RECOGNITION_XML)));

        // Each window is built on the event dispatch thread, in the order queued here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Vector<Object> functions = new Vector<Object>();
                functions.add(new IsFunction());
                functions.add(new MatchesFunction());
                JFrame frame = new JFrame("Recognition");
                frame.getContentPane().add(new RecognitionPanel(recognition.getDocumentElement(), functions));
                // Placed below the config dialog, which opens at 20,20.
                frame.setBounds(20, 330, 260, 330);
                frame.setVisible(true);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ConfigDialog dialog = ConfigDialogFactory.getConfigDialog(configNode, new Properties());
                dialog.setTitle("Config");
                dialog.setLocation(20, 20);
                // modal: the event loop goes on in the dialog, so the next windows still open
                dialog.setVisible(true);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The owner frame is created only as a parent and is never shown.
                ItemChooserDialog chooser = new ItemChooserDialog(new JFrame(), null);
                chooser.setItems(PrinterDriverDescriptorRegistry.getDescriptorList(Locale.ENGLISH));
                chooser.setSize(420, 420);
                chooser.setVisible(true);
            }
        });

        // Without an argument the windows stay open until they are closed.
        if (args.length > 0) {
            // Waits 2.5 s so the queued windows can appear; the capture covers the whole screen.
            Thread.sleep(2500);
            Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(args[0]));
            // Exits explicitly, since the open windows would otherwise keep the program running.
            System.exit(0);
        }
    }
}
