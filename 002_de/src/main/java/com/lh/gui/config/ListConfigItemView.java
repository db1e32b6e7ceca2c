/*
 * Shows a ListConfigItem as a label and a combo box filled from the item's options. When the
 * options are editable, a button opens JComboBoxHelperDialog to change them. Selection changes are
 * written to the item. If the item has children, the GUI is rebuilt so the visible children match
 * the new value. After the dialog is confirmed, the edited options replace both the item's list
 * and the combo box model, and the previous selection is restored where possible.
 */
package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.lh.gui.JComboBoxHelperDialog;
import com.lh.util.Frames;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * An AbstractConfigItemView that has a GUI consisting of a JLabel and a
 * JComboBox.
 */
public class ListConfigItemView extends AbstractConfigItemView implements ItemListener
{
	private JButton buttonEditOptions;

	public static final String LABEL_BUTTON = "+/-";

	/**
	 * Text and icon used by setIconEnabled. Both setters change only these fields; the button
	 * shows them after setIconEnabled is called.
	 */
	private String labelButton;

	private Icon iconButton;

	private JComboBoxHelperDialog editOptionsDialog;

	/**
	 * Construct a new ListConfigItemView using the specified configItem. The
	 * specified ConfigItem needs to be instance of ListConfigItem. Otherwise
	 * ClassCastException will be thrown.
	 * 
	 * @param configItem
	 *            The ListConfigItem to use for the model.
	 * @param properties
	 *            The properties to be used for translating.
	 */
	public ListConfigItemView(ListConfigItem configItem, Properties properties)
	{
		super(configItem, properties);
	}

	private void initEditOptionsButton()
	{
		labelButton = LABEL_BUTTON;
		iconButton = null;

		// The button keeps this listener for the life of the view, because createGUI reuses the
		// existing button on later rebuilds.
		buttonEditOptions = new JButton(labelButton);
		buttonEditOptions.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onEditOptions();
			}
		});
	}

	protected void createGUI()
	{
		ListConfigItem item = (ListConfigItem) getConfigItem();

		getLabel().setText(item.getName());

		DefaultFormBuilder builder = createBuilder();
		addWidgetToGUI(getLabel(), _createWidgetPanel(item), builder);

		if (item.hasChilds())
		{
			addChildsToGUI(item.getActiveChilds(), builder);
		}
	}

	private JPanel _createWidgetPanel(ListConfigItem item)
	{
		ColumnSpec[] column = new ColumnSpec[] { new ColumnSpec("fill:default:grow") };

		// The row height comes from getWidgetHeight, and the combo box fills it.
		RowSpec[] row = new RowSpec[] { new RowSpec(RowSpec.FILL, getWidgetHeight(), 0) };

		FormLayout layout = new FormLayout(column, row);

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		// The options are copied into a Vector, so the combo box's model is separate from the
		// item's list until the dialog replaces both.
		JComboBox comboBox = new JComboBox(new Vector(item.getOptions()));

		Object value = item.getValue();
		if (value != null)
		{
			comboBox.setSelectedItem(value);
		}

		comboBox.addItemListener(this);
		setWidget(comboBox);

		builder.append(comboBox);

		if (item.isOptionsEditable())
		{
			if (buttonEditOptions == null)
			{
				initEditOptionsButton();
			}

			// Adds a spacing column and a button column. setColumn(3) puts the button after the
			// gap, to the right of the growing combo box column.
			builder.appendColumn(new ColumnSpec(getCellSpacingX()));
			builder.appendColumn(new ColumnSpec("fill:default"));
			builder.setColumn(3);
			builder.append(buttonEditOptions);
		}

		return builder.getPanel();
	}

	public void itemStateChanged(ItemEvent e)
	{
		JComboBox widget = (JComboBox) e.getSource();
		getConfigItem().setValue(widget.getSelectedItem());

		if (getConfigItem().hasChilds())
		{
			// A rebuild is needed only when the item has children, because the new value can
			// change which children are active.
			updateGUI();
		}
	}

	public void setTextButtonEditOptions(String buttonText)
	{
		labelButton = buttonText;
		buttonEditOptions.repaint();
	}

	public String getTextButtonEditOptions()
	{
		return labelButton;
	}

	public void setIconButtonEditOptions(Icon icon)
	{
		iconButton = icon;
		buttonEditOptions.repaint();
	}

	public Icon getIconButtonEditOptions()
	{
		return iconButton;
	}

	public void setIconEnabled(boolean setIconEnabled)
	{
		if (iconButton != null && setIconEnabled)
		{
			buttonEditOptions.setIcon(iconButton);
			buttonEditOptions.setText("");
		}
		else
		{
			buttonEditOptions.setIcon(null);
			buttonEditOptions.setText(labelButton);
		}
	}

	public void onEditOptions()
	{
		JComboBox widget = (JComboBox) getWidget();
		ComboBoxModel model = widget.getModel();

		Frame parentFrame = Frames.getParentFrame(this);
		editOptionsDialog = new JComboBoxHelperDialog(parentFrame, model);

		// Each icon path is a property key resolved through the system class loader. A missing
		// property or resource gives a null icon.
		String pathAddIcon = getProperties().getProperty(
				"com.lh.gui.JComboBoxHelperDialog.addIcon");
		URL url = pathAddIcon != null ? ClassLoader.getSystemResource(pathAddIcon) : null;
		ImageIcon iconAdd = url != null ? new ImageIcon(url) : null;
		editOptionsDialog.setIconAdd(iconAdd);

		String pathCopyIcon = getProperties().getProperty(
				"com.lh.gui.JComboBoxHelperDialog.copyIcon");
		url = pathCopyIcon != null ? ClassLoader.getSystemResource(pathCopyIcon) : null;
		ImageIcon iconCopy = url != null ? new ImageIcon(url) : null;
		editOptionsDialog.setIconCopy(iconCopy);

		String pathRemoveIcon = getProperties().getProperty(
				"com.lh.gui.JComboBoxHelperDialog.removeIcon");
		url = pathRemoveIcon != null ? ClassLoader.getSystemResource(pathRemoveIcon) : null;
		ImageIcon iconRemove = url != null ? new ImageIcon(url) : null;
		editOptionsDialog.setIconRemove(iconRemove);

		String pathDownIcon = getProperties().getProperty(
				"com.lh.gui.JComboBoxHelperDialog.downIcon");
		url = pathDownIcon != null ? ClassLoader.getSystemResource(pathDownIcon) : null;
		ImageIcon iconDown = url != null ? new ImageIcon(url) : null;
		editOptionsDialog.setIconDown(iconDown);

		String pathUpIcon = getProperties().getProperty("com.lh.gui.JComboBoxHelperDialog.upIcon");
		url = pathUpIcon != null ? ClassLoader.getSystemResource(pathUpIcon) : null;
		ImageIcon iconUp = url != null ? new ImageIcon(url) : null;
		editOptionsDialog.setIconUp(iconUp);
		
		editOptionsDialog.setIconsEnabled(true);
		
		editOptionsDialog.setTextAdd(getProperties().getProperty("common.add"));
		editOptionsDialog.setTextCopy(getProperties().getProperty("common.copy"));
		editOptionsDialog.setTextRemove(getProperties().getProperty("common.remove"));
		editOptionsDialog.setTextUp(getProperties().getProperty("common.up"));
		editOptionsDialog.setTextDown(getProperties().getProperty("common.down"));
		editOptionsDialog.setTextValue(getProperties().getProperty("common.value"));
		editOptionsDialog.setTextCopyOf(getProperties().getProperty("common.copyOf"));
		editOptionsDialog.setTextNewItem(getProperties().getProperty("common.newItem"));
		editOptionsDialog.setTextOk(getProperties().getProperty("common.ok"));
		editOptionsDialog.setTextCancel(getProperties().getProperty("common.cancel"));

		editOptionsDialog.updateGUI();

		Object selectedItem = widget.getSelectedItem();
		int selectedIndex = widget.getSelectedIndex();
		// The dialog opens with the combo box's current row selected; -1 means nothing is
		// selected.
		editOptionsDialog.setSelectedIndex(selectedIndex);

		editOptionsDialog.show();

		// Read after show returns; the options change only when isSet reports that the edits were
		// accepted.
		if (editOptionsDialog.isSet())
		{
			model = editOptionsDialog.getModel();

			ListConfigItem configItem = (ListConfigItem) getConfigItem();
			// The item's options are rebuilt from the edited model, so the new list is written out
			// when the panel is saved.
			configItem.setOptions(_createOptionList(model));

			widget.setModel(model);

			// setting the selected item
			int newIndex = ((DefaultComboBoxModel) model).getIndexOf(selectedItem);
			if (newIndex >= 0)
			{
				selectedIndex = newIndex;
			}
			else if (selectedIndex > model.getSize() - 1)
			{
				// An empty model gives size 0, so the index is clamped to -1 and the selection is
				// cleared.
				selectedIndex = model.getSize() - 1;
			}
			widget.setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Copies the model's elements in display order into a new list for the config item.
	 */
	private List _createOptionList(ComboBoxModel model)
	{
		List list = new ArrayList();

		for (int i = 0; i < model.getSize(); i++)
		{
			Object o = model.getElementAt(i);
			list.add(o);
		}

		return list;
	}
}
