/*
 * Builds the config panels from one XML with ConfigPanelFactory, then checks the top-level items,
 * the item that only shows for a value of another item, and the XML that getConfigNode writes back
 * from the panels. One properties element gives the one panel checked here, and the dependent item
 * is reached only through its parent's active children.
 */
package com.lh.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * The config dialog's model built from an XML: items by type, an item shown only for a value of
 * another one, and the XML written back from the panels.
 */
public class ConfigXmlTest {

    /**
     * The banner's type and value are in upper case, while the test expects a boolean item holding
     * Boolean.TRUE and a lower-case type and value in the written XML. The last property has no
     * name element, and the test expects it to be dropped.
     */
    static final String XML =
        "<lh><properties name='Printer'>"
        + "<property><id>host</id><name>Host name</name><value>printer-7</value></property>"
        + "<property type='BOOLEAN'><id>banner</id><name>Print banner</name><value>TRUE</value>"
        + "<dependency id='bannerText' value='true'/></property>"
        + "<property><id>bannerText</id><name>Banner text</name><value>Accounting</value></property>"
        + "<property type='list' editable='true'><id>tray</id><name>Paper tray</name><value>Tray 2</value>"
        + "<option><value>Tray 1</value><value>Tray 2</value></option></property>"
        + "<property><id>noname</id><value>dropped</value></property>"
        + "</properties></lh>";

    @Test
    public void dependentItemShownForItsValueAndWrittenBack() throws Exception {
        Element cmdNode = new SAXBuilder().build(new StringReader(XML)).getRootElement();
        List panels = ConfigPanelFactory.getConfigPanels(cmdNode, new Properties());

        assertEquals(1, panels.size());
        ConfigPanel panel = (ConfigPanel) panels.get(0);
        assertEquals("Printer", panel.getPanelName());
        List items = panel.getItems();
        // the dependent item is not at the top; the item without a name is dropped
        assertEquals(3, items.size());
        ConfigItemInt host = (ConfigItemInt) items.get(0);
        ConfigItemInt banner = (ConfigItemInt) items.get(1);
        ListConfigItem tray = (ListConfigItem) items.get(2);
        assertTrue(host instanceof DefaultConfigItem);
        assertTrue(banner instanceof BooleanConfigItem);
        assertEquals(Boolean.TRUE, banner.getValue());
        assertEquals(Arrays.asList("Tray 1", "Tray 2"), tray.getOptions());
        assertTrue(tray.isOptionsEditable());

        // The dependency element makes bannerText a child of banner, not a top-level item, and it
        // is active while banner holds true.
        ConfigItemInt bannerText = (ConfigItemInt) banner.getActiveChilds().get(0);
        assertEquals("Accounting", bannerText.getValue());
        // the check box gives a Boolean: unchecked, the text is not shown
        banner.setValue(false);
        assertEquals(Collections.emptyList(), banner.getActiveChilds());
        // The value is set back to true so that the written XML below shows true and keeps the
        // dependency.
        banner.setValue(true);

        String written = new XMLOutputter().outputString(ConfigPanelFactory.getConfigNode(panels));
        // The expected text has the attributes in the order the outputter writes them: value
        // before id.
        assertTrue(written, written.contains("<property type=\"boolean\"><id>banner</id><name>Print banner</name>"
            + "<value>true</value><dependency value=\"true\" id=\"bannerText\" /></property>"));
        // The dependent item is written back as its own property element after its parent.
        assertTrue(written, written.contains("<property><id>bannerText</id><name>Banner text</name><value>Accounting</value></property>"));
    }
}
