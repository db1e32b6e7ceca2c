/*
 * Lets the user pick one of four list operators with radio buttons and reports the choice as an
 * OperationList operator constant. Labels come from a caller-supplied array. Each radio button's
 * change listener writes its constant into listOperator. OK only disposes the dialog; Cancel and
 * closing the window dispose it and set listOperator to -1. setListOperator presets the selection,
 * and getListOperator returns the choice, where -1 means the dialog was cancelled.
 */
package com.lh.recognition;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OperatorDialog extends JDialog {
  JPanel dialogPanel = new JPanel();
  JPanel mainPanel = new JPanel();
  JButton button1 = new JButton();
  JButton button2 = new JButton();
  Border border1;
  Border border2;
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JRadioButton jRadioButton_OR_Operator = new JRadioButton();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  String string1;
  JRadioButton jRadioButton_NAND_Operator = new JRadioButton();
  JRadioButton jRadioButton_AND_Operator = new JRadioButton();
  JRadioButton jRadioButton_NOR_Operator = new JRadioButton();
  /**
   * Holds one of OperationList.AND to NOR, or -1 after a cancel; it starts at AND (0) to match the
   * preselected AND button.
   */
  private int listOperator=0;
  String[] str_arr=new String[]{"AND","OR","NAND","NOR","OK","Cancel","Operator"};
  FlowLayout flowLayout1 = new FlowLayout();

  public OperatorDialog(Dialog frame,String title, boolean modal,String[] AND_OR_NAND_NOR_OK_CANCEL_OPERATOR)
  {
    super(frame, title, modal);
    // jbInit reads entries 0 to 6 in the order AND, OR, NAND, NOR, OK, Cancel, Operator, so the
    // array needs at least seven of them.
    str_arr=AND_OR_NAND_NOR_OK_CANCEL_OPERATOR;
    try
    {
      // An exception from jbInit is only printed, and pack still runs on whatever components were
      // built.
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Sizes the dialog to its components; setCenter relies on this size.
    pack();
  }

  private void jbInit() throws Exception {
    border1 = BorderFactory.createRaisedBevelBorder();
    border2 = BorderFactory.createEtchedBorder();
    mainPanel.setBorder(border1);
    mainPanel.setLayout(gridBagLayout3);
    button1.setText(str_arr[4]);
    button1.addActionListener(new OperatorDialog_button1_actionAdapter(this));
    button2.setText(str_arr[5]);
    jPanel2.setLayout(flowLayout1);
    jPanel1.setLayout(gridBagLayout1);
    button2.addActionListener(new OperatorDialog_button2_actionAdapter(this));
    this.addWindowListener(new OperatorDialog_this_windowAdapter(this));
    dialogPanel.setLayout(gridBagLayout2);

    // The group keeps a single button selected. Choosing one deselects the previous one and fires
    // change events on both, and each listener checks isSelected so only the newly selected button
    // writes listOperator.
    ButtonGroup RBG=new ButtonGroup();
    jRadioButton_OR_Operator.setText(str_arr[1]+" "+str_arr[6]);
    jRadioButton_OR_Operator.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
         jRadioButton_OR_Operator_stateChanged(e);
       }
    });

    jRadioButton_NAND_Operator.setText(str_arr[2]+" "+str_arr[6]);
    jRadioButton_NAND_Operator.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        jRadioButton_NAND_Operator_stateChanged(e);
     }
    });

    // Selected before its listener is added, so listOperator keeps its starting value, which
    // already means AND.
    jRadioButton_AND_Operator.setSelected(true);
    jRadioButton_AND_Operator.setText(str_arr[0]+" "+str_arr[6]);
    jRadioButton_AND_Operator.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        jRadioButton_AND_Operator_stateChanged(e);
      }
    });

    jRadioButton_NOR_Operator.setText(str_arr[3]+" "+str_arr[6]);
    jRadioButton_NOR_Operator.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        jRadioButton_NOR_Operator_stateChanged(e);
      }
    });
    flowLayout1.setAlignment(FlowLayout.LEFT);
    flowLayout1.setVgap(0);


    RBG.add(jRadioButton_OR_Operator);
    RBG.add(jRadioButton_NAND_Operator);
    RBG.add(jRadioButton_AND_Operator);
    RBG.add(jRadioButton_NOR_Operator);

    // Rows 0 to 3 hold AND, OR, NAND and NOR. Only the NOR row has weights of 1.0, so it takes any
    // extra space and the buttons stay at the top left.
    mainPanel.add(jRadioButton_AND_Operator, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    mainPanel.add(jRadioButton_OR_Operator, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    mainPanel.add(jRadioButton_NAND_Operator, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    mainPanel.add(jRadioButton_NOR_Operator, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // mainPanel spans three columns; the button panel sits in column 2 of the next row, anchored
    // east, so OK and Cancel appear at the bottom right.
    dialogPanel.add(mainPanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    dialogPanel.add(jPanel2, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
    jPanel2.add(button1, null);
    jPanel2.add(button2, null);
    this.getContentPane().add(dialogPanel);

  }
  /**
   * Passes the font on to both buttons and all four radio buttons.
   */
  public void setFont(Font font){
    super.setFont(font);
    button1.setFont(font);
    button2.setFont(font);
    jRadioButton_AND_Operator.setFont(font);
    jRadioButton_NAND_Operator.setFont(font);
    jRadioButton_OR_Operator.setFont(font);
    jRadioButton_NOR_Operator.setFont(font);
  }

  /**
   * OK keeps the operator chosen so far.
   */
  void button1_actionPerformed(ActionEvent e) {
    dispose();
  }

  void button2_actionPerformed(ActionEvent e) {
    // Cancel marks the result -1 so getListOperator can tell it apart from a real choice.
    dispose();
    listOperator=-1;
  }

  void this_windowClosing(WindowEvent e) {
    dispose();
    listOperator=-1;
  }

  /**
   * Centres the dialog using its current size, so call it after pack. A size larger than the
   * screen is clamped first. Example: on a 1024x768 screen a 200x150 dialog goes to (412, 309).
   */
  public void setCenter() {
    Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize =getSize();
    if (dialogSize.height > screenSize.height)
        dialogSize.height = screenSize.height;
    if (dialogSize.width > screenSize.width)
        dialogSize.width = screenSize.width;
    setLocation((screenSize.width - dialogSize.width)/2,
        (screenSize.height - dialogSize.height)/2);
  }

  void jRadioButton_AND_Operator_stateChanged(ChangeEvent e) {
    if (jRadioButton_AND_Operator.isSelected()) {
        listOperator = OperationList.AND;
    }

  }

  void jRadioButton_OR_Operator_stateChanged(ChangeEvent e) {
    if (jRadioButton_OR_Operator.isSelected()) {
        listOperator = OperationList.OR;
    }
  }

  void jRadioButton_NAND_Operator_stateChanged(ChangeEvent e) {
      if (jRadioButton_NAND_Operator.isSelected()) {
          listOperator = OperationList.NAND;
      }

  }

  void jRadioButton_NOR_Operator_stateChanged(ChangeEvent e) {
      if (jRadioButton_NOR_Operator.isSelected()) {
          listOperator = OperationList.NOR;
      }

  }

  /**
   * Selecting the matching button fires its change listener, which writes the same value again.
   * Any other value, such as -1, is stored but leaves the buttons as they were.
   */
  public void setListOperator(int newListOperator){
      listOperator=newListOperator;
      switch (listOperator){
          case OperationList.AND:jRadioButton_AND_Operator.setSelected(true); break;
          case OperationList.OR:jRadioButton_OR_Operator.setSelected(true); break;
          case OperationList.NAND:jRadioButton_NAND_Operator.setSelected(true); break;
          case OperationList.NOR:jRadioButton_NOR_Operator.setSelected(true); break;
          default: break;
      }
  }

  public int getListOperator(){
      return listOperator;
  }

}
