/*
 * A Swing panel that lets the user build an ordered list of picks from a source array, and choose
 * one standard value from that same source. setList stores and sorts the source. The add buttons
 * open a ChoiceListDialog over that source and copy the picked object either into the right-hand
 * list model or into the standard field. The up, down and remove buttons edit the list model in
 * place. User edits to the list fire ListChangeEvents and edits to the standard fire
 * StandardChangeEvents, both delivered to listeners kept in copy-on-write vectors. Only the
 * two-argument constructor builds and lays out the components; the no-argument one leaves the
 * panel empty.
 */
package com.lh.recognition;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * DualListBox oder ChoiceList für beliebige Objekte
 */


public class ChoiceList extends JPanel {
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JScrollPane   jScrollPane1 = new JScrollPane();
  JList         jList1;
  JButton       jButton_up = new JButton();
  JButton       jButton_down = new JButton();
  JButton       jButton_remove = new JButton();
  JButton       jButton_add = new JButton();
  JTextField    jTextField_Standard = new JTextField();
  JButton       jButton_add_Standard = new JButton();
  JButton       jButton_remove_Standard = new JButton();
  JLabel        jLabel_List = new JLabel();
  JLabel        jLabel_Standard = new JLabel();
  /**
   * Holds the picked objects shown in jList1; the up, down, add and remove handlers all edit this
   * model, never the source array.
   */
  DefaultListModel listModel = new DefaultListModel();
  /**
   * Source objects offered in the choice dialogs; null until setList is called, and while null
   * both add buttons do nothing.
   */
  private Object[] list;
  /**
   * Current standard value, kept apart from the list model; null means none is set.
   */
  private Object    standard;
  /**
   * When true, adding an object already in the model (matched by equals through indexOf) is
   * skipped.
   */
  private boolean singleMode = false;
TitledBorder titledBorder1;
  private String    dialogTitle = "DialogTitle";
  private String    choiceListLabel = "list";
  private String    standardLabel = "standard";

  private boolean   standardVisible = true;
  private boolean   listVisible = true;
  /**
   * Parent window for the choice dialogs; until a frame is passed in, it is a new JFrame that this
   * code never shows.
   */
  private Frame     frame = new JFrame();
  
  /**
   * These vectors are replaced, never changed in place, so a fire method can loop over the
   * reference it read while add or remove run; transient keeps them out of serialization.
   */
  private transient Vector listChangeListeners;  
  private transient Vector standardChangeListeners;
  
  /**
   * Button captions: add, remove, up and down are copied into tooltips when jbInit runs, while add
   * and cancel are also read each time a choice dialog is opened.
   */
  private String    add = "add";
  private String    remove = "remove";
  private String    up = "up";
  private String    down = "down";
  private String    cancel= "cancel";
  
  /**
   * Builds no components: jList1 stays null and nothing is added to the panel.
   */
  public ChoiceList() {
  }

  /**
   * Konstruktor der ChoiceList setzt die Übergebenen Objekte
   * @param frame Frame
   * @param names Array, das die Beschriftungen der 5 Buttons beinhaltet
   */  
public ChoiceList(Frame frame,String[] names) { 
  // names needs at least five entries in the order add, remove, up, down, cancel; a shorter array
  // throws ArrayIndexOutOfBoundsException. The captions are stored before jbInit because jbInit
  // copies them into tooltips.
  add = names[0];
  remove= names[1];
  up = names[2];
  down = names[3];
  cancel = names[4];
  this.frame = frame;
  // Any failure in jbInit, such as a missing icon resource, is only printed; every step after the
  // failing one is skipped, so those components stay unconfigured or unplaced.
  try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Wires six icon buttons to their handlers as 30x30 borderless buttons, then fills a
   * GridBagLayout: list label at row 0, the list in columns 1-2 over rows 1-5, up, down, add and
   * remove in column 3 rows 1-4, the standard label at row 6, and the standard field with its add
   * and remove buttons on row 7.
   */
  private void jbInit() throws Exception {
  // One adapter instance is shared by all six buttons to switch each button's border on hover.
  MouseAdapter mouseAdapter = new jButton_mouseAdapter(this);
  // Created here rather than at declaration, so the list exists only after jbInit and always wraps
  // listModel.
  jList1 = new JList(listModel);
  titledBorder1 = new TitledBorder("");
  jButton_up.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_up_actionPerformed(e);
      }
    });
  jButton_up.addMouseListener(mouseAdapter);
  this.setLayout(gridBagLayout1);
  jButton_down.setBorder(null);
  jButton_down.setMinimumSize(new Dimension(30, 30));
  jButton_down.setPreferredSize(new Dimension(30, 30));
  jButton_down.setToolTipText(down);
  // Icons are resolved relative to this class's package; if a file is missing, getResource returns
  // null and the ImageIcon constructor throws, which ends jbInit early.
  jButton_down.setIcon(new ImageIcon(
        getClass().getResource("down16.gif")));
  jButton_down.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_down_actionPerformed(e);
      }
    });
  jButton_down.addMouseListener(mouseAdapter);
  jButton_remove.setBorder(null);
  jButton_remove.setMinimumSize(new Dimension(30, 30));
  jButton_remove.setPreferredSize(new Dimension(30, 30));
  jButton_remove.setToolTipText(remove);
  jButton_remove.setIcon(new ImageIcon(
        getClass().getResource("delete.gif")));
  jButton_remove.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_remove_actionPerformed(e);
      }
    });
  jButton_remove.addMouseListener(mouseAdapter);
  jButton_add.setBorder(null);
  jButton_add.setMinimumSize(new Dimension(30, 30));
  jButton_add.setPreferredSize(new Dimension(30, 30));
  jButton_add.setToolTipText(add);
  jButton_add.setIcon(new ImageIcon(
        getClass().getResource("new16.gif")));
  jButton_add.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_add_actionPerformed(e);
      }
    });
  jButton_add.addMouseListener(mouseAdapter);
  jButton_add_Standard.setBorder(null);
  jButton_add_Standard.setMinimumSize(new Dimension(30, 30));
  jButton_add_Standard.setPreferredSize(new Dimension(30, 30));
  jButton_add_Standard.setToolTipText(add);
  jButton_add_Standard.setIcon(new ImageIcon(
        getClass().getResource("new16.gif")));
  jButton_add_Standard.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_add_Standard_actionPerformed(e);
      }
    });
  jButton_add_Standard.addMouseListener(mouseAdapter);
  jButton_remove_Standard.setBorder(null);
  jButton_remove_Standard.setMinimumSize(new Dimension(30, 30));
  jButton_remove_Standard.setPreferredSize(new Dimension(30, 30));
  jButton_remove_Standard.setToolTipText(remove);
  jButton_remove_Standard.setIcon(new ImageIcon(
        getClass().getResource("delete.gif")));
  jButton_remove_Standard.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_remove_Standard_actionPerformed(e);
      }
    });
  jButton_remove_Standard.addMouseListener(mouseAdapter);
  jLabel_List.setText(choiceListLabel);
  jLabel_Standard.setText(standardLabel);
  jTextField_Standard.setEditable(false);
  // Single selection keeps getSelectedIndex meaningful for the up, down and remove handlers, which
  // each act on one row.
  jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  jButton_up.setBorder(null);
  jButton_up.setMinimumSize(new Dimension(30, 30));
  jButton_up.setPreferredSize(new Dimension(30, 30));
  jButton_up.setToolTipText(up);
  jButton_up.setIcon(new ImageIcon(
        getClass().getResource("high16.gif")));
 
 
  
  this.add(jScrollPane1,  new GridBagConstraints(1, 1, 2, 5, 1.0, 1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_up, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));     
  this.add(jButton_down, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_remove, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_add, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jTextField_Standard, new GridBagConstraints(1, 7, 1, 2, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_add_Standard, new GridBagConstraints(2, 7, 1, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jLabel_List, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_remove_Standard, new GridBagConstraints(3, 7, 1, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jLabel_Standard, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  jScrollPane1.getViewport().add(jList1);
  jScrollPane1.setBorder(null);
  jScrollPane1.getViewport().setBorder(null);
  }

/**
 * Setzt den Objecte im Inhalt der ListBox
 * @param newList Array mit den Objekten
 */ 
public void setList(Object[] newList) {
  // Keeps the caller's array itself and sorts it in place with ChoiceListCollator as comparator,
  // so the caller sees the new order too; the visible list model is not touched. A null argument
  // sets list to null; the sort then throws, and that is only printed.
  list=newList;
  try {
    ChoiceListCollator c = new ChoiceListCollator();
    c.setStrength(ChoiceListCollator.TERTIARY);
    Arrays.sort(list,c);
  }
  catch (Exception e) {
   System.err.println("Fehler beim Sortieren der Liste");
   e.printStackTrace();
  }
}

/**
 * Setzt den Objecte im Inhalt der ListBox
 * @param newList Vector mit den Objekten
 */ 
public void setList(Vector newList) {
  // toArray gives a new array, so only that copy is stored and sorted, and the Vector keeps its
  // order.
  setList(newList.toArray());
}

/**
 * Holt die Objekte in der linken (Quell) Liste der ListBox
 * @return Vector mit den Objekten
 */ 
public Vector getListasVector() {
  // Wraps the stored source array in a new Vector; setList must have run first, since a null list
  // cannot be wrapped by Arrays.asList.
  return new Vector(Arrays.asList(list));
}

/**
 * Holt die Objekte in der linken (Quell) Liste der ListBox
 * @return Object Array mit den Objekten
 */ 
public Object[] getListasArray() {
  // Returns the stored array itself, not a copy, so changes made by the caller reach later choice
  // dialogs.
  return list;
}

/**
 * Setzt die Objekte in der rechten Liste der ListBox
 * @param newChoiceList Vector mit den Objekten
 */ 
public void setChoiceList(Vector newChoiceList) {
  setChoiceList(newChoiceList.toArray());
}

/**
 * Setzt die Objekte in der rechten Liste der ListBox
 * @param newChoiceList Array mit den Objekten
 */ 
public void setChoiceList(Object[] newChoiceList) {
  // Replaces the model contents with the given objects in their given order, without sorting and
  // without firing a ListChangeEvent; only user edits fire one.
  if (listModel.getSize() > 0) {
    listModel.removeAllElements();
  }      
  for (int i = 0; i < newChoiceList.length; i++) {
    listModel.addElement(newChoiceList[i]);
  } 
  jList1.repaint();
}

/**
 * Holt die Objekte in der rechten (ausgewählten) Liste der ListBox
 * @return Vector mit den Objekten
 */ 
public Vector getChoiceListasVector() {      
  // A snapshot: toArray copies the model, so later edits to the list do not show in the returned
  // Vector or array.
  return new Vector(Arrays.asList(listModel.toArray()));
}      

/**
 * Holt die Objekte in der rechten (ausgewählten) Liste der ListBox
 * @return Object Array mit den Objekten
 */ 
public Object[] getChoiceListasArray() {
  return listModel.toArray();
}

/**
 * Setzt den neuen Objekte der Standardauswahl ( Standardwert dieses Items ). 
 * @param newStandard neuer Wert 
 */
public void setStandard( Object newStandard) {
  // Unlike the standard buttons, this setter fires no StandardChangeEvent; null clears the text
  // field.
  standard = newStandard;
  
  if (standard != null) {
      jTextField_Standard.setText(standard.toString());
  }
  else {
      jTextField_Standard.setText("");  
  }  
}

public Object getStandard() {
  return standard;
}

/**
 * Swaps the selected row with the one above and moves the selection along. For example, [A, B, C]
 * with C selected (index 2) becomes [A, C, B] with index 1 selected. No selection (-1) and the top
 * row (0) both fail the check, so nothing changes and no event fires.
 */
void jButton_up_actionPerformed(ActionEvent e) {
  int oldIndex= jList1.getSelectedIndex();
  if (oldIndex > 0) {
    Object nowObject=jList1.getSelectedValue();
    Object prevObject=listModel.elementAt(oldIndex-1);
    Object tempObject=prevObject;
    listModel.setElementAt(nowObject,oldIndex-1);
    listModel.setElementAt(tempObject,oldIndex);
    jList1.setSelectedIndex(oldIndex-1);
    fireListdataChanged(new ListChangeEvent(this));
  }
  jList1.repaint();
}

/**
 * Mirrors the up handler, but the index must lie in 0..size-2, so the last row and no selection
 * are ignored. For example, [A, B, C] with A selected becomes [B, A, C] with index 1 selected.
 */
void jButton_down_actionPerformed(ActionEvent e) {
  int oldIndex= jList1.getSelectedIndex();
  if (oldIndex >= 0 && oldIndex < listModel.getSize()-1) {
    Object nowObject=jList1.getSelectedValue();
    Object nextObject=listModel.elementAt(oldIndex+1);
    Object tempObject=nextObject;
    listModel.setElementAt(nowObject,oldIndex+1);
    listModel.setElementAt(tempObject,oldIndex);
    jList1.setSelectedIndex(oldIndex+1);
    fireListdataChanged(new ListChangeEvent(this));
  }
  jList1.repaint();
}

/**
 * Opens a 300x400 centered choice dialog over the sorted source array and reads its selection as
 * soon as setVisible returns; a null selection leaves the model unchanged.
 */
void jButton_add_actionPerformed(ActionEvent e) {
  
  if (list != null) {
      String[] buttons = {add,cancel};
      ChoiceListDialog dia = new ChoiceListDialog(frame,list,buttons);
      dia.setFont(this.getFont());
      dia.setTitle(dialogTitle);
      dia.setSize(300,400);
      dia.setCenter();
      dia.setVisible(true);
      if (dia.getSelectedObject() != null) {
       // In single mode, an object already in the model is not added again and no event fires;
       // otherwise duplicates are appended at the end.
       if (singleMode) {
        if (listModel.indexOf(dia.getSelectedObject()) < 0) {
            listModel.addElement(dia.getSelectedObject());
            fireListdataChanged(new ListChangeEvent(this));  
        }
       }
       else {
            listModel.addElement(dia.getSelectedObject());
            fireListdataChanged(new ListChangeEvent(this));  
       }
      }
      jList1.repaint();
  }
}

/**
 * Removes the selected row; with no selection (-1), nothing changes and no event fires.
 */
void jButton_remove_actionPerformed(ActionEvent e) {
  if (jList1.getSelectedIndex() >= 0) {
    listModel.removeElementAt(jList1.getSelectedIndex());
    fireListdataChanged(new ListChangeEvent(this));  
  }
  jList1.validate();
  jList1.repaint();
}

/**
 * Set the Kind of SelectModel
 * @param newSingleMode Wenn kein Duplikate zugelassen sind muss SingleSelection gesetzt sein
 */
public void setSingleMode(boolean newSingleMode) {
  // Affects only later additions; duplicates already in the model remain.
  singleMode = newSingleMode;
}

/**
 * Get the Kind of SelectModel
 */
public boolean isSingleMode() {
  return singleMode;
}

/**
 * Same dialog flow as the list add button, but the picked object replaces the standard value and
 * its toString text is shown; the single-mode duplicate check does not apply here.
 */
void jButton_add_Standard_actionPerformed(ActionEvent e) {
  if (list != null) {
      String[] buttons = {add,cancel};      
      ChoiceListDialog dia = new ChoiceListDialog(frame,list,buttons);
      dia.setFont(this.getFont());
      dia.setTitle(dialogTitle);
      dia.setSize(300,400);
      dia.setCenter();
      dia.setVisible(true);
      if (dia.getSelectedObject() != null) {
        jTextField_Standard.setText(dia.getSelectedObject().toString());
        standard = dia.getSelectedObject();
        fireStandarddataChanged(new StandardChangeEvent(this));  
      }
      jList1.repaint();      
  }
}

/**
 * Clears the standard and fires a StandardChangeEvent even when no standard was set.
 */
void jButton_remove_Standard_actionPerformed(ActionEvent e) {
  jTextField_Standard.setText("");
  standard=null;
  fireStandarddataChanged(new StandardChangeEvent(this));  
}

/**
 * Set the font for all Components like Textfields, Labels and Buttons<br> 
 * @param newFont Font
 */
public void setFont(Font newFont) {
  // The null checks are needed because the JPanel constructor can call setFont during
  // look-and-feel setup, before this class's fields are initialized, and jList1 stays null until
  // jbInit runs. Each child takes getFont(), which is newFont, or the parent's font when newFont
  // is null.
  super.setFont(newFont);
  if (jList1 != null) jList1.setFont(this.getFont());
  if (jTextField_Standard != null) jTextField_Standard.setFont(this.getFont());
  if (jLabel_List != null) jLabel_List.setFont(this.getFont());
  if (jLabel_Standard != null) jLabel_Standard.setFont(this.getFont());
  if (jButton_up != null) jButton_up.setFont(this.getFont());
  if (jButton_down != null) jButton_down.setFont(this.getFont());
  if (jButton_remove != null) jButton_remove.setFont(this.getFont());
  if (jButton_add != null) jButton_add.setFont(this.getFont());
  if (jButton_add_Standard != null) jButton_add_Standard.setFont(this.getFont());
  if (jButton_remove_Standard != null) jButton_remove_Standard.setFont(this.getFont());
}

/**
 * Titel des Auswahldialogs<br> 
 * @param newDialogTitle String
 */
public void setDialogTitle(String newDialogTitle) {
  // Read each time a choice dialog opens, so a change applies to the next dialog.
  dialogTitle=newDialogTitle;
}

/**
 * Titel des Auswahldialogs<br> 
 * @return String
 */
public String getDialogTitle() {
  return dialogTitle;
}

/**
 * Labels bzw Kopfzeilen für die liste ( oben) anzuzeigen<br> 
 * @param newChoiceListLabel String
 */
public void setChoiceListLabel(String newChoiceListLabel) {
  // Unlike the caption setters, this updates the visible label at once.
  choiceListLabel=newChoiceListLabel;
  jLabel_List.setText(choiceListLabel);

}
/**
 * Labels bzw Kopfzeilen für die liste ( oben) anzuzeigen<br> 
 * @return String
 */
public String getChoiceListLabel() {
 return choiceListLabel;
}

/**
 * Labels bzw Kopfzeilen für den Defaultwert (stadard Wert) anzuzeigen<br> 
 * @param newStandardLabel String
 */
public void setStandardLabel(String newStandardLabel) {
  standardLabel=newStandardLabel;
  jLabel_Standard.setText(standardLabel);

}

/**
 * Labels bzw Kopfzeilen für den Defaultwert (stadard Wert) anzuzeigen<br> 
 * @return String
 */
public String getStandardLabel() {
 return standardLabel;
}

/**
 * blendet den Texteingabe für den Defaultwert (stadard Wert) ein / aus<br> 
 * @param newStandardVisible boolean
 */
public void setStandardVisible(boolean newStandardVisible) {
  // Acts only when the value changes. Turning it on re-adds the label, field and two buttons
  // (label and field at column 0); turning it off removes them. Repeated calls with the same value
  // do nothing. The flag starts true, which matches jbInit adding these components.
  if (!standardVisible && newStandardVisible) {
  this.add(jTextField_Standard, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_add_Standard, new GridBagConstraints(2, 7, 1, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_remove_Standard, new GridBagConstraints(3, 7, 1, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jLabel_Standard, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
  if (standardVisible && !newStandardVisible) {
  
    this.remove(jTextField_Standard);
    this.remove(jButton_add_Standard);
    this.remove(jButton_remove_Standard);
    this.remove(jLabel_Standard);
  }
  
  standardVisible=newStandardVisible;
  
}
/**
 * blendet den Texteingabe für den Defaultwert (stadard Wert) ein / aus<br> 
 * @return boolean
 */
public boolean isStandardVisible() {
  return standardVisible;
}

/**
 * blendet den linken (Quell) Liste ein / aus<br> 
 * @param newListVisible boolean
 */
public void setListVisible(boolean newListVisible) {
  // Same toggle scheme for the list label, the scroll pane and the four edit buttons; a re-added
  // scroll pane spans columns 0 to 2.
  if (!listVisible && newListVisible) {
  this.add(jScrollPane1,  new GridBagConstraints(0, 1, 3, 5, 1.0, 1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_up, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));     
  this.add(jButton_down, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_remove, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0
         ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jButton_add, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  this.add(jLabel_List, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
  if (listVisible && !newListVisible) {
  
    this.remove(jScrollPane1);
    this.remove(jButton_up);
    this.remove(jButton_down);
    this.remove(jButton_remove);
    this.remove(jButton_add);
    this.remove(jLabel_List);
  }
  listVisible=newListVisible;
}

/**
 * blendet den linken (Quell) Liste ein / aus<br> 
 * @return boolean
 */
public boolean isListVisible() {
  return listVisible;
}

/**
 * entfernt einen Listener, der beim hinzufügen bzw löschen<br> 
 * eines Elementes aus der rechten Liste aufgerufen wird
 * @param l ListChangeListener
 */
public synchronized void removeListChangeListener(ListChangeListener l) {
	// Removes through a copy, so a fire loop already holding the old vector keeps its full
	// listener set; an unknown listener leaves the vector unchanged.
	if (listChangeListeners != null && listChangeListeners.contains(l)) {
	    Vector v = (Vector) listChangeListeners.clone();
	    v.removeElement(l);
	    listChangeListeners = v;    
	}
  }

 /**
  * fügt einen Listener hinzu, der beim hinzufügen bzw löschen<br> 
 * eines Elementes aus der rechten Liste aufgerufen wird
  * 
  * @param l ListChangeListener
  */
 public synchronized void addListChangeListener(ListChangeListener l) {
	    // Creates the vector lazily with capacity 2, or clones it; a listener already present is
	    // not added twice, so each one is notified once per event.
	    Vector v = listChangeListeners == null ? new Vector(2) : (Vector) listChangeListeners.clone();
	    if (!v.contains(l)) {
	      v.addElement(l);
	      listChangeListeners = v;
	    }
 
 }
/**
 * Not synchronized: it reads the vector reference once, and because add and remove swap in a new
 * vector rather than editing this one, count stays valid for the whole loop. A listener that
 * throws stops delivery to those after it.
 */
protected void fireListdataChanged(ListChangeEvent e) {
	 if (listChangeListeners != null) {
		  Vector listeners = listChangeListeners;
		  int count = listeners.size();
		  for (int i = 0; i < count; i++) {
		    ((ListChangeListener) listeners.elementAt(i)).ListdataChanged(e);
		  }
	 }
 }
/**
 * entfernt einen Listener, der beim hinzufügen bzw löschen<br> 
 * des Standardwertes aufgerufen wird
 * @param l StandardChangeListener
 */
public synchronized void removeStandardChangeListener(StandardChangeListener l) {
	// Same copy-on-write removal as for list listeners, on the separate standard-listener vector.
	if (standardChangeListeners != null && standardChangeListeners.contains(l)) {
	    Vector v = (Vector) standardChangeListeners.clone();
	    v.removeElement(l);
	    standardChangeListeners = v;    
	}
  }

 /**
  * fügt einen Listener hinzu, der beim hinzufügen bzw löschen<br> 
 * des Standardwertes aufgerufen wird
*
  * @param l StandardChangeListener
  */
 public synchronized void addStandardChangeListener(StandardChangeListener l) {
	    // Same lazy, duplicate-free copy-on-write add as for list listeners.
	    Vector v = standardChangeListeners == null ? new Vector(2) : (Vector) standardChangeListeners.clone();
	    if (!v.contains(l)) {
	      v.addElement(l);
	      standardChangeListeners = v;
	    }
 
 }
/**
 * Same snapshot loop as fireListdataChanged; fired only by the two standard buttons, not by
 * setStandard.
 */
protected void fireStandarddataChanged(StandardChangeEvent e) {
	 if (standardChangeListeners != null) {
		  Vector listeners = standardChangeListeners;
		  int count = listeners.size();
		  for (int i = 0; i < count; i++) {
		    ((StandardChangeListener) listeners.elementAt(i)).StandarddataChanged(e);
		  }
	 }
 }

   /**
   * setzt das Frame, das als Elternfenster des Auswahldialogs dient
   *
   * @param newFrame Frame
   */
  public void setFrame(Frame newFrame) {
       // Used as parent for each choice dialog created after this call.
       frame = newFrame;
   }

   /**
   * holt das Frame, das als Elternfenster des Auswahldialogs dient
   * @return Frame
   */
  public Frame getFrame() {
      return frame;
  }


   /**
    * Hover effect for the icon buttons: a shared raised SoftBevelBorder on entry and no border on
    * exit, matching the null border set in jbInit. The cast requires it to be registered only on
    * JButtons, as jbInit does.
    */
   class jButton_mouseAdapter extends MouseAdapter {
     SoftBevelBorder border = new SoftBevelBorder(SoftBevelBorder.RAISED);
     ChoiceList adaptee;

    jButton_mouseAdapter(ChoiceList adaptee) {
       this.adaptee = adaptee;
     }

     public void mouseExited(MouseEvent e) {
       JButton thisButton = (JButton) e.getSource();
       thisButton.setBorder(null);
     }

     public void mouseEntered(MouseEvent e) {

         JButton thisButton = (JButton) e.getSource();

         thisButton.setBorder(border);

     }

}
   /**
    * sets the title of the add Button
    * @param newAdd the title of the add Button
    */
  public void setAdd(String newAdd) {
      // Only the stored caption changes: the add tooltips set in jbInit keep their old text, while
      // the next choice dialog uses the new one.
      add = newAdd;
  }

   public String getAdd() {
       return add;
   }


  /**
   * Changes only the stored text; the remove tooltips were set in jbInit and are not updated.
   */
  public void setRemove(String newRemove) {
      remove = newRemove;
  }

   public String getRemove() {
       return remove;
   }


  /**
   * Changes only the stored text; the up tooltip set in jbInit stays as it was.
   */
  public void setUp(String newUp) {
      up = newUp;
  }

   public String getUp() {
       return up;
   }


  /**
   * Changes only the stored text; the down tooltip set in jbInit stays as it was.
   */
  public void setDown(String newDown) {
      down = newDown;
  }

   public String getDown() {
       return down;
   }


  /**
   * Read when the next choice dialog is built, as its second button caption.
   */
  public void setCancel(String newCancel) {
      cancel = newCancel;
  }

   public String getCancel() {
       return cancel;
   }



}
