package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.layout.Sizes;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Basiklasse fuer die Konfiguration eines Elements.
 */
public abstract class AbstractConfigItemView extends JPanel{
	
	/**Das qkonfigurierende Item*/
	private ConfigItemInt configItem;
	/** Standardwerte fuer das Layout */
	private static final Size GAP_X = Sizes.dluX( 3);
	private static final Size GAP_Y = Sizes.dluY( 3);
	private static final Size WIDGETS_HEIGHT = Sizes.DEFAULT;
	private static final Size FIRST_COLUMN_WIDTH = Sizes.DEFAULT;
	/** Der Abstand zwischen den Spalten */
	private Size cellSpacingX;
	/** Der Abstand zwischen den Reihen */
	private Size cellSpacingY;
	/** Hoehe der Widgets */
	private Size widgetHight;
	/** Breite der ersten Spalte */
	private Size firstColumnWidth;
	/** Label fuer den Name des Items */
	private JLabel label;
	/** Die GUI der konfiguration */
	private JComponent widget;
	/** Properties fuer die konfiguration */
	private Properties properties;
	
	/**
	 * Standard Konstruktor mit einem ConfigElement
	 * 
	 * @param configItem configElement
	 */
	public AbstractConfigItemView( ConfigItemInt configItem, Properties properties) {
		this.configItem = configItem;
		this.cellSpacingX = GAP_X;
		this.cellSpacingY = GAP_Y;
		this.widgetHight = WIDGETS_HEIGHT;
		this.firstColumnWidth = FIRST_COLUMN_WIDTH;
		this.properties = properties;
		this.label = new JLabel();
		// createGUI runs inside this constructor, before subclass fields are initialised.
		// Subclasses must build only from getConfigItem() and the getters set above.
		createGUI();
	}

	/**
	 * Gibt die Properties zurueck.
	 * 
	 * @return  Properties
	 */
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Gibt das ConfigItem zurueck.
	 * 
	 * @return configItem
	 */
	public ConfigItemInt getConfigItem() {
		return configItem;
	}
	
	/**
	 * Erzeugt die GUI fuer das ConfigItem.
	 */
	protected abstract void createGUI();
	
	/**
	 * Updatet die GUI komplett neu
	 */
	public void updateGUI() {
		// The builder appends straight into this panel, so removeAll must come first or the old
		// widgets would stay. revalidate makes the layout recompute after the components changed.
		removeAll();
		createGUI();
		repaint();
		revalidate();
	}
	
	/**
	 * Gibt das Label fuer den Name zurueck.
	 * 
	 * @return label mit name
	 */
	protected JLabel getLabel() {
		return label;
	}
	
	/**
	 * Setzt das Label fuer den Name des ConfigItems.
	 * 
	 * @param label JLabel mit Name
	 */
	protected void setLabel( JLabel label) {
		this.label = label;
	}
	
	/**
	 * Gibt die GUI Komponente dieses Items zurueck.
	 * 
	 * @return GUI Komponente
	 */
	protected JComponent getWidget() {
		return widget;
	}

	/**
	 * Setzt die GUI Komponenet.
	 * 
	 * @param widget die GUI
	 */
	protected void setWidget( JComponent widget) {
		this.widget = widget;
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
	 * Hilfsmethode um die Childs in das GUI aufzunehmen.
	 * Erzeugt die Builder mit den Childs.
	 * 
	 * @param childs Childs des this Items als unterpanels.
	 * @param builder der DefaultFormBuilder
	 */
	protected void addChildsToGUI( List childs, DefaultFormBuilder builder) {
		// Each child gets a new view with this view's first column width. updateGUI is needed
		// because the child's constructor already built its GUI with the default width.
		for (Iterator it = childs.iterator(); it.hasNext();) {
			ConfigItemInt child = (ConfigItemInt)it.next();
			AbstractConfigItemView childView = createChildView(child);
			childView.setFirstColumnWidth( getFirstColumnWidth());
			childView.updateGUI();
			// The child spans 3 columns: label, gap and the growing column defined in
			// createBuilder.
			builder.append( childView, 3);
		}
	}
	
	
	/**
	 * Hilfsmethode um die childs des Items in das GUI aufzunehmen.
	 * Erstellt das ItemView fuer den Child und die GUI des Childs.
	 * 
	 * @param aChild das ChildItem
	 * @return View des Child als JPanel
	 */
	public AbstractConfigItemView createChildView( ConfigItemInt aChild) {
		// Children receive the same Properties instance as this view.
		return ConfigItemViewFactory.getView(aChild, properties);
	}
	
	/**
	 * Hilfsmethode um die Widgets des Items in das GUI aufzunehmen
	 * Erstellt Widget und Label in das FormPanel.
	 * 
	 * @param label Das Label fuer den Name des Items
	 * @param widget Name des Items
	 * @param builder DefaultFormBuilder
	 */
	protected void addWidgetToGUI( JComponent label, JComponent widget, DefaultFormBuilder builder) {
		// Puts the label in the right-aligned first column and the widget in the growing third
		// column, skipping the gap column.
		builder.append(label, widget);
	}
	
	/**
	 * Hilfsmethode die einen folgenden PanelBuilder liefert.
	 * Erzeugt einen DefaulPanelBuilder mit den default Elementen FirstColumnWidth, Min, grow und default WidgetHight.
	 * 
	 * @return Builder fuer das FormLayout
	 */
	protected DefaultFormBuilder createBuilder() {
		// Als Column Spec liegt eine InnerLabelColum ,eine Spalt und eine growable Spalte vor
		ColumnSpec[] column = { 
				new ColumnSpec( ColumnSpec.RIGHT, getFirstColumnWidth(), 0),
				new ColumnSpec( getCellSpacingX()), 
				new ColumnSpec( "fill:default:grow")
		};
		// Hoehe der Reihe wird auf die WidgetHoehe gesetzt
		RowSpec[] row = {new RowSpec( RowSpec.FILL, getWidgetHeight(), 0)};
		// Only one row is given here; DefaultFormBuilder appends further rows as components are
		// added.
		return createBuilder( column, row);
	}
	
	/**
	 * Hilfsmethode die einen folgenden PanelBuilder mit den uebergebenen 
	 * ColumnSpecs und RowSpecs erzeugt.
	 * 
	 * @param column
	 * @param row
	 * @return builder mit den spalten und reiheninformationen
	 */
	protected DefaultFormBuilder createBuilder( ColumnSpec[] column, RowSpec[] row) {
		FormLayout layout = new FormLayout( column, row);
		// The builder lays out into this panel itself, which is why repeated builds go through
		// updateGUI's removeAll.
		return new DefaultFormBuilder( this, layout);
	}
}
