package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Titled panel that stacks one view per item in a single growing column.
 */
public class ConfigPanel extends JPanel {
	/** Liste mit den ConfigItems */
	private List configItems;
	/** Name des ConfPanels */
	private String name;
	/** Standardwerte fuer das Layout */
	private static final Size GAP_X = Sizes.dluX( 3);
	private static final Size GAP_Y = Sizes.dluY( 3);
	private static final Size WIDGETS_HEIGHT = Sizes.dluY( 16);
	private static final Size FIRST_COLUMN_WIDTH = Sizes.DEFAULT;
	/** Der Abstand zwischen den Spalten */
	private Size cellSpacingX;
	/** Der Abstand zwischen den Reihen */
	private Size cellSpacingY;
	/** Hoehe der Widgets */
	private Size widgetHight;
	/** Breite der ersten Spalte */
	private Size firstColumnWidth;
	/** Der Border des Panels */
	private Border panelBorder;
	/** Properties fuer die config */
	private Properties properties;
	/**
	 * Tandard Konstruktor
	 * 
	 * @param name Name des ConfPanels
	 * @param configItems Liste mit den Items
	 */
	public ConfigPanel( String name, List configItems, Properties properties) {
		this.configItems = configItems;
		this.name = name;
		this.cellSpacingX = GAP_X;
		this.cellSpacingY = GAP_Y;
		this.widgetHight = WIDGETS_HEIGHT;
		this.firstColumnWidth = FIRST_COLUMN_WIDTH;
		this.properties = properties;
		
		panelBorder = Borders.TABBED_DIALOG_BORDER;
		// Must stay last, because createGUI reads the fields assigned above.
		createGUI();
	}
	
	/**
	 * Erzeugt die FormLayouts
	 * 
	 */
	public void createGUI() {
		String columns = "fill:default:grow";
		String rows = "default";
		FormLayout layout = new FormLayout( columns, rows);
		DefaultFormBuilder builder = new DefaultFormBuilder( this, layout);
		// The title is read at build time, so setPanelName takes effect only after updateGUI.
		builder.setBorder( new TitledBorder( name));
		
		for (Iterator it = configItems.iterator(); it.hasNext();) {
			ConfigItemInt item = (ConfigItemInt)it.next();
			AbstractConfigItemView view = createConfigItemView( item);
			view.setFirstColumnWidth(getFirstColumnWidth());
			// Each view was built in its constructor with the default width; this rebuilds it with
			// the panel's width.
			view.updateGUI();
			builder.append(view);
		}
	}
	
	public AbstractConfigItemView createConfigItemView( ConfigItemInt anItem) {
		return ConfigItemViewFactory.getView(anItem, properties);
	}
	
	// nun kommen, die gets und sets
	
	/**
	 * Updatet das GUI 
	 */
	public void updateGUI() {
		// removeAll is needed because the builder appends directly into this panel.
		removeAll();
		createGUI();
		revalidate();
	}
	
	/**
	 * Gibt den Name zurueck
	 * 
	 * @return Name des Panels
	 */
	public String getPanelName() {
		return name;
	}
	
	/**
	 * Setzt den Name des panels
	 */
	public void setPanelName( String aName) {
		name = aName;
	}
	
	/**
	 * Gibt den Border des Panels zurueck.
	 * 
	 * @return Border des Panels.
	 */
	public Border getPanelBorder() {
		return panelBorder;
	}
	
	/**
	 * Setzt den Border des Panels.
	 * 
	 * @param panelBorder Border des Panels.
	 */
	public void setPanelBorder(Border panelBorder) {
		this.panelBorder = panelBorder;
	}
	
	/**
	 * Gibt die CellSpacing X zurueck.
	 * 
	 * @return cellSpacingX Size des CellSpacing X
	 */
	public Size getCellSpacingX() {
		return cellSpacingX;
	}
	
	/**
	 * Setzt den CellSpacing X.
	 * 
	 * @param cellSpacingX Size des CellSpacing X
	 */
	public void setCellSpacingX( Size cellSpacingX) {
		this.cellSpacingX = cellSpacingX;
	}

	/**
	 * Gibt die CellSpacing Y zurueck.
	 * 
	 * @return cellSpacingY Size des CellSpacing Y
	 */
	public Size getCellSpacingY() {
		return cellSpacingY;
	}

	/**
	 * Setzt den CellSpacing Y.
	 * 
	 * @param cellSpacingY Size des CellSpacing Y
	 */
	public void setCellSpacingY( Size cellSpacingY) {
		this.cellSpacingY = cellSpacingY;
	}

	/**
	 * Gibt die Breite der ersten Spalte zurueck.
	 * 
	 * @return Breite der ersten Spalte
	 */
	public Size getFirstColumnWidth() {
		return firstColumnWidth;
	}

	/**
	 * Setzt die Breite der ersten Spalte.
	 * 
	 * @param firstColumnWidth Breite der ersten Spalte.
	 */
	public void setFirstColumnWidth( Size firstColumnWidth) {
		this.firstColumnWidth = firstColumnWidth;
	}

	/**
	 * Gibt die Hoehe der Widgets zurueck.
	 * 
	 * @return Hoehe der Widgets.
	 */
	public Size getWidgetHeight() {
		return widgetHight;
	}

	/**
	 * Setzt die Hoehe der Widgets.
	 * 
	 * @param height Hoehe der Widgets als Size.
	 */
	public void setWidgetHeight(Size height) {
		widgetHight = height;
	}
	
	/**
	 * Fuegt ein ConfigItem hinzu
	 * 
	 * @param item welches hinzugefuegt wird
	 */
	public void addItem( ConfigItemInt item) {
		// The list is the caller's own list; changes appear only after updateGUI.
		configItems.add( item);
	}
	
	/**
	 * Entfernt ein ConfigItem
	 * 
	 * @param item welches entfernt werden soll
	 */
	public void removeItem( ConfigItemInt item) {
		configItems.remove(item);
	}
	
	/**
	 * Gibt die aktuelle ConfigItemliste des Panels zurueck.
	 * 
	 * @return Liste mit den aktuellen ConfigItems
	 */
	public List getItems() {
		return configItems;
	}
	
	/**
	 * Deaktiviert alle Comps des Panels
	 */
	public void disablePanel() {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			// The cast holds for the views added in createGUI. setEnabled does not propagate, so
			// widgets nested inside each view keep their state.
			JComponent c = (JComponent)components[i];
			c.setEnabled(false);
		}
		setEnabled(false);
	}
	
	/**
	 * Aktiviert alle Comps des Panels
	 */
	public void enablePanel() {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			JComponent c = (JComponent)components[i];
			c.setEnabled(true);
		}
		setEnabled(true);
	}
	
}
