/*
 * Shows a modal dialog in which the user picks one object from a list, either by clicking it or by
 * typing into a text field above it. Each key release in the field runs a binary search over the
 * list using a ChoiceListCollator and selects the matching entry or the nearest one. The first
 * button stores the selected value and closes the dialog. The second button, or closing the
 * window, stores null and closes it. The caller reads the result with getSelectedObject once the
 * modal dialog has returned.
 */
package com.lh.recognition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.text.Collator;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public class ChoiceListDialog extends JDialog {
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
	JTextField jTextField1 = new JTextField();
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JList<Object> jList1;
	/**
	 * Keystrokes look entries up here with Arrays.binarySearch, so the array must already be
	 * sorted in the order the ChoiceListCollator uses; otherwise the jump lands on an unrelated
	 * entry.
	 */
	Object[] sortedlist;
	/**
	 * Button captions: index 0 labels the confirming button and index 1 the cancelling one. An
	 * array shorter than two makes jbInit throw part way through, and the constructor only prints
	 * that exception.
	 */
	String[] str_arr;

	/**
	 * Stays null until the confirming button sets it, so null means the dialog was cancelled or
	 * closed, or that nothing was selected.
	 */
	private Object selectedObject = null;
	FlowLayout flowLayout1 = new FlowLayout();

	public ChoiceListDialog(Frame frame, Object[] sortedlist, String[] add_cancel) {
		// The dialog is modal, so making it visible blocks the caller until one of the handlers
		// calls dispose.
		super(frame, "Typ", true);

		str_arr = add_cancel;
		this.sortedlist = sortedlist;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void jbInit() throws Exception {
		jList1 = new JList(sortedlist);
		border1 = BorderFactory.createRaisedBevelBorder();
		border2 = BorderFactory.createEtchedBorder();
		mainPanel.setBorder(border1);
		mainPanel.setLayout(borderLayout1);
		button1.setText(str_arr[0]);
		button1.addActionListener(new ChoiceListDialog_button1_actionAdapter(this));
		button2.setText(str_arr[1]);
		jPanel2.setLayout(flowLayout1);
		jPanel1.setLayout(gridBagLayout1);
		button2.addActionListener(new ChoiceListDialog_button2_actionAdapter(this));
		addWindowListener(new ChoiceListDialog_this_windowAdapter(this));
		dialogPanel.setLayout(gridBagLayout2);
		borderLayout1.setVgap(5);
		jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first entry so that confirming without typing or clicking returns the
		// first element; an empty list, or a null first element, leaves nothing selected.
		if ((sortedlist != null) && (sortedlist.length>0) && (sortedlist[0]!=null)) {
			jList1.setSelectedIndex(0);
		}

		jTextField1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				jTextField1_keyReleased(e);
			}
		});

		flowLayout1.setAlignment(FlowLayout.RIGHT);
		dialogPanel.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(jTextField1, BorderLayout.NORTH);
		mainPanel.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(jList1, null);
		dialogPanel.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(button1, null);
		jPanel2.add(button2, null);
		getContentPane().add(dialogPanel);
	}

	/**
	 * Stores the selected value before dispose so the blocked caller finds it as soon as the modal
	 * call returns.
	 */
	void button1_actionPerformed(ActionEvent e) {
		selectedObject = jList1.getSelectedValue();
		dispose();
	}

	/**
	 * Cancelling clears the result, so a value from an earlier confirm in the same instance is not
	 * returned.
	 */
	void button2_actionPerformed(ActionEvent e) {
		selectedObject = null;
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		selectedObject = null;
		dispose();
	}

	public Object getSelectedObject() {
		return selectedObject;
	}

	@Override
	public void setFont(Font newFont) {
		super.setFont(newFont);
		button1.setFont(newFont);
		button2.setFont(newFont);
		jTextField1.setFont(newFont);
		jList1.setFont(newFont);
	}

	void jTextField1_keyReleased(KeyEvent e) {
		try {
			ChoiceListCollator c = new ChoiceListCollator();
			c.setStrength(Collator.TERTIARY);
			// A hit returns the entry's index. A miss returns -(insertion point) - 1; for example
			// -3 becomes insertion point 2, and the entry at index 2 is selected. That is the
			// first entry that sorts after the typed text.
			int returnvalue = Arrays.binarySearch(sortedlist, jTextField1.getText(), c );
			if (returnvalue < 0) jList1.setSelectedIndex((returnvalue *-1) - 1);
			else jList1.setSelectedIndex(returnvalue);
		}
		catch (Exception ex) {
			System.err.println("Fehler beim Ausw\u00ef\u00bf\u00bdhlen aus der Liste");
			ex.printStackTrace();
		}
		jList1.repaint();
	}

	/**
	 * Centers the dialog using its current size, so call it after pack or setSize. For example, a
	 * 400x300 dialog on a 1920x1080 screen is placed at (760, 390).
	 */
	public void setCenter() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		// Clamping to the screen size makes an oversized dialog start at the top-left corner
		// instead of at a negative position.
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}

}

/**
 * Forwards clicks of the confirming button to the dialog's handler.
 */
class ChoiceListDialog_button1_actionAdapter implements java.awt.event.ActionListener {
	ChoiceListDialog adaptee;

	ChoiceListDialog_button1_actionAdapter(ChoiceListDialog adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.button1_actionPerformed(e);
	}
}

/**
 * Forwards clicks of the cancelling button to the dialog's handler.
 */
class ChoiceListDialog_button2_actionAdapter implements java.awt.event.ActionListener {
	ChoiceListDialog adaptee;

	ChoiceListDialog_button2_actionAdapter(ChoiceListDialog adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.button2_actionPerformed(e);
	}
}

/**
 * Routes the window's close box to the same null-result path as the cancelling button.
 */
class ChoiceListDialog_this_windowAdapter extends java.awt.event.WindowAdapter {
	ChoiceListDialog adaptee;

	ChoiceListDialog_this_windowAdapter(ChoiceListDialog adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
