package com.lh.gui.config;

import java.util.Properties;

import javax.swing.JFrame;

import org.jdom.Element;

public class ConfigDialogFactory {
	/**
	 * Erzeugt ein ConfigDialog (Frame)
	 * 
	 * @param cmdNode Configurationsnode der kodiert und erzeugt werden soll.
	 * @return ConfigDialog
	 */
	public static ConfigDialog getConfigDialog( Element cmdNode, Properties properties) {
		// Each dialog gets a new, never-shown JFrame as owner and an empty title.
		return new ConfigDialog( new JFrame(), "", ConfigPanelFactory.getConfigPanels( cmdNode, properties), properties);
	}
	
	/**
	 * Erzeugt einen Configurationsnode
	 * 
	 * @param dialog ConfigDialog aus welchem der Node erzeugt werden soll
	 * @return Element (Node) mit den Configdaten
	 */
	public static Element getConfigNode( ConfigDialog dialog) {
		// Reads the values back from the panels; meant to be called after the dialog closes, once
		// isSet() has been checked.
		return ConfigPanelFactory.getConfigNode( dialog.getConfigPanels());
	}
}
