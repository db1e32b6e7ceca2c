/*
 * Presents a tree-table model as a Swing table whose rows are the tree's currently visible rows. A
 * row index becomes a node through JTree.getPathForRow, and that node is passed to the model
 * together with the column. Column metadata comes straight from the model. Expanding or collapsing
 * a node refreshes the table at once. Model change events refresh it later on the event thread,
 * saving the selected nodes' IDs beforehand and reselecting the matching nodes afterwards.
 */
package com.sun.gui;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * This is a wrapper class takes a TreeTableModel and implements the table model
 * interface. The implementation is trivial, with all of the event dispatching
 * support provided by the superclass: the AbstractTableModel.
 */

public class TreeTableModelAdapter extends AbstractTableModel {
  /**
   * Defines the row order: both the row count and the row-to-node lookup go through this tree.
   */
  private final JTree tree;

  private final TreeTableModelInt treeTableModel;

  public TreeTableModelAdapter(final TreeTableModelInt treeTableModel, final JTree tree) {
    this.tree = tree;
    this.treeTableModel = treeTableModel;

    // Install a dataChangedSetter for the tree, whenever it changes to
    // trigger a
    // tableChanged.
    tree.addTreeExpansionListener(new TreeExpansionListener() {
      public void treeExpanded(final TreeExpansionEvent event) {
        // Expanding or collapsing changes which nodes are visible, so the row count and every row
        // index after that node can shift; the whole table is therefore declared changed, not just
        // a range of rows.
        fireTableDataChanged();

        tree.validate();
      }

      public void treeCollapsed(final TreeExpansionEvent event) {
        fireTableDataChanged();

        tree.validate();
      }
    });

    // Install a TreeModelListener that can update the table when
    // tree changes. We use delayedFireTableDataChanged as we can
    // not be guaranteed the tree will have finished processing
    // the event before us.
    this.treeTableModel.addTreeModelListener(new TreeModelListener() {
      // Every kind of model change is treated the same way, as a full deferred refresh.
      public void treeNodesChanged(final TreeModelEvent e) {
        delayedFireTableDataChanged();
      }

      public void treeNodesInserted(final TreeModelEvent e) {
        delayedFireTableDataChanged();
      }

      public void treeNodesRemoved(final TreeModelEvent e) {
        delayedFireTableDataChanged();
      }

      public void treeStructureChanged(final TreeModelEvent e) {
        delayedFireTableDataChanged();
      }
    });
  }

  // Wrappers, implementing TableModel interface.

  public int getColumnCount() {
    return treeTableModel.getColumnCount();
  }

  public String getColumnName(final int column) {
    return treeTableModel.getColumnName(column);
  }

  public Class getColumnClass(final int column) {
    return treeTableModel.getColumnClass(column);
  }

  /**
   * Counts visible rows, not nodes, so the children of a collapsed node are not rows.
   */
  public int getRowCount() {
    return tree.getRowCount();
  }

  /**
   * Yields null when the tree has no path for the row, for example for an index at or beyond the
   * tree's row count.
   */
  protected Object nodeForRow(final int row) {
    Object res = null;
    final TreePath treePath = tree.getPathForRow(row);
    if (treePath != null) res = treePath.getLastPathComponent();
    return res;
  }

  public Object getValueAt(final int row, final int column) {
    Object res = null;
    final Object node = nodeForRow(row);
    if (node != null) res = treeTableModel.getValueAt(nodeForRow(row), column);
    return res;
  }

  public boolean isCellEditable(final int row, final int column) {
    // Passes whatever nodeForRow returns, including null for a row with no path, straight to the
    // model; setValueAt does the same.
    return treeTableModel.isCellEditable(nodeForRow(row), column);
  }

  public void setCollumns(final Class[] classes, final String[] names) {
    treeTableModel.setCollumns(classes, names);
  }

  public void setValueAt(final Object value, final int row, final int column) {
    treeTableModel.setValueAt(value, nodeForRow(row), column);
  }

  public void tableChanged(final TableModelEvent e) {
    fireTableDataChanged();
    tree.validate();
  }

  protected TreeTableModelInt getTreeTableModel() {
    return treeTableModel;
  }

  /**
   * Returns null for an empty selection. Every selected path must end in a TreeTableNode or the
   * cast fails, and null IDs are skipped. For a plain TreeTableNode the ID is the node itself.
   */
  private Set takeSelection() {
    final TreePath[] selection = tree.getSelectionPaths();
    if (selection == null || selection.length == 0) return null;
    final Set set = new HashSet();
    for (int i = 0; i < selection.length; i++) {
      final TreeTableNode node = (TreeTableNode) selection[i].getLastPathComponent();
      if (node.getID() != null) set.add(node.getID());
    }
    return set;
  }

  /**
   * Walks every node breadth-first from the root and selects those whose ID is in the set,
   * replacing the current selection. IDs that are no longer found are dropped: if {A, B} was
   * selected and only A remains, one path is selected.
   */
  private void restoreSelection(final Set aSelection) {
    if (aSelection == null || aSelection.isEmpty()) return;
    final List paths = new LinkedList();
    final TreeTableNode root = (TreeTableNode) treeTableModel.getRoot();
    for (final Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
      final TreeTableNode node = (TreeTableNode) e.nextElement();
      if (aSelection.contains(node.getID())) paths.add(new TreePath(node.getPath()));
    }
    tree.setSelectionPaths((TreePath[]) paths.toArray(new TreePath[paths.size()]));
  }

  protected void delayedFireTableDataChanged() {
    // invokeLater runs the refresh after the current event has been handled, so the tree has
    // already updated its rows. The selection is captured before the refresh and reapplied by ID
    // afterwards, so nodes stay selected even when their rows move.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Set selection = takeSelection();
        fireTableDataChanged();
        restoreSelection(selection);
      }
    });
  }
}
