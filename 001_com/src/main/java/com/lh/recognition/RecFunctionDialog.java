/*
 * Lets the user pick one entry from a supplied vector of RecFunction objects and type a parameter
 * string for it. The constructor builds the layout through jbInit and then packs it. The OK and
 * Cancel buttons and the window close box reach the handlers below through three small adapter
 * classes. Those handlers set the shared canceled flag, which getSelectedRecFunction reads after
 * the dialog closes. On OK, a fresh copy of the chosen function is syntax-checked, and the dialog
 * closes only if the check passes; setSelectedRecFunction can preload a choice, and setCenter
 * positions the dialog once it has a size.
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class RecFunctionDialog extends JDialog {
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JButton button1 = new JButton();
    JButton button2 = new JButton();
    /**
     * Set to true by Cancel or by closing the window, and to false by OK; while it is true,
     * getSelectedRecFunction returns null.
     */
    boolean canceled = false;
    Border border1;
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    Vector RecFunctions;
    JComboBox jComboBox_Functions;
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JTextField jTextFieldParameters = new JTextField();
    /**
     * Button labels, with index 0 for OK and index 1 for Cancel; the constructor replaces this
     * default with its argument.
     */
    String[] str_arr = {"OK", "Cancel"};



    FlowLayout flowLayout1 = new FlowLayout();
    public RecFunctionDialog(Dialog frame, String title, boolean modal, Vector RecFunctions,
                            String[] OK_CANCEL) {
        super(frame, title, modal);
        this.RecFunctions = RecFunctions;
        // The passed array must hold at least two labels, because jbInit reads indexes 0 and 1.
        str_arr = OK_CANCEL;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    private void jbInit() throws Exception {

        // The vector becomes the combo's item list, and its entries act as templates whose classes
        // are instantiated on OK.
        jComboBox_Functions = new JComboBox(RecFunctions);

        border1 = BorderFactory.createRaisedBevelBorder();
        jPanel1.setLayout(flowLayout1);
        panel2.setBorder(border1);
        panel2.setLayout(gridBagLayout2);
        button1.setText(str_arr[0]);
        button1.addActionListener(new RecFunctionDialog_button1_actionAdapter(this));
        button2.setText(str_arr[1]);
        button2.addActionListener(new RecFunctionDialog_button2_actionAdapter(this));
        this.addWindowListener(new RecFunctionDialog_this_windowAdapter(this));
        panel1.setLayout(gridBagLayout1);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setVgap(0);
        panel1.add(panel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel2.add(jComboBox_Functions,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Weight 1.0 gives the parameter field all the spare width, while the combo in column 0
        // keeps its preferred size.
        panel2.add(jTextFieldParameters,
                   new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                                          , GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

        panel1.add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        jPanel1.add(button1, null);
        jPanel1.add(button2, null);
        this.getContentPane().add(panel1);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        button1.setFont(font);
        button2.setFont(font);
        jComboBox_Functions.setFont(font);
        jTextFieldParameters.setFont(font);
    }

    void button1_actionPerformed(ActionEvent e) {
        // Cleared first so that getSelectedRecFunction does not return null because of an earlier
        // cancel; a non-empty syntax message keeps the dialog open.
        canceled = false;
        RecFunction func = getSelectedRecFunction();
        String result = func.checkSyntax();
        if(result.length() > 0){
            JOptionPane.showMessageDialog(this, result,
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        else{
            this.dispose();
        }
    }

    void button2_actionPerformed(ActionEvent e) {
        canceled = true;
        this.dispose();
    }

    void this_windowClosing(WindowEvent e) {
        canceled = true;
        this.dispose();
    }

    /**
     * Returns a new instance of the selected item's class, built with its no-argument constructor
     * and given the text field's parameters, so the combo item itself is left unchanged; returns
     * null when canceled, when nothing is selected, or when instantiation fails.
     */
    public RecFunction getSelectedRecFunction() {
        if(!canceled) {
            if(jComboBox_Functions.getSelectedItem() != null) {
                RecFunction recFunction = (RecFunction)jComboBox_Functions.getSelectedItem();
                try {
                    RecFunction returnrecFunction= (RecFunction) (recFunction.getClass().newInstance());
                    returnrecFunction.setParameters(jTextFieldParameters.getText());
                  return returnrecFunction;
              }
              catch (Exception e) {
                  e.printStackTrace();
                  return null;
              }
            }
            else{
                return null;
            }
        }
        return null;
    }

    public void setCenter(){
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = this.getSize();
        // Clamping to the screen keeps both offsets non-negative; for example, a 400x200 dialog on
        // a 1920x1080 screen is placed at (760, 440).
        if (dialogSize.height > screenSize.height) {
          dialogSize.height = screenSize.height;
        }
        if (dialogSize.width > screenSize.width) {
          dialogSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - dialogSize.width) / 2,
                         (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Selects by function name, ignoring case; if several items match, the last one wins, and if
     * none match the selection stays as it was while the parameter text is still replaced.
     */
    public void setSelectedRecFunction(RecFunction newSelectedRecFunction) {
        for (int i = 0; i < jComboBox_Functions.getItemCount(); i++) {
            RecFunction iRecFunction = (RecFunction)jComboBox_Functions.getItemAt(i);
            if(newSelectedRecFunction.getFunctionName().equalsIgnoreCase(iRecFunction.getFunctionName())){
                jComboBox_Functions.setSelectedIndex(i);
            }
        }
        jTextFieldParameters.setText(newSelectedRecFunction.getParameters());
    }
}
