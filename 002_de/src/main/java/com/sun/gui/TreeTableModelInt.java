package com.sun.gui;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

/**
 * The idea for a TreeTable is that there is a normal JTree, and a table,
 * working together. To use without a lot of programming overhead you should
 * implement this interface to your treeModel. The difference to a TreeModel is
 * that you have some more columns, and a little more specialised event handling
 */
public interface TreeTableModelInt extends TreeModel, TableModel {

  /**
   * @param classes
   * @param names
   */
  public void setCollumns(Class[] classes, String[] names);
  

  /**
   * @param node
   * @param column
   * @return the value of the field
   */
  public Object getValueAt(Object node, int column);

  /**
   * @param node
   * @param column
   * @return true, if the field is editable
   */
  public boolean isCellEditable(Object node, int column);

  /**
   * @param value
   *          the value to set
   * @param node
   *          the node where the field is, to set
   * @param column
   *          the column of the field
   */
  public void setValueAt(Object value, Object node, int column);

  /**
   * @param source
   *          the model which is used to fire data changes
   */
  void setEventSource(AbstractTableModel source);
}
