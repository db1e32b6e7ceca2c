package com.lh.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.JTextField;

/**
 * An AbstractConfigItemView that has a GUI consisting of a JLabel and a
 * JTextField.
 */
public class DefaultConfigItemView extends AbstractConfigItemView implements KeyListener
{
	/**
	 * Construct a new DefaultConfigItemView using the specified configItem. The
	 * specified ConfigItem needs to be instance of DefaultConfigItem. Otherwise
	 * ClassCastException will be thrown.
	 * 
	 * @param configItem
	 *            The DefaultConfigItem to use for the model.
	 * @param properties
	 *            The Properties to be used for translating.
	 */
	public DefaultConfigItemView(DefaultConfigItem configItem, Properties properties)
	{
		// The view's GUI is built by createGUI, reading the item's name, value and active
		// children.
		super(configItem, properties);
	}

	protected void createGUI()
	{
		DefaultConfigItem item = (DefaultConfigItem) getConfigItem();
		DefaultFormBuilder builder = createBuilder();

		getLabel().setText(item.getName());

		// A new text field is created on every createGUI call, so the key listener is added only
		// to the current one.
		setWidget(new JTextField());

		Object value = item.getValue();
		if (value != null)
		{
			((JTextField) getWidget()).setText(value.toString());
		}

		getWidget().addKeyListener(this);

		addWidgetToGUI(getLabel(), getWidget(), builder);

		if (item.hasChilds())
		{
			addChildsToGUI(item.getActiveChilds(), builder);
		}
	}

	public void keyPressed(KeyEvent e)
	{
	}

	/**
	 * The model is updated on key release, when the field's text already includes the keystroke.
	 */
	public void keyReleased(KeyEvent e)
	{
		JTextField widget = (JTextField) e.getSource();
		getConfigItem().setValue(widget.getText());

		// When the item has children, the value may change which children are active, so the view
		// is rebuilt; the caret position is kept because the rebuild replaces the text field.
		if (getConfigItem().hasChilds())
		{
			int position = ((JTextField) getWidget()).getCaretPosition();
			updateGUI();
			((JTextField) getWidget()).setCaretPosition(position);
		}
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
