/*
 * Shows a label and a combo box of locales listed by their display names, and passes the chosen
 * locale to registered LanguageListeners whenever the combo box reports an item change. A map from
 * display name to Locale links each entry in the combo box back to its locale, so adding, removing
 * and selecting all go through the display name. Both setSelectedLanguage and adding the first
 * language can reach the listeners through the combo box's item events.
 */
package com.lh.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.lh.util.Resources;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel of this class provides the list of the supported languages available for user
 */
public class LanguagePanel extends JPanel implements ItemListener {
    /**
     * Keys are display names in the default locale. Two locales with the same display name share
     * one map entry, while the combo box lists the name twice.
     */
    private Map languages = new HashMap();
    private List listenerList = new ArrayList();
    private ResourceBundle resourceBundle;
    private JComboBox inputLanguage;
    private JLabel labelInputLanguage;
    public static final String LABEL_CHOOSE_LANGUAGE = "!Please choose language";
    public static final String LABEL_CHOOSE_LANGUAGE_KEY = "label.language.chooseLanguage";

    public LanguagePanel(ResourceBundle rb) {
        resourceBundle = rb;
        initWidgets();
        createGUI();
    }

    private void initWidgets() {
        inputLanguage = new JComboBox();
        inputLanguage.addItemListener(this);
        labelInputLanguage = new JLabel(getResource(LABEL_CHOOSE_LANGUAGE_KEY, LABEL_CHOOSE_LANGUAGE));
    }

    public String getResource(String key, String defValue) {
        return Resources.getResource(resourceBundle, key, defValue);
    }

    public void setResourceBundle(ResourceBundle resource) {
        resourceBundle = resource;
        updateGUI();
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void addLanguage(Locale locale) {
        // Adding to an empty combo box selects the new item, which fires an item event and so
        // notifies the listeners.
        String key = locale.getDisplayName();
        languages.put(key, locale);
        inputLanguage.addItem(key);
        updateGUI();
    }

    public void removeLanguage(Locale locale) {
        languages.remove(locale.getDisplayName());
        inputLanguage.removeItem(locale.getDisplayName());
        updateGUI();
    }

    /**
     * The order follows HashMap iteration, not the order in which languages were added.
     */
    public Locale[] getLanguages() {
        Set set = languages.entrySet();
        Locale[] l = new Locale[set.size()];
        Iterator it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            l[i] = (Locale) ((Map.Entry) it.next()).getValue();
            i++;
        }
        return l;
    }

    public Locale getSelectedLanguage() {
        // Returns null when nothing is selected.
        return (Locale) languages.get(inputLanguage.getSelectedItem());
    }

    public void setSelectedLanguage(Locale l) {
        inputLanguage.setSelectedItem(l.getDisplayName());
    }

    protected void updateGUI() {
        inputLanguage.repaint();
    }

    protected void createGUI() {
        String columns = "right:default, 3dlu, fill:pref:grow";
        String rows = "fill:default";
        FormLayout layout = new FormLayout(columns, rows);
        PanelBuilder builder = new PanelBuilder(this, layout);
        builder.setDefaultDialogBorder();
        // Obtain a reusable constraints object to place components in the grid.
        CellConstraints cc = new CellConstraints();
        builder.add(labelInputLanguage, cc.xy(1, 1)); // column 1, row 1.
        builder.add(inputLanguage, cc.xy(3, 1)); // column 3, row 1.
    }

    public void fireLanguageEvent() {
        for (Iterator it = listenerList.iterator(); it.hasNext();) {
            LanguageListener l = (LanguageListener) it.next();
            // The selected item is read again for each listener; a listener receives null if that
            // item has no map entry.
            String key = (String) inputLanguage.getSelectedItem();
            l.languageChanged((Locale) languages.get(key));
        }
    }

    public void addLanguageListener(LanguageListener l) {
        listenerList.add(l);
    }

    public void removeLanguageListener(LanguageListener l) {
        listenerList.remove(l);
    }

    /**
     * A selection change produces both a deselect and a select event, so the listeners are called
     * for each of them.
     */
    public void itemStateChanged(ItemEvent e) {
        fireLanguageEvent();
    }
}
