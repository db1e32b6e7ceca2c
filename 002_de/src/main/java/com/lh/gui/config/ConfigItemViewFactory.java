package com.lh.gui.config;

import java.util.Properties;

public class ConfigItemViewFactory {
	/**
	 * Methode zur Bekommung des ItemViews unter annahme Property leer
	 * 
	 * @param configItem Das ConfigItem, ueber welches das ItemView erzeugt werden soll.
	 * @return AbstractConfigItemView
	 */
	public static AbstractConfigItemView getView( ConfigItemInt configItem) {
		// Uses an empty Properties.
		return getView(configItem, new Properties());
	}
	
	public static AbstractConfigItemView getView( ConfigItemInt configItem, Properties properties) {
		AbstractConfigItemView view;
		if( configItem instanceof BooleanConfigItem) {
			view = new BooleanConfigItemView((BooleanConfigItem)configItem, properties);
		} else if( configItem instanceof ListConfigItem) {
			view = new ListConfigItemView((ListConfigItem)configItem, properties);
		} else {
			// Any item that is neither a Boolean nor a List item must be a DefaultConfigItem,
			// otherwise this cast throws ClassCastException.
			view = new DefaultConfigItemView( (DefaultConfigItem)configItem, properties);
		}
		return view;
	}
}
