package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;

/**
 * Checkbox view. Toggling writes the value back and, if the item has children, rebuilds the view
 * to show the children for the new value.
 */
public class BooleanConfigItemView extends AbstractConfigItemView implements ItemListener{
	/**
	 * Standard Konstruktor mit einem BooleanConfigItem.
	 * 
	 * @param configItem Boolean ConfigItem
	 * @param properties
	 */
	public BooleanConfigItemView( BooleanConfigItem configItem, Properties properties) {
		super(configItem, properties);
	}
	
	/**
	 * Erzeugt die GUI fuer das ConfigItem.
	 * Erzeugt ein FormLayout mit Label und JCheckBox.
	 */
	protected void createGUI() {
		BooleanConfigItem item = (BooleanConfigItem)getConfigItem();
		DefaultFormBuilder builder = createBuilder();
		// das Label
		getLabel().setText( item.getName());
		// Die CheckBox mit dem item Value als Selected Value gesetzt
		setWidget( new JCheckBox());
		// A null value leaves the box unchecked.
		Boolean value = (Boolean)item.getValue();
		if( value != null) { 
			((JCheckBox)getWidget()).setSelected( value.booleanValue());
		}
		((JCheckBox)getWidget()).addItemListener( this);
		// alles zum panel builder hinzufuegen
		addWidgetToGUI( getLabel(), getWidget(), builder);
		// falls childs vorhanden sind, diese ebenfalls hinzufuegen
		if( item.hasChilds()) {
			// Only the children stored under the key equal to the current Boolean value are shown.
			addChildsToGUI( item.getActiveChilds(), builder);
		}
	}

	/**
	 * Setzt den Wert des configItems.
	 * Wird durch die CheckBox-Property aufgerufen.
	 * 
	 * @param e ItemEvent
	 */
	public void itemStateChanged(ItemEvent e) {
		// ausgeloesten Event
		JCheckBox widget = ((JCheckBox)e.getSource());
		// der Wert der selected ist der aktuelle Wert der CheckBox und wird im ConfigItem geutzt.
		getConfigItem().setValue(widget.isSelected()) ;
		// Rebuilding creates a new checkbox with this listener; the old one is dropped by
		// removeAll.
		if( getConfigItem().hasChilds()) {
			// akutelle ConfigGUI neulanden 

			updateGUI();
		}
	}
	
}
