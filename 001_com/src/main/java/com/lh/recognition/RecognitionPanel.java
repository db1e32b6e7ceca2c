/*
 * Edits a recognition expression shown as a tree: the root OperationList held in OL contains
 * nested OperationList operator groups and RecFunction leaves, and the JTree built from it mirrors
 * that structure node for node. Each button and popup action works on the current tree selection.
 * It changes the OperationList and the matching DefaultMutableTreeNode together, so child index i
 * of a tree node stays element i of its list, and most then call fireRecognitionDataChanged.
 * jTree1_valueChanged sets which actions are enabled for the new selection, setXmlNode and
 * getRecognitionNode load and save the expression as a DOM subtree, and the caption fields supply
 * the labels and operator names.
 */
package com.lh.recognition;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implements a recognition editor component<br>
 */
public class RecognitionPanel extends JPanel {
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Built from OL by makeTree and replaced by a new instance in setXmlNode, so its mouse and
     * selection listeners must be attached again to every new tree.
     */
    JTree jTree1;
    JButton jButton_up = new JButton();
    JButton jButton_down = new JButton();
    JButton jButton_left = new JButton();
    JButton jButton_right = new JButton();
    JButton jButton_operator = new JButton();
    JButton jButton_remove = new JButton();
    /**
     * One renderer instance is shared by every tree this panel builds; its leaf icon is cleared
     * once in jbInit and stays cleared after rebuilds.
     */
    RecTreeCellRenderer rtcr = new RecTreeCellRenderer();
    /**
     * Pool of RecFunction choices offered by the command dialog and passed to OperationList when
     * parsing XML; it starts with capacity 6 and grows by 2.
     */
    Vector<RecFunction> RecFunctionsVector = new Vector<RecFunction>(6, 2);
    /**
     * Context menu shown on a right click over the tree; its items call the same handlers as the
     * add, edit and remove buttons.
     */
    JPopupMenu popmenu = new JPopupMenu();
    /**
     * Root of the expression model; the tree's root node holds this object, and getRecognitionNode
     * serializes it.
     */
    OperationList OL;
    JMenuItem jMenuItem1 = new JMenuItem();
    JButton jButton_Edit = new JButton();
    JMenuItem jMenuItem2 = new JMenuItem();
    JMenuItem jMenuItem3 = new JMenuItem();
    JMenuItem jMenuItem4 = new JMenuItem();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Copy-on-write list: add and remove swap in a modified clone, so fireRecognitionDataChanged
     * can walk the current Vector without locking. Being transient, it is skipped by Java
     * serialization.
     */
    private transient Vector recognitionChangeListeners;
    JButton jButton_command = new JButton();

    // Language
    private Dialog frame = new Dialog(new Frame());
    /**
     * Defaults used by the no-argument constructor; the array constructor and the setters below
     * replace them.
     */
    private String up = "up";
    private String down = "down";
    private String right = "right";
    private String left = "left";
    private String add_Command = "add Command";
    private String add_Operator = "add Operator";
    private String edit = "edit";
    private String remove = "remove";
    private String AND = "AND";
    private String NAND = "NAND";
    private String NOR = "NOR";
    private String OR = "OR";
    private String operatorString = "Operator";
    private String command = "Command";
    private String OK = "OK";
    private String cancel = "Cancel";
    	
    /**
     * captions needs at least 16 entries in this fixed order, from up at index 0 to cancel at
     * index 15. The operator captions come as AND, NAND, NOR, OR (indices 8 to 11), which differs
     * from the order of the operator-name array built below.
     */
    public RecognitionPanel(String[] captions) {
    	up = captions[0];
    	down = captions[1];
    	right = captions[2];
    	left = captions[3];
        add_Command = captions[4];
        add_Operator = captions[5];
        edit = captions[6];
        remove = captions[7];
        AND = captions[8];
        NAND = captions[9];
        NOR = captions[10];
        OR = captions[11];
        operatorString = captions[12];
        command = captions[13];
        OK = captions[14];
        cancel = captions[15];
    	
        OL = new OperationList();
        // Operator names are indexed 0 AND, 1 OR, 2 NAND, 3 NOR; an OperationList operator value,
        // or a value returned by the operator dialog, picks its label from this order, so 2 shows
        // the NAND caption.
        String[] OParr = new String[4];
        OParr[0] = AND;
        OParr[1] = OR;
        OParr[2] = NAND;
        OParr[3] = NOR;
        OL.setOperatorNames(OParr);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts with an empty root OperationList and the default English captions.
     */
    public RecognitionPanel() {
        OL = new OperationList();
        String[] OParr = new String[4];
        OParr[0] = AND;
        OParr[1] = OR;
        OParr[2] = NAND;
        OParr[3] = NOR;
        OL.setOperatorNames(OParr);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The functions are registered before parsing because setRecognitionNode hands
     * RecFunctionsVector to the OperationList parser. Captions keep their defaults here.
     */
    public RecognitionPanel(Node RecognitionNode, Vector Functions) {
        if (Functions != null) {
            for (int i = 0; i < Functions.size(); i++) {
                addFunction((RecFunction)Functions.elementAt(i));
            }
        }
        // setRecognitionNode returns null when RecognitionNode has no child element named
        // OperationList.
        OL = setRecognitionNode(RecognitionNode);
        String[] OParr = new String[4];
        OParr[0] = AND;
        OParr[1] = OR;
        OParr[2] = NAND;
        OParr[3] = NOR;
        OL.setOperatorNames(OParr);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the tree from OL, wires every listener, places the components with GridBagLayout and
     * sets the initial enabled states. The constructors call it after OL exists, because makeTree
     * reads OL.
     */
    private void jbInit() throws Exception {
        // One hover adapter is shared by all buttons; it reads the button from the event source.
        MouseAdapter mouseAdapter=new jButton_mouseAdapter(this);
        jTree1 = makeTree(OL);
        // The root is selected before the selection listener is added, so jTree1_valueChanged does
        // not run here and the enabled states are set explicitly at the end of this method.
        jTree1.setSelectionRow(0);
        rtcr.setLeafIcon(null);
        jTree1.setCellRenderer(rtcr);
        jTree1.addMouseListener(new MouseAdapter() {
                                    public void mousePressed(MouseEvent e) {
                                        jTree1_mousePressed(e);
                                    }
                                });
        jTree1.addTreeSelectionListener(new TreeSelectionListener() {
                                            public void valueChanged(TreeSelectionEvent e) {
                                                jTree1_valueChanged(e);
                                            }
                                        });
        this.setLayout(gridBagLayout1);
        jButton_up.setBorder(null);
        jButton_up.setMaximumSize(new Dimension(35, 27));
        jButton_up.setMinimumSize(new Dimension(18, 30));
        jButton_up.setPreferredSize(new Dimension(18, 30));
        jButton_up.setToolTipText(up);
        // getResource resolves the icon name relative to this class's package, so each image must
        // sit next to the class on the classpath.
        jButton_up.setIcon(new ImageIcon(getClass().getResource("high16.gif")));
        jButton_up.addMouseListener(mouseAdapter);
        jButton_up.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             jButton_up_actionPerformed(e);
                                         }
                                     });
        jButton_down.setBorder(null);
        jButton_down.setMinimumSize(new Dimension(18, 30));
        jButton_down.setPreferredSize(new Dimension(18, 30));
        jButton_down.setToolTipText(down);
        jButton_down.setIcon(new ImageIcon(getClass().getResource("down16.gif")));
        jButton_down.addMouseListener(mouseAdapter);
        jButton_down.addActionListener(new ActionListener() {
                                           public void actionPerformed(ActionEvent e) {
                                               jButton_down_actionPerformed(e);
                                           }
                                       });
        jButton_left.setBorder(null);
        jButton_left.setMinimumSize(new Dimension(18, 30));
        jButton_left.setPreferredSize(new Dimension(18, 30));
        jButton_left.setToolTipText(left);
        jButton_left.setIcon(new ImageIcon(getClass().getResource("back16.gif")));
        jButton_left.addMouseListener(mouseAdapter);
        jButton_left.addActionListener(new ActionListener() {
                                           public void actionPerformed(ActionEvent e) {
                                               jButton_left_actionPerformed(e);
                                           }
                                       });
        jButton_right.setBorder(null);
        jButton_right.setMinimumSize(new Dimension(30, 30));
        jButton_right.setPreferredSize(new Dimension(18, 30));
        jButton_right.setToolTipText(right);
        jButton_right.setIcon(new ImageIcon(getClass().getResource("forward16.gif")));
        jButton_right.addMouseListener(mouseAdapter);
        jButton_right.addActionListener(new ActionListener() {
                                            public void actionPerformed(ActionEvent e) {
                                                jButton_right_actionPerformed(e);
                                            }
                                        });
        jButton_operator.setBorder(null);
        jButton_operator.setDebugGraphicsOptions(4);
        jButton_operator.setMaximumSize(new Dimension(35, 29));
        jButton_operator.setMinimumSize(new Dimension(35, 29));
        jButton_operator.setPreferredSize(new Dimension(35, 29));
        jButton_operator.setToolTipText(add_Operator);
        jButton_operator.setIcon(new ImageIcon(getClass().getResource("NewFolder.gif")));
        jButton_operator.addMouseListener(mouseAdapter);
        jButton_operator.addActionListener(new ActionListener() {
                                               public void actionPerformed(ActionEvent e) {
                                                   jButton_operator_actionPerformed(e);
                                               }
                                           });
        jButton_remove.setBorder(null);
        jButton_remove.setMaximumSize(new Dimension(35, 29));
        jButton_remove.setMinimumSize(new Dimension(35, 30));
        jButton_remove.setToolTipText(remove);
        jButton_remove.setIcon(new ImageIcon(getClass().getResource("delete.gif")));
        jButton_remove.addMouseListener(mouseAdapter);
        jButton_remove.addActionListener(new ActionListener() {
                                             public void actionPerformed(ActionEvent e) {
                                                 jButton_remove_actionPerformed(e);
                                             }
                                         });
        jTree1.setAlignmentX((float) 1.0);
        jTree1.setAlignmentY((float) 1.0);
        jMenuItem1.setText(edit);
        jMenuItem1.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             jButton_Edit_actionPerformed(e);
                                         }
                                     });
        jButton_Edit.setBorder(null);
        jButton_Edit.setMaximumSize(new Dimension(35, 30));
        jButton_Edit.setMinimumSize(new Dimension(35, 30));
        jButton_Edit.setPreferredSize(new Dimension(35, 30));
        jButton_Edit.setToolTipText(edit);
        jButton_Edit.setIcon(new ImageIcon(getClass().getResource("Edit.gif")));
        jButton_Edit.addMouseListener(mouseAdapter);
        jButton_Edit.addActionListener(new ActionListener() {
                                           public void actionPerformed(ActionEvent e) {
                                               jButton_Edit_actionPerformed(e);
                                           }
                                       });
        jMenuItem2.setText(remove);
        jMenuItem2.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             jButton_remove_actionPerformed(e);
                                         }
                                     });
        jMenuItem3.setText(add_Operator);
        jMenuItem3.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             jButton_operator_actionPerformed(e);
                                         }
                                     });
        jMenuItem4.setText(add_Command);
        jMenuItem4.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             jButton_command_actionPerformed(e);
                                         }
                                     });
        jButton_command.setBorder(null);
        jButton_command.setMaximumSize(new Dimension(35, 27));
        jButton_command.setMinimumSize(new Dimension(35, 27));
        jButton_command.setPreferredSize(new Dimension(35, 27));
        jButton_command.setToolTipText(add_Command);
        jButton_command.setIcon(new ImageIcon(getClass().getResource("doc.gif")));
        jButton_command.addMouseListener(mouseAdapter);
        jButton_command.addActionListener(new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  jButton_command_actionPerformed(e);
                                              }
                                          });
        // Buttons stack in column 1, rows 0 to 7, in the order up, down, left, right, operator,
        // command, edit, remove. Their zero weights leave all extra space to the tree.
        this.add(jButton_up, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_down, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_left, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The scroll pane spans rows 0 to 8 of column 0 and has weight 1.0 both ways, so resizing
        // the panel grows only the tree area.
        this.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 9, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_right, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_Edit, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_remove, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The operator button alone has gridwidth 2; with no component in column 2 this has no
        // visible effect on its width.
        this.add(jButton_operator, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0
                , GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jButton_command, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
                , GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jScrollPane1.getViewport().add(jTree1, null);
        // The root is selected and cannot be moved, edited or removed, so these start disabled.
        // The operator and command buttons stay enabled because items may be added under the root.
        jButton_down.setEnabled(false);
        jButton_up.setEnabled(false);
        jButton_left.setEnabled(false);
        jButton_right.setEnabled(false);
        jButton_Edit.setEnabled(false);
        jButton_remove.setEnabled(false);
        jMenuItem1.setEnabled(false);
        jMenuItem2.setEnabled(false);
        // Menu order is add operator, add command, edit, remove, matching jMenuItem3, 4, 1 and 2.
        popmenu.add(jMenuItem3);
        popmenu.add(jMenuItem4);
        popmenu.add(jMenuItem1);
        popmenu.add(jMenuItem2);
        // Runs during construction, when listener registration has not happened yet, so in
        // practice no listener receives this event.
        fireRecognitionDataChanged(new RecognitionChangeEvent(this));
    }

    /**
     * jTree1 is still null if setFont is called before jbInit has run, so the tree only gets the
     * font once it exists.
     */
    public void setFont(Font font) {
        super.setFont(font);
        if (jTree1 != null) jTree1.setFont(font);
    }

    /**
     * Clears the function's parameters to an empty string before adding it to the pool, so every
     * function offered by the command dialog starts without parameters.
     */
    public void addFunction(RecFunction RecognitionFunction) {
        RecognitionFunction.setParameters("");
        RecFunctionsVector.addElement(RecognitionFunction);
    }

    /**
     * Vector.remove(Object) drops only the first element equal to the argument and does nothing if
     * there is none.
     */
    public void removeFunction(RecFunction RecognitionFunction) {
        RecFunctionsVector.remove(RecognitionFunction);
    }

    /**
     * Converts a list recursively: each OperationList element becomes a subtree and every other
     * element becomes a leaf, keeping element order as child order. For example, a list holding
     * [f1, list(f2, f3)] yields a node with leaf f1 and a child node holding f2 and f3. Operator
     * names are set again at each level so nested lists show the current captions.
     */
    private DefaultMutableTreeNode OperationListtoDefaultMutableTreeNode(OperationList OL) {
        String[] OParr = new String[4];
        OParr[0] = AND;
        OParr[1] = OR;
        OParr[2] = NAND;
        OParr[3] = NOR;
        OL.setOperatorNames(OParr);
        DefaultMutableTreeNode returnNode=new DefaultMutableTreeNode(OL);
        for (int i = 0; i < OL.size(); i++) {
            // Compares exact class names, so only objects whose class is exactly OL's class count
            // as operator groups; other objects, including subclasses, become leaves.
            if (OL.elementAt(i).getClass().getName().equals(OL.getClass().getName())) {
                returnNode.add(OperationListtoDefaultMutableTreeNode((OperationList) OL.elementAt(i)));
            } else {
                returnNode.add(new DefaultMutableTreeNode(OL.elementAt(i)));
            }
        }
        return returnNode;
    }

    /**
     * Sets the root's operator names and wraps the converted root node in a new JTree with its
     * default model.
     */
    private JTree makeTree(OperationList OL) {
        String[] OParr = new String[4];
        OParr[0] = AND;
        OParr[1] = OR;
        OParr[2] = NAND;
        OParr[3] = NOR;
        OL.setOperatorNames(OParr);
        return new JTree(OperationListtoDefaultMutableTreeNode(OL));
    }

    /**
     * Adds a new operator group under the selected node. With no selection the root is selected
     * first, and nothing happens when the selected node holds a RecFunction.
     */
    void jButton_operator_actionPerformed(ActionEvent e) {
        if (jTree1.getSelectionCount() < 1)
            jTree1.setSelectionRow(0);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree1.getSelectionPath().getLastPathComponent();
        if (node.getUserObject().getClass().getName().equals(OL.getClass().getName())) {
            String[] labels = new String[7];
            labels[0] = AND;
            labels[1] = OR;
            labels[2] = NAND;
            labels[3] = NOR;
            labels[4] = OK;
            labels[5] = cancel;
            labels[6] = operatorString;
            // Label order for OperatorDialog is the four operators in index order, then OK, cancel
            // and the title caption.
            OperatorDialog dlg = new OperatorDialog(frame, operatorString, true, labels);
            dlg.setSize(200, 200);
            dlg.setFont(getFont());
            dlg.setCenter();
            dlg.setVisible(true);
            // A value below 0 is treated as no choice, for example after cancelling, and adds
            // nothing.
            int returnListOperator = dlg.getListOperator();
            if (returnListOperator > -1) {
                // The new group starts empty with the chosen operator index, which addNode appends
                // as the last child of the selected group.
                OperationList operationList = new OperationList(returnListOperator);
                addNode(jTree1.getSelectionPath(), operationList);
                fireRecognitionDataChanged(new RecognitionChangeEvent(this));
            }
        }
    }

    /**
     * Appends object to the end of both the parent's OperationList and its tree node, keeping
     * indices aligned, then selects the new node.
     */
    private void addNode(TreePath tp, Object object) {
        DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
        // The cast requires the selected node to hold an OperationList; both callers check this
        // before calling.
        OperationList ParentoperationList = (OperationList) ParentNode.getUserObject();
        ParentoperationList.addElement(object);
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(object);
        ParentNode.add(newNode);
        jTree1.validate();
        jTree1.updateUI();
        jTree1.repaint();
        // Changing the selection fires jTree1_valueChanged, which updates the buttons for the new
        // node.
        setselectedNode(newNode);
    }

    /**
     * The tree index of the node is used as the list index, which is correct only while the two
     * stay aligned; the parent is selected afterward.
     */
    private void removeNode(TreePath tp) {
        DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
        DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
        OperationList ParentoperationList = (OperationList) ParentNode.getUserObject();
        int pos = ParentNode.getIndex(thisNode);
        ParentoperationList.removeElementAt(pos);
        ParentNode.remove(thisNode);
        jTree1.validate();
        jTree1.updateUI();
        jTree1.repaint();
        setselectedNode(ParentNode);
    }

    /**
     * A path count above 1 means the selection is not the root, so the root itself can never be
     * removed.
     */
    void jButton_remove_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            removeNode(jTree1.getSelectionPath());
            fireRecognitionDataChanged(new RecognitionChangeEvent(this));
        }
    }

    /**
     * Builds the path from the root down to the node and selects it, which fires
     * jTree1_valueChanged if the selection changes.
     */
    void setselectedNode(DefaultMutableTreeNode newSelectedNode) {
        TreePath SelcetedTP = new TreePath(newSelectedNode.getPath());
        jTree1.setSelectionPath(SelcetedTP);
    }

    /**
     * index must be a valid child position of treeNode, otherwise getChildAt throws.
     */
    void setselectedChild(DefaultMutableTreeNode treeNode, int index) {
        DefaultMutableTreeNode SelectedNode = (DefaultMutableTreeNode) treeNode.getChildAt(index);
        TreePath SelcetedTP = new TreePath(SelectedNode.getPath());
        jTree1.setSelectionPath(SelcetedTP);
    }

    /**
     * Swaps the selected node with the sibling above it, in both list and tree. For example, at
     * pos 2 the node is removed, siblings 0 and 1 remain, and it is reinserted at index 1.
     */
    void jButton_up_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            Object tempobject;
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            int pos = ParentNode.getIndex(thisNode);
            if (pos > 0) {
                tempobject = thisNode.getUserObject();
                // removeNode selects the parent in passing; the same DefaultMutableTreeNode, with
                // its whole subtree, is reinserted, so nothing needs rebuilding.
                removeNode(tp);
                OperationList parentOperationList=(OperationList)ParentNode.getUserObject();
                parentOperationList.insertElementAt(tempobject, pos - 1);
                ParentNode.insert(thisNode,pos - 1);
                fireRecognitionDataChanged(new RecognitionChangeEvent(this));
            }
            // Runs even when pos is 0, so the first child stays selected when the move is refused.
            setselectedNode(thisNode);
        }
        refresh();
    }

    /**
     * Moves the selected node out of its group to the end of the grandparent group, not to the
     * position just after its former parent. Children of the root cannot move left.
     */
    void jButton_left_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            Object tempobject;
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            if (!ParentNode.isRoot()) {
                tempobject = thisNode.getUserObject();
                removeNode(tp);
                DefaultMutableTreeNode ParentParentNode = (DefaultMutableTreeNode) ParentNode.getParent();
                OperationList parentOperationList=(OperationList) ParentParentNode.getUserObject();
                DefaultMutableTreeNode newNode;
                // Operator groups get a fresh subtree rebuilt from their list, while a function
                // becomes a new leaf; either way the list and tree gain the element at the same
                // end position.
                if (tempobject.getClass().getName().equals(OL.getClass().getName())){
                    parentOperationList.addElement(tempobject);
                    newNode = OperationListtoDefaultMutableTreeNode((OperationList)tempobject);
                    ParentParentNode.add(newNode);
                }else {
                    parentOperationList.addElement(tempobject);
                    newNode=new DefaultMutableTreeNode(tempobject);
                    ParentParentNode.add(newNode);
                }
                fireRecognitionDataChanged(new RecognitionChangeEvent(this));
                setselectedNode(newNode);
            }
        }
        refresh();
    }

    /**
     * Moves the selected node into the group directly above it, as that group's last child. This
     * only happens when the previous sibling is an operator group.
     */
    void jButton_right_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            Object tempobject;
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            int pos = ParentNode.getIndex(thisNode);
            if (pos > 0) {
                tempobject = thisNode.getUserObject();
                // prevNode is read before removal; removing the node at pos does not shift index
                // pos - 1, so the reference stays the one the user saw above the selection.
                DefaultMutableTreeNode prevNode = (DefaultMutableTreeNode) ParentNode.getChildAt(pos - 1);
                if (prevNode.getUserObject().getClass().getName().equals(OL.getClass().getName())) {
                    removeNode(tp);
                    OperationList prevOperationList=(OperationList)prevNode.getUserObject();
                    DefaultMutableTreeNode newNode;
                    if (tempobject.getClass().getName().equals(OL.getClass().getName())){
                        prevOperationList.addElement(tempobject);
                        newNode = OperationListtoDefaultMutableTreeNode((OperationList)tempobject);
                        prevNode.add(newNode);
                    }else {
                        prevOperationList.addElement(tempobject);
                        newNode=new DefaultMutableTreeNode(tempobject);
                        prevNode.add(newNode);
                    }
                    fireRecognitionDataChanged(new RecognitionChangeEvent(this));
                    setselectedNode(newNode);
                }
            }
        }
        refresh();
    }

    /**
     * Swaps the selected node with the sibling below it. For example, with 3 children and pos 0,
     * removal leaves 2 children and reinsertion at index 1 puts the node second.
     */
    void jButton_down_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            Object tempobject;
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            int pos = ParentNode.getIndex(thisNode);
            // The bound is checked against the child count before removal, so the last child never
            // moves down.
            if (pos < ParentNode.getChildCount() - 1) {
                tempobject = thisNode.getUserObject();
                removeNode(tp);
                OperationList parentOperationList=(OperationList) ParentNode.getUserObject();
                parentOperationList.insertElementAt(tempobject, pos + 1);
                ParentNode.insert(thisNode,pos + 1);
                fireRecognitionDataChanged(new RecognitionChangeEvent(this));
            }
            setselectedNode(thisNode);
        }
        refresh();
    }

    /**
     * updateUI can reset the tree's selection, so the current path is saved first and selected
     * again afterward.
     */
    void refresh(){
        TreePath tp = jTree1.getSelectionPath();
        jTree1.validate();
        jTree1.updateUI();
        jTree1.repaint();
        jTree1.setSelectionPath(tp);
    }

    /**
     * Edits the selected non-root node: an operator group gets a new operator, and a function leaf
     * is replaced by the function chosen in the dialog. A change event and a refresh follow even
     * when the dialog was cancelled.
     */
    void jButton_Edit_actionPerformed(ActionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            int pos = ParentNode.getIndex(thisNode);
            if (thisNode.getUserObject().getClass().getName().equals(OL.getClass().getName())) {
                // This local OL shadows the root field for the rest of the branch.
                OperationList OL = (OperationList) thisNode.getUserObject();
                String[] labels = new String[7];
                labels[0] = AND;
                labels[1] = OR;
                labels[2] = NAND;
                labels[3] = NOR;
                labels[4] = OK;
                labels[5] = cancel;
                labels[6] = operatorString;
                OperatorDialog dlg = new OperatorDialog(frame, operatorString,  true, labels);
                dlg.setSize(200, 200);

                // The dialog opens with the group's current operator preselected.
                dlg.setListOperator(OL.getListOperator());
                dlg.setFont(getFont());
                dlg.setCenter();
                dlg.setVisible(true);
                int returnListOperator = dlg.getListOperator();
                if (returnListOperator > -1) {
                    OL.setListOperator(returnListOperator);
                    OperationList ParentOL = (OperationList) ParentNode.getUserObject();
                    // The parent list's element at the same position receives the same operator
                    // value. When list and tree are aligned, this is the same object as the node's
                    // user object.
                    OperationList thisOL_inParent = (OperationList) ParentOL.elementAt(pos);
                    thisOL_inParent.setListOperator(returnListOperator);
                }
            } else {
                // The cast relies on every non-group node holding a RecFunction.
                RecFunction recFunction = (RecFunction) thisNode.getUserObject();
                String[] labels = new String[2];
                labels[0] = OK;
                labels[1] = cancel;
                RecFunctionDialog dlg = new RecFunctionDialog(frame, command, true, RecFunctionsVector, labels);
                dlg.setSize(350, 120);
                dlg.setSelectedRecFunction(recFunction);
                dlg.setFont(getFont());
                dlg.setCenter();
                dlg.setVisible(true);
                // A null result means no function was chosen, leaving the leaf and the list
                // unchanged.
                if (dlg.getSelectedRecFunction() != null) {
                    thisNode.setUserObject(dlg.getSelectedRecFunction());
                    OperationList ParentOL = (OperationList) ParentNode.getUserObject();
                    // The function is replaced at the same index, so its position among its
                    // siblings is kept.
                    ParentOL.removeElementAt(pos);
                    ParentOL.insertElementAt(dlg.getSelectedRecFunction(), pos);
                }
            }
            fireRecognitionDataChanged(new RecognitionChangeEvent(this));
            refresh();
        }
    }

    /**
     * The popup appears only when the modifiers equal BUTTON3_MASK alone, so a right click while
     * holding a modifier key shows nothing. It acts on the existing selection, not on the row
     * under the cursor.
     */
    void jTree1_mousePressed(MouseEvent e) {
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)
            if (jTree1.getSelectionCount() > 0)
                popmenu.show(jTree1, e.getX(), e.getY());
    }

    /**
     * Sets every action's enabled state from the new selection. Down needs a later sibling, up
     * needs an earlier one, left needs a non-root parent, right needs an earlier sibling that is
     * an operator group, and add operator or command needs a selected group.
     */
    void jTree1_valueChanged(TreeSelectionEvent e) {
        if ((jTree1.getSelectionCount() > 0) && (jTree1.getSelectionPath().getPathCount() > 1)) {
            TreePath tp = jTree1.getSelectionPath();
            DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode ParentNode = (DefaultMutableTreeNode) thisNode.getParent();
            jButton_Edit.setEnabled(true);
            jButton_remove.setEnabled(true);
            jMenuItem1.setEnabled(true);
            jMenuItem2.setEnabled(true);
            int pos = ParentNode.getIndex(thisNode);
            // Adding children is allowed only on operator groups, since addNode casts the parent
            // to OperationList.
            if (thisNode.getUserObject().getClass().getName().equals(OL.getClass().getName())) {
                jButton_operator.setEnabled(true);
                jButton_command.setEnabled(true);
                jMenuItem3.setEnabled(true);
                jMenuItem4.setEnabled(true);
            } else {
                jMenuItem3.setEnabled(false);
                jMenuItem4.setEnabled(false);
                try {
                    jButton_operator.setEnabled(false);
                    jButton_command.setEnabled(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (ParentNode.isRoot())
                jButton_left.setEnabled(false);
            else
                jButton_left.setEnabled(true);
            if (pos < ParentNode.getChildCount() - 1)
                jButton_down.setEnabled(true);
            else
                jButton_down.setEnabled(false);
            // At pos 0 there is no earlier sibling, so right is disabled together with up.
            if (pos > 0)
                jButton_up.setEnabled(true);
            else {
                jButton_up.setEnabled(false);
                jButton_right.setEnabled(false);
            }
            // For pos above 0, right is enabled only when the sibling directly above is an
            // operator group, matching the check in jButton_right_actionPerformed.
            if (pos > 0) {
                DefaultMutableTreeNode prevNode = (DefaultMutableTreeNode) ParentNode.getChildAt(pos - 1);
                if (prevNode.getUserObject().getClass().getName().equals(OL.getClass().getName()))
                    jButton_right.setEnabled(true);
                else
                    jButton_right.setEnabled(false);
            }

        } else {
            // Reached for no selection or the root: only adding is possible. The add handlers
            // treat an empty selection as the root.
            jButton_down.setEnabled(false);
            jButton_up.setEnabled(false);
            jButton_left.setEnabled(false);
            jButton_right.setEnabled(false);
            jButton_operator.setEnabled(true);
            jButton_command.setEnabled(true);
            jButton_Edit.setEnabled(false);
            jButton_remove.setEnabled(false);
            jMenuItem1.setEnabled(false);
            jMenuItem2.setEnabled(false);
            jMenuItem3.setEnabled(true);
            jMenuItem4.setEnabled(true);
        }
    }

    /**
     * Loads the expression from the children of newRecognitionNode. Each child named OperationList
     * replaces OL and rebuilds the tree, so with several such children the last one wins. A null
     * node is ignored without firing.
     */
    public void setXmlNode(Node newRecognitionNode){
    	if (newRecognitionNode!=null){
    	    Node runNode=newRecognitionNode.getFirstChild();
    	    while (runNode != null) {
    	        if (runNode.getNodeName().equals("OperationList")) {
    	    		OperationList OpList =new OperationList(runNode, RecFunctionsVector);
    	    		OL=OpList;
    	            // The old tree is detached from the viewport before the new JTree is added;
    	            // the new one needs its renderer and both listeners attached again.
    	            jScrollPane1.getViewport().remove(jTree1);
    	            jTree1 = makeTree(OpList);
    	            jTree1.setCellRenderer(rtcr);
    	            jTree1.addMouseListener(new MouseAdapter() {
    	                                        public void mousePressed(MouseEvent e) {
    	                                            jTree1_mousePressed(e);
    	                                        }
    	                                    });
    	            jTree1.addTreeSelectionListener(new TreeSelectionListener() {
    	                                                public void valueChanged(TreeSelectionEvent e) {
    	                                                    jTree1_valueChanged(e);
    	                                                }
    	                                            });
    	            // The root is selected before the listeners run on any later change, so the
    	            // button states from the previous tree stay as they were until the selection
    	            // changes.
    	            jTree1.setSelectionRow(0);
    	            jScrollPane1.getViewport().add(jTree1);
    	            jScrollPane1.validate();
    	            jScrollPane1.updateUI();
    	            jScrollPane1.repaint();
    	    	}
                runNode = runNode.getNextSibling();
    		}
        	// Fires once after the scan, even when no OperationList child was found and OL is
        	// unchanged.
        	fireRecognitionDataChanged(new RecognitionChangeEvent(this));
    	}
    }
    
    /**
     * Unlike setXmlNode, this returns the first OperationList child found and builds no tree; it
     * returns null when there is none.
     */
    private OperationList setRecognitionNode(Node newRecognitionNode){
		for (Node runNode = newRecognitionNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {		    
			if (runNode.getNodeName().equals("OperationList")) {
	    		return new OperationList(runNode, RecFunctionsVector);
	    	}
		}
    	return null;
    }

    /**
     * Creates a Recognition element wrapping OL's XML. The element is returned unattached, so the
     * caller must append it into doc.
     */
    public Node getRecognitionNode(Document doc){
        Node recognitionNode = doc.createElement("Recognition");
    	Node OLNode=OL.getXMLNode(doc);
    	recognitionNode.appendChild(OLNode);
        return recognitionNode;
    }

    /**
     * Does nothing when the listener is absent. Otherwise it publishes a clone without it, so a
     * fire already in progress keeps iterating the old Vector.
     */
    synchronized public void removeRecognitionChangeListener(RecognitionChangeListener l) {
        if (recognitionChangeListeners != null && recognitionChangeListeners.contains(l)) {
            Vector v = (Vector) recognitionChangeListeners.clone();
            v.removeElement(l);
            recognitionChangeListeners = v;
        }
    }

    /**
     * Ignores duplicates, so a listener registered twice is called once per event.
     */
    synchronized public void addRecognitionChangeListener(RecognitionChangeListener l) {
        Vector v = recognitionChangeListeners == null ? new Vector(2) : (Vector) recognitionChangeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            recognitionChangeListeners = v;
        }
    }

    /**
     * Not synchronized: it reads the current Vector once, and since add and remove never modify a
     * published Vector, the loop is unaffected by concurrent registration.
     */
    protected void fireRecognitionDataChanged(RecognitionChangeEvent e) {
        if (recognitionChangeListeners != null) {
            Vector listeners = recognitionChangeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((RecognitionChangeListener) listeners.elementAt(i)).RecognitionDataChanged(e);
        }
    }

    /**
     * Adds a function leaf chosen from RecFunctionsVector under the selected group. With no
     * selection the root is selected first, and nothing happens when a function leaf is selected.
     */
    void jButton_command_actionPerformed(ActionEvent e) {
        if (jTree1.getSelectionCount() < 1)
            jTree1.setSelectionRow(0);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree1.getSelectionPath().getLastPathComponent();
        if (node.getUserObject().getClass().getName().equals(OL.getClass().getName())) {
            String[] labels = new String[2];
            labels[0] = OK;
            labels[1] = cancel;
            RecFunctionDialog dlg = new RecFunctionDialog(frame, command, true, RecFunctionsVector, labels);
            dlg.setSize(350, 120);
            dlg.setFont(getFont());
            dlg.setCenter();
            dlg.setVisible(true);
            if (dlg.getSelectedRecFunction() != null) {
                addNode(jTree1.getSelectionPath(), dlg.getSelectedRecFunction());
                fireRecognitionDataChanged(new RecognitionChangeEvent(this));
            }
        }
    }

    /**
     * Sets the owner passed to every OperatorDialog and RecFunctionDialog this panel opens from
     * then on.
     */
    public void setDialog(Dialog newFrame) {
        frame=newFrame;
    }
    
    public Dialog getDialog() {
        return frame;
    }
    
    /**
     * The caption setters only change fields. Tooltips and menu texts set in jbInit stay as they
     * were, while dialogs read the current captions each time they open. Operator names are
     * applied again on the next tree rebuild or list conversion.
     */
    public void setUp(String newUp) {
    	up = newUp;
    }

    public String getUp() {
        return up;
    }

    public void setDown(String newDown) {
        down = newDown;
    }

    public String getDown() {
        return down;
    }

    public void setRight(String newRight) {
        right = newRight;
    }

    public String getRight() {
        return right;
    }

    public void setLeft(String newLeft) {
        left = newLeft;
    }

    public String getLeft() {
        return left;
    }

    public void setAdd_Command(String newAdd_Command) {
        add_Command = newAdd_Command;
    }

    public String getAdd_Command() {
        return add_Command;
    }

    public void setAdd_Operator(String newAdd_Operator) {
        add_Operator = newAdd_Operator;
    }

    public String getAdd_Operator() {
        return add_Operator;
    }

    public void setEdit(String newEdit) {
        edit = newEdit;
    }

    public String getEdit() {
        return edit;
    }

    public void setRemove(String newRemove) {
        remove = newRemove;
    }

    public String getRemove() {
        return remove;
    }

    public void setAND(String newAND) {
        AND = newAND;
    }

    public String getAND() {
        return AND;
    }

    public void setNAND(String newNAND) {
        NAND = newNAND;
    }

    public String getNAND() {
        return NAND;
    }

    public void setNOR(String newNOR) {
        NOR = newNOR;
    }

    public String getNOR() {
        return NOR;
    }

    public void setOR(String newOR) {
        OR = newOR;
    }

    public String getOR() {
        return OR;
    }

    public void setOperatorString(String newOperatorString) {
        operatorString = newOperatorString;
    }

    public String getOperatorString() {
        return operatorString;
    }

    public void setCommand(String newCommand) {
        command = newCommand;
    }

    public String getCommand() {
        return command;
    }

    public void setOK(String newOK) {
        OK = newOK;
    }

    public String getOK() {
        return OK;
    }

    public void setCancel(String newCancel) {
        cancel = newCancel;
    }

    public String getCancel() {
        return cancel;
    }

    /**
     * Gives each toolbar button a raised bevel border while the pointer is over it and removes the
     * border on exit, restoring the flat look set in jbInit.
     */
    class jButton_mouseAdapter extends java.awt.event.MouseAdapter {
        /**
         * One border instance is shared by all buttons that use this adapter.
         */
        SoftBevelBorder border = new SoftBevelBorder(SoftBevelBorder.RAISED);
        RecognitionPanel adaptee;

        jButton_mouseAdapter(RecognitionPanel adaptee) {
            this.adaptee = adaptee;
        }

        public void mouseExited(MouseEvent e) {
            JButton thisButton=(JButton)e.getSource();
            thisButton.setBorder(null);
        }
        public void mouseEntered(MouseEvent e) {
            JButton thisButton=(JButton)e.getSource();
            thisButton.setBorder(border);
        }
    }
}
