/*
 * A modal dialog that lets the user edit the entries of a ComboBoxModel as a list: add, copy,
 * remove, move up or down, and rename through a text field. The constructor copies the model's
 * elements into a DefaultListModel behind a DnDJList, and every button and key handler works only
 * on that copy. onOk builds a new DefaultComboBoxModel from the list and sets isSet, while
 * onCancel leaves the model reference as it was; callers read isSet() and getModel() once show()
 * returns. The last dialog size is kept in a static field shared by all instances.
 */
package com.lh.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JComboBoxHelperDialog extends JDialog {
	public static final String ICON_ADD_KEY = "com.lh.gui.JComboBoxHelperDialog.addIcon";
	public static final String ICON_REMOVE_KEY = "com.lh.gui.JComboBoxHelperDialog.removeIcon";
	public static final String ICON_COPY_KEY = "com.lh.gui.JComboBoxHelperDialog.copyIcon";
	public static final String ICON_UP_KEY = "com.lh.gui.JComboBoxHelperDialog.upIcon";
	public static final String ICON_DOWN_KEY = "com.lh.gui.JComboBoxHelperDialog.downIcon";

	public static final String LABEL_OK_KEY = "common.ok";
	public static final String LABEL_CANCEL_KEY = "common.cancel";
	public static final String LABEL_ADD_KEY = "common.add";
	public static final String LABEL_REMOVE_KEY = "common.remove";
	public static final String LABEL_COPY_KEY = "common.copy";
	public static final String LABEL_UP_KEY = "common.up";
	public static final String LABEL_DOWN_KEY = "common.down";
	public static final String LABEL_VALUE_KEY = "common.value";
	public static final String LABEL_NEW_ITEM_KEY = "common.newItem";
	public static final String LABEL_COPY_OF_KEY = "common.copyOf";

	// Models
	private ComboBoxModel comboBoxModel;

	// Actions
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonCopy;
	private JButton buttonUp;
	private JButton buttonDown;
	private JButton buttonOk;
	private JButton buttonCancel;
	private Icon iconAdd;
	private Icon iconRemove;
	private Icon iconCopy;
	private Icon iconUp;
	private Icon iconDown;
	// Strings
	public static final String LABEL_OK = "!Ok";
	public static final String LABEL_CANCEL = "!Cancel";
	public static final String LABEL_ADD = "!Add";
	public static final String LABEL_REMOVE = "!Remove";
	public static final String LABEL_COPY = "!Copy";
	public static final String LABEL_UP = "!Up";
	public static final String LABEL_DOWN = "!Down";
	public static final String LABEL_VALUE = "!Value";
	public static final String LABEL_NEW_ITEM = "!New";
	public static final String LABEL_COPY_OF = "!Copy of";
	/**
	 * Current label texts, initialised from the default constants; setting one to null makes its
	 * getter return the default again.
	 */
	private String textAdd;
	private String textCopy;
	private String textRemove;
	private String textUp;
	private String textDown;
	private String textNewItem;
	private String textValue;
	private String textCopyOf;
	private String textOk;
	private String textCancel;
	// Components
	private DnDJList list;
	/**
	 * Edits the single selected entry; each key release writes the field's whole text back into
	 * the list model.
	 */
	private JTextField inputValue;
	private JLabel labelValue;

	// Constants
	private static final int COMPONENT_HEIGHT = 300;
	private static final int COMPONENT_WIDTH = 488;
	private static final int COMPONENT_MIN_HEIGHT = 200;
	private static final int COMPONENT_MIN_WIDTH = 488;
	private static final boolean COMPONENT_RESIZEABLE = true;
	private static final Border COMPONENT_BORDER = Borders.TABBED_DIALOG_BORDER;
	private static final ConstantSize BUTTONS_SPACING = Sizes.dluY(4);
	/**
	 * Shared by every instance: init() reuses it, so a new dialog opens at the size the last one
	 * was resized to, starting from 488 by 300.
	 */
	private static Dimension componentDimension;
	
	// GUI
	private ConstantSize buttonSpacing = BUTTONS_SPACING;
	private Border componentBorder = COMPONENT_BORDER;
	private boolean iconsEnabled;
	/**
	 * True only after onOk; onCancel and every show() clear it, so it tells the caller whether the
	 * edited list was accepted.
	 */
	private boolean isSet;
	
	// GUI Values
	private static final Size GAP_X = Sizes.dluX(3);
	private static final Size GAP_Y = Sizes.dluY(3);
	private static final Size WIDGETS_HEIGHT = Sizes.DEFAULT;

	// GUI Params
	private Size cellSpacingX = GAP_X;
	private Size cellSpacingY = GAP_Y;
	private Size widgetHeight = WIDGETS_HEIGHT;

	// Constructors
	public JComboBoxHelperDialog(ComboBoxModel model) {
		this(null, model);
	}
	
	/**
	 * The model must be set before initWidgets, which fills the list from it; initWidgets must
	 * also run before createGUI, because the layout places the widgets it creates.
	 */
	public JComboBoxHelperDialog(Frame owner, ComboBoxModel model) {
		super(owner, true);
		isSet = false;

		comboBoxModel = model;

		textAdd = LABEL_ADD;
		textCopy = LABEL_COPY;
		textRemove = LABEL_REMOVE;
		textUp = LABEL_UP;
		textDown = LABEL_DOWN;
		textNewItem = LABEL_NEW_ITEM;
		textValue = LABEL_VALUE;
		textCopyOf = LABEL_COPY_OF;
		textOk = LABEL_OK;
		textCancel = LABEL_CANCEL;
		
		// The key callbacks read buttonOk and buttonCancel only when a key fires, so attaching
		// them before initWidgets creates the buttons is fine.
		this.init();
		this.initKeyControl();
		this.initWidgets();
		this.getContentPane().add(this.createGUI());
	}

	protected void init() {
		// Closing through the window frame only hides the dialog, so isSet keeps the false value
		// that show() gave it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// Only the first dialog gets the 488 by 300 default; later ones take whatever size the
		// resize listener stored.
		componentDimension = componentDimension != null ? 
						componentDimension : new Dimension(COMPONENT_WIDTH, COMPONENT_HEIGHT);
		setSize(componentDimension);
		setResizable(COMPONENT_RESIZEABLE);
		// The listener receives the 488 by 200 floor for user resizing.
		addComponentListener(new MinimumSizeListener(
				COMPONENT_MIN_WIDTH, COMPONENT_MIN_HEIGHT));

		// Centers over the owner, or, with no owner, over the dialog's own root pane.
		Component owner = getOwner();
		owner = owner != null ? owner : getRootPane();
		setLocationRelativeTo(owner);
		addComponentListener(new JCombobBoxEditorListener());
	}

	protected void initKeyControl() {
		// A press of Enter or Escape only shows OK or Cancel as pressed; the release performs the
		// click, giving the same feedback as a mouse press.
		SimpleKeyAdapter keyContr = new SimpleKeyAdapter() {

			@Override
			public void onEnterPressed() {
				buttonOk.getModel().setPressed(true);
			}

			@Override
			public void onEnterReleased() {
				buttonOk.doClick();
			}

			@Override
			public void onEscapePressed() {
				buttonCancel.getModel().setPressed(true);
			}

			@Override
			public void onEscapeReleased() {
				buttonCancel.doClick();
			}

		};
		keyContr.attach(getRootPane());
	}

	/**
	 * Creates the buttons and widgets and wires each to its on-handler; texts come from the
	 * getters, so a null label falls back to its default.
	 */
	protected void initWidgets() {
		// Add
		buttonAdd = new JButton(getTextAdd());
		buttonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAddItem();
			}
		});
		// Copy
		buttonCopy = new JButton(getTextCopy());
		buttonCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCopyItem();
			}
		});
		// Remove
		buttonRemove = new JButton(getTextRemove());
		buttonRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemoveItem();
			}
		});
		// Up
		buttonUp = new JButton(getTextUp());
		buttonUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onUpItem();
			}
		});
		// Down
		buttonDown = new JButton(getTextDown());
		buttonDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDownItem();
			}
		});
		// Ok
		buttonOk = new JButton(getTextOk());
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		// Cancel
		buttonCancel = new JButton(getTextCancel());
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		// Listwidget
		list = new DnDJList();
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onItemSelected();
			}
		});
		// Remove, Up and Down act on all selected entries as a block, while editing requires
		// exactly one selection.
		list.setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The list works on a copy, so the caller's model is unchanged unless onOk replaces the
		// reference.
		list.setModel(_createDefaultListModel(comboBoxModel));

		// Inputwidget
		inputValue = new JTextField();
		// Writing back on key release updates the selected entry after every typed character.
		inputValue.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				onValueChanged();
			}
		});
		// The new list has no selection yet, so the field starts disabled.
		inputValue.setEnabled(!list.isSelectionEmpty());
		// Selecting all text on focus lets typing replace the entry's text outright.
		inputValue.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				inputValue.selectAll();
			}
		});
		// Labels
		labelValue = new JLabel(getTextValue());
	}

	/**
	 * Copies elements in order; for example a model holding three entries yields a list of the
	 * same three, and an empty model yields an empty list.
	 */
	private DefaultListModel _createDefaultListModel(ListModel model) {
		DefaultListModel listModel = new DefaultListModel();
		for (int i = 0; i < model.getSize(); i++)
			listModel.addElement(model.getElementAt(i));
		
		return listModel;
	}
	
	/**
	 * The layout is built once, in the constructor, from the getters' current values; later calls
	 * to setWidgetHeight, setButtonSpacing or setComponentBorder do not change this panel.
	 */
	protected JPanel createGUI() {
		ColumnSpec[] column = {
				new ColumnSpec("fill:default:grow"),
		};

		// Seven rows: list buttons, gap, text field, gap, list, gap, OK and Cancel; only row 5
		// grows, so resizing changes only the list height.
		RowSpec[] row = {
				new RowSpec(RowSpec.FILL, getWidgetHeight(), 0),
				new RowSpec(getButtonSpacing()),
				new RowSpec(RowSpec.FILL, getWidgetHeight(), 0),
				new RowSpec(getButtonSpacing()),
				new RowSpec("fill:default:grow"),
				new RowSpec(getButtonSpacing()),
				new RowSpec(RowSpec.FILL, getWidgetHeight(), 0)
		};

		FormLayout layout = new FormLayout(column, row);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setBorder(getComponentBorder());
		CellConstraints cc = new CellConstraints();

		JPanel buttonBar1 = ButtonBarFactory.buildLeftAlignedBar(
				buttonAdd, buttonRemove, buttonCopy, buttonUp, buttonDown);
		builder.add(buttonBar1, cc.xy(1, 1));
		JScrollPane scrollPane = new JScrollPane(list);
		builder.add(scrollPane, cc.xy(1, 5));
		// Placement comes from the cell constraints, not the add order, so the text field lands in
		// row 3 between the button bar and the list.
		builder.add(inputValue, cc.xy(1, 3));
		JPanel buttonBar2 = ButtonBarFactory.buildOKCancelBar(buttonOk, buttonCancel);
		builder.add(buttonBar2, cc.xy(1, 7));

		return builder.getPanel();
	}

	/**
	 * Reapplies label texts after the text setters change them; a list button whose text is null,
	 * as after setIconsEnabled(true) swapped in an icon, keeps its icon-only look.
	 */
	public void updateGUI() {
		if (buttonAdd.getText() != null)
			buttonAdd.setText(getTextAdd());
		if (buttonCopy.getText() != null)
			buttonCopy.setText(getTextCopy());
		if (buttonRemove.getText() != null)
			buttonRemove.setText(getTextRemove());
		if (buttonUp.getText() != null)
			buttonUp.setText(getTextUp());
		if (buttonDown.getText() != null)
			buttonDown.setText(getTextDown());
		buttonOk.setText(getTextOk());
		buttonCancel.setText(getTextCancel());
		labelValue.setText(getTextValue());
	}
	
	// Field - Methods
	public Size getCellSpacingX() {
		return cellSpacingX;
	}
	public void setCellSpacingX(Size cellSpacingX) {
		this.cellSpacingX = cellSpacingX;
	}
	public Size getCellSpacingY() {
		return cellSpacingY;
	}
	public void setCellSpacingY(Size cellSpacingY) {
		this.cellSpacingY = cellSpacingY;
	}
	public Size getWidgetHeight() {
		return widgetHeight;
	}
	public void setWidgetHeight(Size height) {
		this.widgetHeight = height;
	}

	public ConstantSize getButtonSpacing() {
		return buttonSpacing;
	}
	public void setButtonSpacing(ConstantSize buttonSpacing) {
		this.buttonSpacing = buttonSpacing;
	}

	public Border getComponentBorder() {
		return componentBorder;
	}
	public void setComponentBorder(Border componentBorder) {
		this.componentBorder = componentBorder;
	}

	/**
	 * Appends a placeholder entry and selects it, which through onItemSelected loads its text into
	 * the field for editing.
	 */
	public void onAddItem() {
		DefaultListModel model = (DefaultListModel) list.getModel();
		model.addElement(getTextNewItem());
		list.setSelectedIndex(model.getSize() - 1);
	}

	/**
	 * Copies only the lowest selected entry and appends the copy at the end, selected; with
	 * default labels an entry "Red" yields "!Copy of Red".
	 */
	public void onCopyItem() {
		DefaultListModel model = (DefaultListModel) list.getModel();
		int index = list.getSelectedIndex();
		if (index >= 0) {
			Object selectedItem = model.getElementAt(index);
			// A null element has no text to prefix, so the copy gets the new-item text instead.
			String item = selectedItem != null ? 
					getTextCopyOf() + " " + selectedItem.toString() : getTextNewItem();
			model.addElement(item);
			list.setSelectedIndex(model.getSize() - 1);
		}
	}

	public void onRemoveItem() {
		Object[] items = list.getSelectedValues();
		if (items.length > 0) {
			// The lowest selected index, used afterwards to choose which entry to select once the
			// removals are done.
			int index = list.getSelectedIndex();
			int[] indices = list.getSelectedIndices();
			// Clearing first means the removals do not shift a live selection.
			list.clearSelection();
			
			// Remove selected Values, last first so the indices stay valid
			DefaultListModel model = (DefaultListModel) list.getModel();
			for (int i = indices.length - 1; i >= 0; i--)
				model.removeElementAt(indices[i]);
			
			// Select another item.
			if (index < model.getSize())
				list.setSelectedIndex(index);
			else if (model.getSize() != 0)
				list.setSelectedIndex(model.getSize() - 1);
		}
	}

	/**
	 * Moves every selected entry up one place, but only when the topmost selected one is not
	 * already first; otherwise nothing happens.
	 */
	public void onUpItem() {
		Object[] items = list.getSelectedValues();
		if (items.length > 0) {
			int[] indecies = list.getSelectedIndices();
			DefaultListModel model = (DefaultListModel) list.getModel();
			if (list.getMinSelectionIndex() - 1 >= 0) {
				list.clearSelection();

				// getSelectedValues and getSelectedIndices both run in ascending index order, so
				// items[i] belongs to indecies[i]; going top first keeps later indices valid.
				// Example: a, b, c, d with [2, 3] selected gives a, c, b, d, then a, c, d, b, and
				// the selection becomes [1, 2].
				for (int i = 0; i < items.length; i++) {
					// Move the item one position up
					int index = indecies[i];
					model.removeElementAt(index);
					
					index--;
					model.insertElementAt(items[i], index);
					indecies[i] = index;
				}

				list.setSelectedIndices(indecies);
			}
		}
	}

	/**
	 * Mirror of onUpItem: acts only when the bottom selected entry is not already last.
	 */
	public void onDownItem() {
		Object[] items = list.getSelectedValues();
		int[] indecies = list.getSelectedIndices();
		if (indecies.length > 0) {
			DefaultListModel model = (DefaultListModel) list.getModel();
			if (list.getMaxSelectionIndex() + 1 < model.getSize()) {
				list.clearSelection();

				// Going bottom first keeps the remaining indices valid. Example: a, b, c with [0,
				// 1] selected gives a, c, b, then c, a, b, and the selection becomes [1, 2].
				for (int i = items.length - 1; i >= 0; i--) {
					// Move the item one position down
					int index = indecies[i];
					model.removeElementAt(index);
					index++;
					model.insertElementAt(items[i], index);
					indecies[i] = index;
				}

				list.setSelectedIndices(indecies);
			}
		}
	}

	public void onItemSelected() {
		inputValue.setEnabled(!list.isSelectionEmpty());

		// The field is editable only with exactly one entry selected; with several, it still shows
		// the lowest selected entry's text but stays disabled.
		inputValue.setEnabled(list.getSelectedIndices().length == 1);
		if (!list.isSelectionEmpty()) {
			int index = list.getSelectedIndex();
			Object item = list.getModel().getElementAt(index);
			inputValue.setText(item.toString());
		}
	}

	/**
	 * Writes the field's text to the lowest selected index, which is the one edited entry since
	 * the field is enabled only for a single selection; the stored entry becomes a String whatever
	 * type it had before.
	 */
	public void onValueChanged() {
		int index = list.getSelectedIndex();
		if (index >= 0) {
			DefaultListModel model = (DefaultListModel) list.getModel();
			model.setElementAt(inputValue.getText(), index);
			list.repaint();
		}
	}

	/**
	 * Snapshots the list in its displayed order into a new model; the caller's original model
	 * object is not modified, so callers must fetch the result with getModel().
	 */
	public void onOk() {
		DefaultListModel model = (DefaultListModel) list.getModel();
		Object[] items = new Object[model.getSize()];
		model.copyInto(items);

		comboBoxModel = new DefaultComboBoxModel(items);

		// Set before dispose, so the value is in place by the time the modal show() call returns
		// to the caller.
		isSet = true;
		dispose();
	}

	/**
	 * Discards all list edits; getModel() still returns the model the dialog had.
	 */
	public void onCancel() {
		isSet = false;
		dispose();

	}

	public ComboBoxModel getModel() {
		return comboBoxModel;
	}
	/**
	 * Replaces only the reference getModel() returns; the list was filled in the constructor and
	 * is not reloaded.
	 */
	public void setModel(ComboBoxModel model) {
		this.comboBoxModel = model;
	}

	public boolean isSet() {
		return isSet;
	}
	/**
	 * Clears isSet on every display, so an earlier OK does not carry over to this run.
	 */
	public void show() {
		isSet = false;
		super.show();
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}
	public void setSelectedIndex(int index) {
		list.setSelectedIndex(index);
	}

	public Icon getIconAdd() {
		return iconAdd;
	}
	public void setIconAdd(Icon iconAdd) {
		this.iconAdd = iconAdd;
	}

	public Icon getIconCopy() {
		return iconCopy;
	}
	public void setIconCopy(Icon iconCopy) {
		this.iconCopy = iconCopy;
	}

	public Icon getIconDown() {
		return iconDown;
	}
	public void setIconDown(Icon iconDown) {
		this.iconDown = iconDown;
	}

	public Icon getIconRemove() {
		return iconRemove;
	}
	public void setIconRemove(Icon iconRemove) {
		this.iconRemove = iconRemove;
	}

	public Icon getIconUp() {
		return iconUp;
	}
	public void setIconUp(Icon iconUp) {
		this.iconUp = iconUp;
	}

	/**
	 * Each text getter returns its default constant while its field is null.
	 */
	public String getTextAdd() {
		return textAdd == null ? LABEL_ADD : textAdd;
	}
	public void setTextAdd(String textAdd) {
		this.textAdd = textAdd;
	}

	public String getTextCopy() {
		return textCopy == null ? LABEL_COPY : textCopy;
	}
	public void setTextCopy(String textCopy) {
		this.textCopy = textCopy;
	}

	public String getTextCopyOf() {
		return textCopyOf == null ? LABEL_COPY_OF : textCopyOf;
	}
	public void setTextCopyOf(String textCopyOf) {
		this.textCopyOf = textCopyOf;
	}

	public String getTextDown() {
		return textDown == null ? LABEL_DOWN : textDown;
	}
	public void setTextDown(String textDown) {
		this.textDown = textDown;
	}

	public String getTextNewItem() {
		return textNewItem == null ? LABEL_NEW_ITEM : textNewItem;
	}
	public void setTextNewItem(String textNewItem) {
		this.textNewItem = textNewItem;
	}

	public String getTextRemove() {
		return textRemove == null ? LABEL_REMOVE : textRemove;
	}
	public void setTextRemove(String textRemove) {
		this.textRemove = textRemove;
	}

	public String getTextUp() {
		return textUp == null ? LABEL_UP : textUp;
	}
	public void setTextUp(String textUp) {
		this.textUp = textUp;
	}

	public String getTextValue() {
		return textValue == null ? LABEL_VALUE : textValue;
	}
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	public String getTextCancel() {
		return textCancel == null ? LABEL_CANCEL : textCancel;
	}
	public void setTextCancel(String textCancel) {
		this.textCancel = textCancel;
	}

	public String getTextOk() {
		return textOk == null ? LABEL_OK : textOk;
	}
	public void setTextOk(String textOk) {
		this.textOk = textOk;
	}

	/**
	 * Enabling swaps text for an icon only on buttons whose icon was set beforehand; the others
	 * keep their text. Disabling restores all five texts and removes their icons. An icon set
	 * after this call does not reach its button until this method is called again.
	 */
	public void setIconsEnabled(boolean setIconsEnabled) {
		if (setIconsEnabled) {
			if (getIconAdd() != null) {
				buttonAdd.setText(null);
				buttonAdd.setIcon(getIconAdd());
			}
			if (getIconRemove() != null) {
				buttonRemove.setText(null);
				buttonRemove.setIcon(getIconRemove());
			}
			if (getIconCopy() != null) {
				buttonCopy.setText(null);
				buttonCopy.setIcon(getIconCopy());
			}
			if (getIconUp() != null) {
				buttonUp.setText(null);
				buttonUp.setIcon(getIconUp());
			}
			if (getIconDown() != null) {
				buttonDown.setText(null);
				buttonDown.setIcon(getIconDown());
			}
			iconsEnabled = true;
		}
		else {
			buttonAdd.setText(getTextAdd());
			buttonAdd.setIcon(null);
			buttonRemove.setText(getTextRemove());
			buttonRemove.setIcon(null);
			buttonCopy.setText(getTextCopy());
			buttonCopy.setIcon(null);
			buttonUp.setText(getTextUp());
			buttonUp.setIcon(null);
			buttonDown.setText(getTextDown());
			buttonDown.setIcon(null);
			iconsEnabled = false;
		}
	}

	public boolean isIconsEnabled() {
		return iconsEnabled;
	}

	// Remembers the last dialog size for the next instance
	class JCombobBoxEditorListener extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			super.componentResized(e);
			// getWidth and getHeight here resolve to the enclosing dialog, so the stored size is
			// the dialog's own.
			JComboBoxHelperDialog.componentDimension = 
				new Dimension(getWidth(), getHeight());
		}
	}
	
}
