package com.lh.gui.config;

import java.util.List;

/**
 * Contract for a configurable item with a value and children keyed by value. getActiveChilds
 * returns the children stored under the current value; getChilds returns all of them.
 */
public interface ConfigItemInt {
	/**
	 * Fuegt ein aktiv abhaengiges item hinzu.
	 * 
	 * @param key Key fuer das Mapping
	 * @param activeItem ein Aktiv abhaengiges ConfigItem
	 */
	public void addChild( Object key, ConfigItemInt activeItem);
	
	/**
	 * Gibt die Id des items zurueck.
	 * 
	 * @return id des items
	 */
	public Object getId();
	
	/**
	 * Gibt die abhaengigen Items zurueck.
	 * 
	 * @return abhaengigen Items
	 */ 
	public List getChilds();
	
	/**
	 * Gibt die aktiven Childs zurueck.
	 * 
	 * @return abhaengigen und angezeigten Items
	 */ 
	public List getActiveChilds();
	
	/**
	 * Gib an ob das COnfigItem abhaenige ConfigItems besitzt
	 * 
	 * @return Hat den das ConfigItem abhaengige Kinder
	 */
	public boolean hasChilds();
	
	/**
	 * Gibt den Namen des Items zurue.
	 * 
	 * @return Name des Items
	 */
	public String getName();
	
	/**
	 * Gibt den value des Items zurueck.
	 * 
	 * @return Value des Items
	 */
	public Object getValue();
	
	/**
	 * Entferent ein Kind 
	 * 
	 * @param key Der Key zu dem das Kind gehoert
	 * @param activeItem Kind
	 */
	public void removeChild( Object key, ConfigItemInt activeItem);
	
	/**
	 * Loescht alle Kinder.
	 */
	public void removeAllChilds();
	
	/**
	 * Setzt den Name des ConfigItems
	 * 
	 * @param name Bezeichnung des Items
	 */
	public void setName( String name);
	
	/**
	 * Setzt den Wert des ConfigItems
	 * 
	 * @param value neuer Wert des Items
	 */ 
	
	public void setValue( Object value);

}
