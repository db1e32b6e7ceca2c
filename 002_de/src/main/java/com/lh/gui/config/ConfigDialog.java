package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.layout.Sizes;
import com.lh.gui.SimpleKeyAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Ein DailogObjekt das dem Bearbeiten eines ConfigurationsNode dient.
 */
public class ConfigDialog extends JDialog{
	/** Die vom User konfigurierbaren ConfigPanel Objekte */
	private List configPanels;
	/** Der Knopf zum bestaetigen */
	private JButton buttonOk;
	/** Der Knopf zum verwerfen */
	private JButton buttonCancel;
	
	/** Beschriftung des OK Buttons */
	private static final String LABEL_OK = "!ok";
	/** Beschriftung des Abbruch Button */
	private static final String LABEL_CANCEL = "!cancel";
	/** OkButton Text */
	private String labelButtonOk;
	/** CancelButton Text */
	private String labelButtonCancel;
	/** Size des Comonents (Breite und Hoehe) */
	private static Dimension componentDimension;
	/** Hoehe des ConfigDialogs */
	private static final int COMPONENT_HEIGHT = 100;
	/** Breite des ConfigDialogs */
	private static final int COMPONENT_WIDTH = 300;
	/** Soll das Dialog Resizeable sein */
	private static final boolean COMPONENT_RESIZEABLE = true;
	/** Der Rand um das Panel des Dialogs */
	private static final Border COMPONENT_BORDER = Borders.TABBED_DIALOG_BORDER;
	/** Der Abstand der Button zum Rest */
	private static final ConstantSize BUTTONS_SPACING = Sizes.dluY( 4);
	/** Der Rand um das Panel */
	private Border componentBorder;
	/** Der Abstand zwischen ButtonBar und Konfiguration */
	private ConstantSize buttonSpacing;
	/** Breite der ersten Spalte */
	private static final Size FIRST_COLUMN_WIDTH = Sizes.DEFAULT;
	/** Die Breite der ersten Spalte */
	private Size firstColumnWidth;
	/** Die Properties des ConfigDialogs */
	private Properties properties;
	/** Flag ob das Set Action durchgezogen wurde */
	private boolean isSet;
	
	/**
	 * Standard Konstruktor.
	 * 
	 * @param owner Das Handle des ParentComponents fuer Position
	 * @param title Titel des ConfigurationDialogs
	 * @param configPanels die ConfigPanels mit dem Inhalt
	 */
	public ConfigDialog(Frame owner, String title, List configPanels, Properties properties) {
		// Dialog starten und die ConfigPanels setzen
		super(owner, title, true);
		this.configPanels = configPanels;
		labelButtonOk = LABEL_OK;
		labelButtonCancel = LABEL_CANCEL;
		buttonSpacing = BUTTONS_SPACING;
		componentBorder = COMPONENT_BORDER;
		firstColumnWidth = FIRST_COLUMN_WIDTH;
		this.properties = properties;
		// Stays false unless OK is pressed, so closing the window also counts as not set.
		this.isSet = false;
		
		// Order matters: the buttons must exist before createGUI puts them in the button bar and
		// before initKeyControl refers to them.
		initWidgets();
		getContentPane().add( createGUI());
		initKeyControl();
		// Sizing runs after the content is added so that pack can measure it.
		init();
	}
	
	protected void init() {
		// componentDimension is static and shared by all dialogs: it is set once to 300x100, and
		// the following pack replaces that size with the preferred size.
		setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE);
		// Verwendung der statischen componentDimension Klassen Variable
		componentDimension = componentDimension == null ? 
								   new Dimension( COMPONENT_WIDTH, COMPONENT_HEIGHT) : 
								   componentDimension;
		// Breite und Hoehe wird gesetzt
		setSize( componentDimension);
		setResizable( COMPONENT_RESIZEABLE);
		// DialogGroesse wird dementsprechend von den Components angepasst
		pack();
		Component owner = getOwner(); 
		// Without an owner, the dialog is placed relative to its own root pane.
		owner = owner != null ? owner : getRootPane();
		setLocationRelativeTo( owner);
	}
	
	/**
	 * Mitteles eines KeyControLADAPTERS werden ENTER und ESCAPE KeyCommands auf die
	 * Ok und Cancel Button gemappt.
	 */
	protected void initKeyControl() {
		// Enter and Escape show the button as pressed on key press and fire the click on release.
		SimpleKeyAdapter keyContr = new SimpleKeyAdapter() {
			public void onEnterPressed() { 
				buttonOk.getModel().setPressed( true);
			}
			public void onEnterReleased() {
				buttonOk.doClick(); 
			}
			public void onEscapePressed() { 
				buttonCancel.getModel().setPressed( true); 
			}
			public void onEscapeReleased() {
				buttonCancel.doClick();
			}
		};
		// keyControl zum Panel hinzufuegen
		keyContr.attach( getRootPane());
	}
	
	/**
	 * Erzeugt und initialisiert die Widgets
	 */
	protected void initWidgets() {
		buttonOk = new JButton( getButtonOkText());
		buttonOk.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		buttonCancel = new JButton(getButtonCancelText());
		buttonCancel.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}
	
	/**
	 * Hilfsmethode um einen JPanel mit dem Inhalt des ConfigDialogs zu erzeugen.
	 * z.B. kann von aussen in der GUI angewendet werden.
	 * Fuegt neben der Konfigurationspanelliste auch ein Panel mit dem ButtonPanel in den PanelBuilder ein.
	 * 
	 * @return Alles Panels im Layout des ConfigDialogs
	 */
	public JPanel createGUI() {
		String columns = "fill:default:grow";
		String rows = "fill:default:grow";
		FormLayout layout = new FormLayout( columns, rows);
		DefaultFormBuilder builder = new DefaultFormBuilder( layout);
		builder.setBorder( getComponentBorder());
		
		JScrollPane pane = new JScrollPane( createConfigPanels());
		// With no horizontal scrolling, the panels are sized to the dialog width; a vertical bar
		// appears only when needed.
		pane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// ConfigPanelliste dem Panel hinzufuegen
		builder.append( pane);
		
		// Reihe zwischen den Configs und dem ButtonPanel
		builder.appendRow( new RowSpec(RowSpec.DEFAULT,
	                            Sizes.bounded( buttonSpacing,	
	                            		buttonSpacing, 
	                                buttonSpacing),
	                            0));
		// Neue Reihe und Buttons hinzufuegen
		builder.nextRow();
		// Row for the OK/Cancel bar below the gap row.
		builder.appendRow( "fill:default");
		builder.append( ButtonBarFactory.buildOKCancelBar( buttonOk, buttonCancel));
		return builder.getPanel();
	}
	
	/**
	 * Erzeugt das Panel mit den Configuration Panels.
	 * 
	 * @return JPanel mit Configuration Panels
	 */
	private JPanel createConfigPanels() {
		String columns = "fill:default:grow";
		// Starts with no rows; one row is appended per panel in the loop.
		String rows = "";
		FormLayout layout = new FormLayout( columns, rows);
		DefaultFormBuilder builder = new DefaultFormBuilder( layout);
		builder.setBorder( getComponentBorder());
		// die erste Spalte finden
		firstColumnWidth = findFirstColumnWidth( configPanels);
		// alle panels durchlaufen
		for (Iterator it = configPanels.iterator(); it.hasNext();) {
			builder.appendRow( "fill:default");
			ConfigPanel panel = (ConfigPanel)it.next();
			// Sizes are compared by their toString text. Panels are rebuilt only when the width
			// differs from the default they were built with.
			if( !firstColumnWidth.toString().equalsIgnoreCase( FIRST_COLUMN_WIDTH.toString())) {
				panel.setFirstColumnWidth( firstColumnWidth);
				panel.updateGUI();
			}
			builder.append( panel);
		}
		
		return builder.getPanel();
	}
	
	/**
	 * Updatet die GUI
	 */
	public void updateGUI() {
		// Rebuilds the whole content, then init repacks and recentres the dialog.
		Container contentPane = getContentPane();
		// alles loeschen
		contentPane.removeAll();
		// Das GUI neu erzeugen lassen
		contentPane.add( createGUI());
		// GUIGroesse anpassen
		init();
	}
	
	/**
	 * Gibt die properties zurueck
	 * 
	 * @return Properties
	 */
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Setzt die Properties 
	 * 
	 * @param properties
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * Gibt die Size der ersten Spalte der Konfigurationspanels zurueck 
	 * 
	 * @param panelList die Liste mit alles ConfigPanels
	 * @return Breite der ersten Spalte als Size
	 */
	protected Size findFirstColumnWidth( List panelList) {
		// es wird einfach die aktuelle Spaltenbreite verwendet
		return getFirstColumnWidth();
	}
	
	/**
	 * Gibt die Spaltenbreite zurueck.
	 * @return Der FormLayout Spaltenbreite der ersten Spalte
	 */
	public Size getFirstColumnWidth() {
		return firstColumnWidth;
	}
	
	/**
	 * Setzt die Spaltenbreite der ersten Spalte. 
	 * @param firstColumnWidth Breite der ersten Spalte als Size
	 */
	public void setFirstColumnWidth(Size firstColumnWidth) {
		this.firstColumnWidth = firstColumnWidth;
	}
	
	/**
	 * Setzt den Abstand des Panels mit den Buttons zum Rest.
	 * @param spacing Der Abstand des Panels mit den Buttons.
	 */
	public void setButtonSpacing( ConstantSize spacing) {
		buttonSpacing = spacing;
	}
	
	/**
	 * Gibt den Rand zurueck, der das ganze Panel umgibt.
	 * @return Border des Panels
	 */
	public Border getComponentBorder() {
		return componentBorder;
	}
	
	/**
	 * Setzt den Rand des Panels.
	 * @param border
	 */
	public void setComponentBorder( Border border) {
		componentBorder = border;
	}
	/**
	 * Gibt den Text des Abbruchbuttons zurueck.
	 * 
	 * @return Beschriftung des Abbruchbuttons
	 */
	public String getButtonCancelText() {
		return labelButtonCancel;
	}
	
	/**
	 * Setzt den Text des Abbruchbuttons.
	 * 
	 * @param text neue Beschriftung
	 */
	public void setButtonCancelText( String text) {
		labelButtonCancel = text;
	}
	
	/**
	 * Gibt den Text des OK Button zurueck.
	 * 
	 * @return Beschriftung des OK Buttons
	 */
	public String getButtonOkText() {
		return labelButtonOk;
	}
	
	/**
	 * Setzt den Text des OK Buttons.
	 * 
	 * @param text neuen Beschriftung
	 */
	public void setButtonOkText( String text) {
		labelButtonOk = text;
	}
	
	/**
	 * ActionHandler des Ok-Button
	 * Setzt das Flag und schliesst den Dialog.
	 */
	public void onOk() {
		// dispose ends the modal show; callers read isSet() afterwards.
		isSet = true;
		dispose();
	}
	
	/**
	 * Actionhandler des Abbruch-Button
	 */
	public void onCancel() {
		isSet = false;
		dispose();
	}
	
	/**
	 * Liefert die ConfigPanels zurueck.
	 * 
	 * @return Liste der ConfigPanels
	 */
	public List getConfigPanels() {
		return configPanels;
	}
	
	/**
	 * Gibt an ob das Dialog mit OK beendet wurde.
	 * 
	 * @return Wurde das Set Button gedrueckt
	 */
	public boolean isSet() {
		return isSet;
	}
}
