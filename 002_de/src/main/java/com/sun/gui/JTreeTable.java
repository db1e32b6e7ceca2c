package com.sun.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This example shows how to create a simple JTreeTable component, by using a
 * JTree as a renderer (and editor) for the cells in a particular column in the
 * JTable.
 * 
 */

public class JTreeTable extends JTable implements TreeExpansionListener
{
  /** Reveal expansions of trees */
  private boolean revealTree;

  /**
   * One JTree instance serves as the cell renderer, the editor component and the source of
   * expansion events, so its state is shared by all tree-column cells.
   */
  private TreeTableCellRenderer tree;

  public JTreeTable(TreeTableModelInt treeTableModel)
  {
    // The superclass constructor runs first with its own default model; the tree model is
    // installed later, so nothing below may rely on getModel() before super.setModel.
    super();

    // Revealing starts enabled; the bulk expand operations switch it off for their duration and
    // switch it back on at the end.
    enableTreeRevealing();

    // Create the tree. It will be used as a renderer and editor.
    tree = getTreeTableCellRenderer(treeTableModel);

    // Install a tableModel representing the visible rows in the tree.
    tree.addTreeExpansionListener(this);
    // The adapter exposes the tree's visible rows as table rows, so it must be built from the same
    // tree that draws them.
    AbstractTableModel treeTableModelAdapter =
      createTreeTableModelAdapter(treeTableModel, tree);
    super.setModel(treeTableModelAdapter);
    // Model events are fired with the adapter as source, so listeners see the table-facing model.
    treeTableModel.setEventSource(treeTableModelAdapter);

    // Force the JTable and JTree to share their row selection models.
    ListToTreeSelectionModelWrapper selectionWrapper =
      new ListToTreeSelectionModelWrapper();
    // The tree side uses the wrapper and the table side uses the wrapper's inner
    // ListSelectionModel, so a row selected in either one is mirrored into the other.
    selectionWrapper.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    tree.setSelectionModel(selectionWrapper);
    selectionWrapper.getListSelectionModel().setSelectionMode(
      ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Installed after the tree got the wrapper, so the table and the tree end up on the same list
    // selection model.
    setSelectionModel(selectionWrapper.getListSelectionModel());

    // Make the tree and table row heights the same.
    tree.setRowHeight(getRowHeight());

    // Install the tree editor renderer and editor.
    setDefaultRenderer(TreeTableModelInt.class, tree);
    setDefaultEditor(TreeTableModelInt.class, new TreeTableCellEditor());

    setShowGrid(false);

    // No intercell spacing
    setIntercellSpacing(new Dimension(0, 0));

    // Key controller
    TreeTableKeyController keyController = getKeyController();
    // The table's default maps are captured before they are replaced, then set as parents, so keys
    // the controller does not bind still reach the normal JTable actions.
    ActionMap actionMap = getActionMap();
    InputMap inputMap = getInputMap();
    setInputMap(WHEN_FOCUSED, keyController.getInputMap());
    getInputMap().setParent(inputMap);
    setActionMap(keyController.getActionMap());
    getActionMap().setParent(actionMap);

    // Full expanding the tree
    addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        super.mouseReleased(e);

        // A middle click or an Alt+left click toggles full expansion of the current selection, the
        // same as shift+period.
        if (SwingUtilities.isMiddleMouseButton(e)
          || (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()))
        {
          onExtendCollapsFullPath();
        }
      }
    });
  }

  protected TreeTableModelAdapter createTreeTableModelAdapter(
    TreeTableModelInt model, JTree _tree)
  {
    return new TreeTableModelAdapter(model, _tree);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
   */
  public void treeCollapsed(TreeExpansionEvent event)
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
   */
  public void treeExpanded(TreeExpansionEvent event)
  {
    if (isTreeRevealed())
    {
      TreeTableNode parent =
        (TreeTableNode) event.getPath().getLastPathComponent();
      TreeTableNode lastChild = getVeryLastChild(parent);
      revealTree(parent, lastChild);
    }
  }

  /**
   * Determine the last child from the given parent node
   * 
   * @param parentNode
   *          The given parent node
   * @return The last,very last child or parent
   */
  public TreeTableNode getVeryLastChild(TreeTableNode parentNode)
  {
    TreePath parentPath = getPath(parentNode);
    // The walk descends only while the node is expanded and has children, so a collapsed node or a
    // leaf is returned as its own last child.
    if (getTree().isExpanded(parentPath) && parentNode.getChildCount() > 0)
    {
      TreeTableNode childNode =
        (TreeTableNode) parentNode.getLastChild();
      parentNode = getVeryLastChild(childNode);
    }

    return parentNode;
  }

  /**
   * Reveal sub trees by scrolling viewport
   * 
   * @param parentNode
   *          The start parent node
   * @param lastChildNode
   *          The very last child node
   */
  public void revealTree(TreeTableNode parentNode,
    TreeTableNode lastChildNode)
  {

    Container parent = getParent();
    if (parent instanceof JViewport)
    {
      JViewport viewport = (JViewport) parent;

      TreePath lastChildPath = getPath(lastChildNode);
      Rectangle lastChildRect = tree.getPathBounds(lastChildPath);

      TreePath parentPath = getPath(parentNode);
      Rectangle parentRect = tree.getPathBounds(parentPath);

      Rectangle viewRect = viewport.getViewRect();

      if (lastChildRect != null && parentRect != null)
      {
        // This is the height from the parent's top to the bottom of its last visible descendant.
        // Example: parent y=100, last child y=300 h=20 gives dH=220. If the viewport is 200 high,
        // the parent is moved to the top; otherwise the view scrolls just enough to show the last
        // child.
        int dH = (lastChildRect.y + lastChildRect.height) - parentRect.y;

        if (dH > viewRect.height)
        {
          viewRect.setLocation(parentRect.x, parentRect.y);
        }
        else
        {
          if (!viewRect.contains(lastChildRect))
          {
            // This is how far the last child's bottom lies below the view's bottom. Example: view
            // y=0 h=200, child bottom 320 gives dS=120, so the new view y is 120.
            int dS = (lastChildRect.y + lastChildRect.height)
              - viewRect.y - viewRect.height;
            viewRect.setLocation(viewRect.x, viewRect.y + dS);
          }
        }

        viewport.setViewPosition(viewRect.getLocation());
      }
    }
  }

  /**
   * Disable the reveal of trees.
   */
  public void disableTreeRevealing()
  {
    revealTree = false;
  }

  /**
   * Enable the reveal of trees.
   */
  public void enableTreeRevealing()
  {
    revealTree = true;
  }

  /**
   * Return the state of tree revealing operation.
   * 
   * @return true if trees are revealed, else false.
   */
  public boolean isTreeRevealed()
  {
    return revealTree;
  }

  /**
   * The renderer used to display the tree nodes, a JTree.
   */
  public class TreeTableCellRenderer extends JTree implements
    TableCellRenderer
  {

    /** Last table/tree row asked to renderer. */
    protected int visibleRow;

    public TreeTableCellRenderer(TreeModel model)
    {
      super(model);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setBounds(int, int, int, int)
     */
    public void setBounds(int x, int y, int w, int h)
    {
      // The requested y and height are ignored. The tree is always laid out at y=0 with the whole
      // table height, so every row exists and paint can select one by translation.
      super.setBounds(x, 0, w, JTreeTable.this.getHeight());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    public void paint(Graphics g)
    {
      // This shifts the full-height tree up so that only the row being rendered lands in the cell.
      // Example: row 3 with row height 16 shifts it by -48. visibleRow must have been set by
      // getTableCellRendererComponent just before.
      g.translate(0, -visibleRow * getRowHeight());
      super.paint(g);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
     *      java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
    {
      if (isSelected)
      {
        setBackground(table.getSelectionBackground());
      }
      else
      {
        setBackground(table.getBackground());
      }

      // Fixed preferred size of the tree renderer
      setPreferredSize(new Dimension(10, 200));

      // Remembered for the next paint call; the renderer is stateful and handles one cell at a
      // time.
      visibleRow = row;
      return this;
    }
  }

  /**
   * The editor used to interact with tree nodes, a JTree.
   */
  public class TreeTableCellEditor extends AbstractCellEditor implements
    TableCellEditor
  {

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
     *      java.lang.Object, boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int r, int c)
    {
      // The editor hands back the renderer tree itself. Since isCellEditable always returns false,
      // editing does not start; clicks reach the tree only by forwarding.
      return tree;
    }

    /**
     * Overridden to return false, and if the event is a mouse event it is
     * forwarded to the tree.
     * <p>
     * The behavior for this is debatable, and should really be offered as a
     * property. By returning false, all keyboard actions are implemented in
     * terms of the table. By returning true, the tree would get a chance to do
     * something with the keyboard events. For the most part this is ok. But for
     * certain keys, such as left/right, the tree will expand/collapse where as
     * the table focus should really be changed.
     */
    public boolean isCellEditable(EventObject aEvent)
    {
      if (aEvent instanceof MouseEvent)
      {
        MouseEvent event = (MouseEvent) aEvent;

        // Control and shift clicks are left to the table, so its multi-selection handling is not
        // disturbed by the tree.
        if (!event.isControlDown() && !event.isShiftDown())
        {
          // Forward the mouse event to the tree column, if there is one.
          for (int counter = getColumnCount() - 1; counter >= 0; counter--)
          {
            if (getColumnClass(counter) == TreeTableModelInt.class)
            {
              MouseEvent me = (MouseEvent) aEvent;
              // The coordinates have to be translated into the tree.

              MouseEvent newME =
                new MouseEvent(tree, me.getID(), 
                  me.getWhen(), me.getModifiers(),
                  me.getX() - getCellRect(0, counter, true).x, me.getY(),
                  me.getClickCount(), me.isPopupTrigger());

              if (!newME.isControlDown()) {
                tree.dispatchEvent(newME);
              }
              break;
            }
          }
        }
      }

      // This is always false, whether or not the event was forwarded.
      return false;
    }
  }

  /**
   * ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel to
   * synchronize the selection model with the row selection model of the JTable.
   * When the tree's selection changes, it propagates the changes to the
   * JTable's row selection model. Similarly, the JTable's row selection model
   * changes are propagated to the tree's selection model.
   * <p>
   * This implementation uses a flag to avoid cyclic dependencies when updating
   * the two selection models: resetting the tree selection model resets the
   * table row selection, and resetting the table row selection will reset the
   * tree's selection model. The <code>updatingListSelectionModel</code> flag
   * is true while one of the two models is being updated.
   */
  class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
  {
    private static final long serialVersionUID = 1L;

    /** Set to true when we are updating the ListSelectionModel. */
    protected boolean updatingListSelectionModel;

    public ListToTreeSelectionModelWrapper()
    {
      super();

      getListSelectionModel().addListSelectionListener(new ListSelectionHandler());
    }

    /**
     * Returns the list selection model. ListToTreeSelectionModelWrapper listens
     * for changes to this model and updates the selected paths accordingly.
     */
    ListSelectionModel getListSelectionModel()
    {
      return listSelectionModel;
    }

    /**
     * This is overriden to set <code>updatingListSelectionModel</code> and
     * message super. This is the only place DefaultTreeSelectionModel alters
     * the ListSelectionModel.
     */
    public void resetRowSelection()
    {
      // Without this guard, resetting rows would fire list events, which would reset the paths,
      // which would reset the rows again.
      if (!updatingListSelectionModel)
      {
        updatingListSelectionModel = true;
        try
        {
          super.resetRowSelection();
        }
        finally
        {
          updatingListSelectionModel = false;
        }
      }
      // Notice how we don't message super if
      // updatingListSelectionModel is true. If
      // updatingListSelectionModel is true, it implies the
      // ListSelectionModel has already been updated and the
      // paths are the only thing that needs to be updated.
    }

    /**
     * Sets the selection model of the JTreeTable table to be in sync with
     * selections made in the JTree.
     */
    protected void updateSelectedPathsFromSelectedRows()
    {
      if (!updatingListSelectionModel)
      {
        updatingListSelectionModel = true;
        try
        {
          // This is way expensive, ListSelectionModel needs an
          // enumerator for iterating.
          int min = listSelectionModel.getMinSelectionIndex();
          int max = listSelectionModel.getMaxSelectionIndex();

          // Inside this class this resolves to DefaultTreeSelectionModel.clearSelection, not to
          // JTreeTable's clearSelection, which does nothing.
          clearSelection();
          // Both values are -1 when no row is selected; the tree selection then stays empty.
          if (min != -1 && max != -1)
          {
            // Every index between min and max is tested, so the cost grows with the span of the
            // selection and not with the number of selected rows.
            for (int counter = min; counter <= max; counter++)
            {
              if (listSelectionModel.isSelectedIndex(counter))
              {
                TreePath selPath = 
                  JTreeTable.this.tree.getPathForRow(counter);

                // A row index the tree cannot resolve yields null and is skipped.
                if (selPath != null)
                {
                  addSelectionPath(selPath);
                }
              }
            }
          }
        }
        finally
        {
          updatingListSelectionModel = false;
        }
      }
    }

    /**
     * Listener for the JTable's ListSelectionModel.
     */
    class ListSelectionHandler implements ListSelectionListener
    {
      public void valueChanged(ListSelectionEvent e)
      {
        updateSelectedPathsFromSelectedRows();
      }
    }
  }

  /**
   * Creates the key controller which maps keys to tree operations.
   * 
   */
  private TreeTableKeyController getKeyController()
  {
    TreeTableKeyController contr = new TreeTableKeyController()
    {

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#endAction()
       */
      public void endAction()
      {
        onGotoLastNode();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#enterAction()
       */
      public void enterAction()
      {
        onExtendCollapsNode();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#homeAction()
       */
      public void homeAction()
      {
        onGotoFirstNode();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#leftArrowAction()
       */
      public void leftArrowAction()
      {
        onCollapsNode();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#rightArrowAction()
       */
      public void rightArrowAction()
      {
        onExpandNode();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#insertAction()
       */
      public void insertAction()
      {
        onSelectNext();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#shiftInsertAction()
       */
      public void shiftInsertAction()
      {
        onDeselectNext();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#multiplyAction()
       */
      public void multiplyAction()
      {
        onExpandFullPath();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#divideAction()
       */
      public void divideAction()
      {
        onCollapsFullPath();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#addAction()
       */
      public void addAction()
      {
        onExpandNodes();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#subtractAction()
       */
      public void subtractAction()
      {
        onCollapsNodes();
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.sun.gui.TreeTableKeyController#shiftPeriodAction()
       */
      public void shiftPeriodAction()
      {
        onExtendCollapsFullPath();
      }

    };

    return contr;
  }

  /**
   * Collapse selected nodes in the tree.
   */
  public void onCollapsNodes()
  {
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null)
    {
      for (int i = 0; i < paths.length; i++)
      {
        tree.collapsePath(paths[i]);
      }

      // The selection captured before collapsing is restored, because collapsing can change it.
      tree.setSelectionPaths(paths);
    }
  }

  /**
   * Expand selected nodes in the tree.
   */
  public void onExpandNodes()
  {
    TreePath[] paths = tree.getSelectionPaths();

    if (paths != null)
    {
      // Prevent several scrolling operations if multiple nodes selected
      if (paths.length > 1)
        disableTreeRevealing();
      else
        enableTreeRevealing();

      for (int i = 0; i < paths.length; i++)
      {
        tree.expandPath(paths[i]);
      }

      tree.setSelectionPaths(paths);

      // Re-enabled whatever the count was, so the single-path case above only affects this call's
      // expansion.
      enableTreeRevealing();
    }
  }

  /**
   * Collapses the tree at selected nodes
   */
  public void onCollapsFullPath()
  {
    TreePath[] paths = tree.getSelectionPaths();

    if (paths != null)
    {
      for (int i = 0; i < paths.length; i++)
      {
        collapsTree(paths[i]);
      }

      tree.setSelectionPaths(paths);
    }
  }

  /**
   * Expand the tree under selected nodes
   */
  public void onExpandFullPath()
  {
    TreePath[] paths = tree.getSelectionPaths();

    if (paths != null)
    {
      // Prevent multiple scrolling operations during expansion
      disableTreeRevealing();

      for (int i = 0; i < paths.length; i++)
      {
        expandTree(paths[i]);
      }

      if (paths.length > 0)
      {
        TreeTableNode firstParent =
          (TreeTableNode) paths[0].getLastPathComponent();
        TreeTableNode lastParent =
          (TreeTableNode) paths[paths.length - 1]
            .getLastPathComponent();

        // Revealing runs once over the whole range, from the first selected node down to the last
        // visible descendant of the last selected node.
        TreeTableNode child = getVeryLastChild(lastParent);

        // Reveal expanded tree, if necessary: don't use expanded event,
        // because engages to much scrolling operations.
        revealTree(firstParent, child);
      }

      tree.setSelectionPaths(paths);

      enableTreeRevealing();
    }
  }

  /**
   * Selects and expands the current anchor node
   */
  public void onExpandNode()
  {
    TreePath path = tree.getSelectionPath();

    if (path != null && tree.isCollapsed(path))
    {
      tree.expandPath(path);
      tree.setSelectionPath(path);
    }
  }

  /**
   * Selects and collapses the current anchor node
   */
  public void onCollapsNode()
  {
    TreePath path = tree.getSelectionPath();

    if (path != null && tree.isExpanded(path))
    {
      tree.collapsePath(path);
      tree.setSelectionPath(path);
    }
  }

  /**
   * Selects and scrolls first node of tree.
   */
  public void onGotoFirstNode()
  {
    int row = 0;
    tree.setSelectionRow(row);
    // With an empty tree, row 0 does not exist.
    scrollToRow(row);
  }

  /**
   * Selects a node and collapses or expands its children
   */
  public void onExtendCollapsNode()
  {
    TreePath path = tree.getSelectionPath();

    if (path != null)
    {
      if (tree.isCollapsed(path))
        tree.expandPath(path);
      else
        tree.collapsePath(path);

      tree.setSelectionPath(path);
    }
  }

  /**
   * Selects and scrolls last node of tree
   */
  public void onGotoLastNode()
  {
    // This is -1 when the tree has no visible rows.
    int row = tree.getRowCount() - 1;
    tree.setSelectionRow(row);
    scrollToRow(row);
  }

  /**
   * Extends or collapses a full tree
   */
  public void onExtendCollapsFullPath()
  {
    TreePath[] paths = tree.getSelectionPaths();
    List selection = new ArrayList();

    if (paths != null)
    {
      // Disable scrolling in case of expanding a tree;
      // prevents several scrolling operations
      disableTreeRevealing();

      TreeTableNode firstNode =
        (TreeTableNode) paths[0].getLastPathComponent();
      // If the first selected node is the root, the toggle direction comes from the second
      // selected path; a root selected alone decides the direction itself.
      boolean isCollapsed =
        (firstNode.getLevel() > 0 || paths.length < 2) ? tree.isCollapsed(paths[0]) : tree
          .isCollapsed(paths[1]);

      if (isCollapsed)
      {
        for (int i = 0; i < paths.length; i++)
        {
          // Add all children to selection
          TreeTableNode node =
            (TreeTableNode) paths[i].getLastPathComponent();
          // The enumeration includes the node itself, so each selected node and all its
          // descendants become selected after expansion.
          for (Enumeration e = node.breadthFirstEnumeration(); e
            .hasMoreElements();)
          {
            TreeTableNode n = (TreeTableNode) e.nextElement();
            selection.add(new TreePath(n.getPath()));
          }

          expandTree(paths[i]);
        }

        if (paths.length > 0)
        {
          TreeTableNode firstParent =
            (TreeTableNode) paths[0].getLastPathComponent();
          TreeTableNode lastParent =
            (TreeTableNode) paths[paths.length - 1]
              .getLastPathComponent();

          TreeTableNode child = getVeryLastChild(lastParent);

          // Reveal expanded tree, if necessary: don't use expanded event,
          // because engages to much scrolling operations.
          revealTree(firstParent, child);
        }
      }
      else
      {
        for (int i = 0; i < paths.length; i++)
        {
          TreeTableNode node =
            (TreeTableNode) paths[i].getLastPathComponent();
          TreeTableNode parentNode = (TreeTableNode) node.getParent();

          // Don't add the root to selection (level = 0), because every
          // child is then implicite selected
          if ((node.getLevel() > 0) && !isSelected(parentNode))
            selection.add(paths[i]);
        }

        // Collapse only those nodes who have no selected parents
        for (Iterator it = selection.iterator(); it.hasNext();)
        {
          collapsTree((TreePath) (it.next()));
        }
      }

      // Select the collected nodes
      TreePath[] selectedPaths = new TreePath[selection.size()];
      for (int i = 0; i < selection.size(); i++)
        selectedPaths[i] = (TreePath) selection.get(i);
      // This replaces the whole selection. In the collapse branch, the root and the children of
      // selected parents drop out of it.
      setSelection(selectedPaths);

      enableTreeRevealing();
    }
  }

  /**
   * Select the next node from the path. The selection is made in addition to
   * existing selection. Scroll this node into view!
   */
  public void onSelectNext()
  {
    int[] rows = tree.getSelectionRows();
    if (rows != null)
    {
      int[] newRows = new int[rows.length + 1];
      System.arraycopy(rows, 0, newRows, 0, rows.length);

      // The row after the last entry of the returned array is added; scrolling follows that new
      // row.
      newRows[rows.length] = rows[rows.length - 1] + 1;
      tree.setSelectionRows(newRows);

      scrollToRow(newRows[newRows.length - 1]);
    }
  }

  /**
   * Deselect the last path in the current selection. Scroll last selected node
   * into view!
   */
  public void onDeselectNext()
  {
    int[] rows = tree.getSelectionRows();
    // At least one row always stays selected: a single selected row is never removed.
    if (rows != null && rows.length > 1)
    {
      int[] newRows = new int[rows.length - 1];
      System.arraycopy(rows, 0, newRows, 0, rows.length - 1);
      tree.setSelectionRows(newRows);

      if (newRows.length > 0)
      {
        scrollToRow(newRows[newRows.length - 1]);
      }
    }
  }

  /**
   * Necessary to customize the renderer component
   * 
   * @return The renderer used for the tree column
   */
  protected TreeTableCellRenderer getTreeTableCellRenderer(
    TreeTableModelInt treeTableModel)
  {
    return new TreeTableCellRenderer(treeTableModel);
  }

  /**
   * Create the tree path from the given tree node.
   * 
   * @param node
   *          The given node in the tree
   * @return The tree path from the node
   */
  public TreePath getPath(TreeNode node)
  {
    List list = new ArrayList();

    // Add all nodes to list
    while (node != null)
    {
      list.add(node);
      node = node.getParent();
    }

    // Nodes were collected leaf-first, but TreePath needs them root-first.
    Collections.reverse(list);

    // Convert array of nodes to TreePath
    return new TreePath(list.toArray());
  }

  /**
   * Expand the full tree beneath this node inclusiv this node.
   * 
   * @param path
   *          The path to be expanded
   */
  public void expandTree(TreePath path)
  {
    tree.expandPath(path);
    TreeTableNode node = (TreeTableNode) path.getLastPathComponent();

    // The node is expanded before its children, so each child is visible when its own expansion is
    // requested.
    for (int i = 0; i < node.getChildCount(); i++)
    {
      TreeTableNode n = (TreeTableNode) node.getChildAt(i);
      expandTree(new TreePath(n.getPath()));
    }
  }

  /**
   * Collapses the whole tree beneath this node inclusiv this node.
   * 
   * @param path
   *          The path to be collapsed
   */
  public void collapsTree(TreePath path)
  {
    TreeTableNode node = (TreeTableNode) path.getLastPathComponent();

    for (int i = 0; i < node.getChildCount(); i++)
    {
      TreeTableNode n = (TreeTableNode) node.getChildAt(i);
      collapsTree(new TreePath(n.getPath()));
    }

    // Children are collapsed before the node itself, because JTree expands a path's ancestors when
    // changing its state. Collapsing the node first would reopen it.
    tree.collapsePath(path);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.JTable#getEditingRow()
   */
  public int getEditingRow()
  {
    // While the tree column is the editing column, -1 is reported, so the table does not treat
    // that row as being edited.
    return (getColumnClass(editingColumn) == TreeTableModelInt.class)
      ? -1
      : editingRow;
  }

  /**
   * Allows keyboard handling
   * 
   * @param rowIndex
   */
  public void scrollToRow(int rowIndex)
  {
    Container parent = getParent();

    if (parent != null && parent instanceof JViewport)
    {
      Point p = ((JViewport) parent).getViewPosition();

      Rectangle r = getCellRect(rowIndex, getSelectedColumn(), true);
      // JViewport.scrollRectToVisible expects the rectangle relative to the current view position,
      // so the table coordinates are offset by it.
      r.setLocation(r.x - p.x, r.y - p.y);
      ((JViewport) parent).scrollRectToVisible(r);
    }
  }

  /**
   * Checks the given node if selected.
   * 
   * @param node
   *          The given node in the tree
   * @return True, if node is selected, else false.
   */
  public boolean isSelected(TreeTableNode node)
  {
    boolean isSelected = false;

    if (node != null)
    {
      TreePath path = new TreePath(node.getPath());
      TreePath[] paths = getSelection();

      for (int i = 0; i < paths.length; i++)
      {
        if (paths[i].equals(path))
        {
          isSelected = true;
          break;
        }
      }
    }

    return isSelected;
  }

  /* (non-Javadoc)
   * @see javax.swing.JTable#clearSelection()
   */
  public void clearSelection() {
    // Intentionally does nothing
  }
  
  /**
   * Return the tree, which is used to render columns of type TreeTableModel.
   * 
   * @return The tree renderer
   */
  public JTree getTree()
  {
    return tree;
  }

  /**
   * Gets the current selection of the tree.
   * 
   * @return The selected tree paths
   */
  public TreePath[] getSelection()
  {
    // This cast requires the tree to still use the wrapper installed in the constructor; any other
    // selection model fails here.
    ListToTreeSelectionModelWrapper m =
      (ListToTreeSelectionModelWrapper) tree.getSelectionModel();

    TreePath[] selection = m.getSelectionPaths();

    // This is null when nothing is selected; callers such as isSelected index into the result.
    if (selection == null)
      selection = tree.getSelectionPaths();

    return selection;
  }

  /**
   * Set the selection of the tree.
   * 
   * @param paths
   *          Array if tree paths to be selected
   */
  public void setSelection(TreePath[] paths)
  {
    tree.setSelectionPaths(paths);
  }
}
