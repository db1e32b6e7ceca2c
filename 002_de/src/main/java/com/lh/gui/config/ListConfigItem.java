package com.lh.gui.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An AbstractConfigItem that has an value of "List" type. It extends
 * AbstractConfigItem by supporting options. I. e. the value is selected out of
 * the options.
 */
public class ListConfigItem extends AbstractConfigItem
{
	/**
	 * The value is expected to be one of the options but this is not enforced.
	 */
	private Object value;

	private List options;

	private boolean optionsEditable;

	public ListConfigItem(Object id, String name)
	{
		this(id, name, null, new ArrayList());
	}

	/**
	 * The options list is stored as given, so changes to it by the caller show in this item, and
	 * addOption changes the caller's list.
	 */
	public ListConfigItem(Object id, String name, Object value, List options)
	{
		super(id, name);

		this.value = value;
		this.options = options;
	}

	public boolean isOptionsEditable()
	{
		return optionsEditable;
	}

	public void setOptionsEditable(boolean optionsEditable)
	{
		this.optionsEditable = optionsEditable;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * @return a List with all possible values.
	 */
	public List getOptions()
	{
	    return options;
	}

	/**
	 * Sets the possible values for the value.
	 */
	public void setOptions(List options)
	{
	    this.options = options;
	}
	
	/**
	 * Fails with NullPointerException if the options were set to null.
	 */
	public void addOption(String value)
	{
	    options.add(value);
	}
	
	public void removeOption(String value)
	{
	    options.remove(value);
	}

}
