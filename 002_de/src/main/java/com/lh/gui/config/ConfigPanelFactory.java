/*
 * Turns the children of an XML element into ConfigPanels and turns ConfigPanels back into XML.
 * getConfigPanels makes one panel for each "properties" child, and one config item for each
 * "property" under it. Dependency entries attach an item as a child of another under a trigger
 * value, and that child is then dropped from the panel's top-level list. getConfigNode reverses
 * this. It writes every item as a flat "property" node and recurses through the children, writing
 * each one after its parent together with a dependency entry. setFirstColumnWidth passes a width
 * to each panel and rebuilds its GUI.
 */
package com.lh.gui.config;

import com.jgoodies.forms.layout.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A factory to create ConfigPanels from data stored in a xml node. 
 */
public class ConfigPanelFactory
{
	public static final String LH_NODE = "lh";

	public static final String PROPERTIES_NODE = "properties";

	public static final String PROPERTY_NODE = "property";

	public static final String ID_NODE = "id";

	public static final String NAME_NODE = "name";

	public static final String VALUE_NODE = "value";

	public static final String OPTION_NODE = "option";

	public static final String DEPENDENCY_NODE = "dependency";

	public static final String NAME_ATTR = "name";

	public static final String TYPE_ATTR = "type";

	public static final String ID_ATTR = "id";

	public static final String VALUE_ATTR = "value";

	public static final String EDITABLE_ATTR = "editable";

	public static final String TRUE = Boolean.TRUE.toString();

	public static final String FALSE = Boolean.FALSE.toString();

	public static final String BOOLEAN = "boolean";

	public static final String LIST = "list";

	public static final String DEFAULT = "default";

	/**
	 * Returns a List of all ConfigPanels that are defined unter the specified
	 * cmdNode. If cmdNode is not used in the xml configuration file, an empty
	 * List will be returned.
	 * 
	 * @param cmdNode
	 *            the relevant node
	 * @param properties
	 *            The Properties to be used for translating.
	 * @return the created ConfigPanels
	 */
	public static List getConfigPanels(org.jdom.Element cmdNode, Properties properties)
	{
		List propertiesList = new ArrayList();

		// A null cmdNode skips all parsing, so the caller gets an empty list rather than an
		// exception.
		if (cmdNode != null)
		{
			List propertiesNodes = cmdNode.getChildren();

			Iterator propertiesIt = propertiesNodes.iterator();
			while (propertiesIt.hasNext())
			{
				org.jdom.Element propertiesNode = (org.jdom.Element) propertiesIt.next();

				// Children with any other name are ignored, so only "properties" elements produce
				// panels, in document order.
				if (propertiesNode.getName().equals(PROPERTIES_NODE))
				{
					List propertyList = new ArrayList();

					// Maps an item id to its list of {dependency id, trigger value} pairs. These
					// pairs can only be resolved once every property of this panel exists.
					Map dependenciesMap = new HashMap();

					List propertyNodes = propertiesNode.getChildren();

					Iterator propertyIt = propertyNodes.iterator();
					while (propertyIt.hasNext())
					{
						org.jdom.Element propertyNode = (org.jdom.Element) propertyIt.next();

						if (propertyNode.getName().equals(PROPERTY_NODE))
						{
							// Defaults that decide whether a property is kept: it is created only
							// when an id element was seen and the name is non-empty.
							Object id = null;
							String name = "";
							String value = null;

							List options = new ArrayList();
							List dependency = new ArrayList();

							List childNodes = propertyNode.getChildren();

							Iterator childNodesIt = childNodes.iterator();
							while (childNodesIt.hasNext())
							{
								try
								{
									// The catch below swallows a NullPointerException, so a
									// malformed child is skipped and the remaining children are
									// still read. An example is a dependency element without an id
									// or value attribute.
									org.jdom.Element childNode = (org.jdom.Element) childNodesIt.next();

									if (childNode.getName().equals(ID_NODE))
									{
										id = childNode.getValue();
									}
									else if (childNode.getName().equals(NAME_NODE))
									{
										name = childNode.getValue();
									}
									else if (childNode.getName().equals(VALUE_NODE))
									{
										value = childNode.getValue();
									}
									else if (childNode.getName().equals(OPTION_NODE))
									{
										List optionChilds = childNode.getChildren();

										Iterator optionChildsIt = optionChilds.iterator();
										while (optionChildsIt.hasNext())
										{
											org.jdom.Element optionChild = (org.jdom.Element) optionChildsIt
													.next();

											if (optionChild.getName().equals(VALUE_NODE))
											{
												// Only "value" elements inside the option element
												// count, and they become the list choices in
												// document order.
												options.add(optionChild.getValue());
											}
										}
									}
									else if (childNode.getName().equals(DEPENDENCY_NODE))
									{
										org.jdom.Attribute attribute = childNode
												.getAttribute(ID_ATTR);
										String depId = attribute.getValue();

										attribute = childNode.getAttribute(VALUE_ATTR);
										String depValue = attribute.getValue();

										// Stored as raw strings. The trigger value is converted to
										// the parent's value type later by getItemSpecificValue.
										dependency.add(new Object[] { depId, depValue });
									}
								}
								catch (NullPointerException e)
								{
								}
							}

							org.jdom.Attribute attribute = propertyNode.getAttribute(TYPE_ATTR);
							String type = attribute != null ? attribute.getValue() : null;

							// The type check is case-insensitive. Example: type="Boolean" gives a
							// BooleanConfigItem whose value is Boolean.valueOf(value), so a
							// missing or non-"true" value becomes false. An unknown or absent type
							// falls through to DefaultConfigItem.
							if (id != null && name.length() > 0)
							{
								ConfigItemInt item;

								if (type != null && type.equalsIgnoreCase(BOOLEAN))
								{
									item = new BooleanConfigItem(id, name, Boolean.valueOf(value));
								}
								else if (type != null && type.equalsIgnoreCase(LIST))
								{
									item = new ListConfigItem(id, name, value, options);

									attribute = propertyNode.getAttribute(EDITABLE_ATTR);
									String editable = attribute != null ? attribute.getValue()
											: null;

									// The options list is editable only when the editable
									// attribute equals "true", ignoring case; every other value
									// leaves it fixed.
									if (editable != null && editable.equalsIgnoreCase(TRUE))
									{
										((ListConfigItem) item).setOptionsEditable(true);
									}
								}
								else
								{
									item = new DefaultConfigItem(id, name, value);
								}

								dependenciesMap.put(item.getId(), dependency);
								propertyList.add(item);
							}
						}
					}

					// Indexes the items by id so dependencies can be looked up. If an id repeats,
					// the map keeps the last item with that id.
					Map propertyMap = new HashMap();
					Iterator it = propertyList.iterator();
					while (it.hasNext())
					{
						ConfigItemInt item = (ConfigItemInt) it.next();
						propertyMap.put(item.getId(), item);
					}

					it = propertyMap.values().iterator();
					while (it.hasNext())
					{
						ConfigItemInt item = (ConfigItemInt) it.next();

						List dependency = (List) dependenciesMap.get(item.getId());
						if (dependency != null)
						{
							Iterator depIt = dependency.iterator();
							while (depIt.hasNext())
							{
								Object[] objects = (Object[]) depIt.next();
								Object id = objects[0];
								Object value = objects[1];

								ConfigItemInt child = (ConfigItemInt) propertyMap.get(id);

								// The trigger value becomes the child key. For a boolean parent,
								// "true" becomes Boolean.TRUE, so it can match the item's Boolean
								// value. For any other parent it stays the string.
								item.addChild(getItemSpecificValue(value.toString(), item), child);
								
								// remove the child from the top-level
								// so it wount be added to the view 
								propertyList.remove(child);
							}
						}
					}

					String attribute;
					try
					{
						// A missing name attribute makes getAttribute return null. getValue then
						// throws, and the catch substitutes the "<no title>" placeholder.
						org.jdom.Attribute attrNode = propertiesNode.getAttribute(NAME_ATTR);
						attribute = attrNode.getValue();
					}
					catch (NullPointerException npe)
					{
						attribute = "<no title>";
					}

					// propertyList now holds only the items that are not a dependency of another
					// item.
					ConfigPanel configPanel = new ConfigPanel(attribute, propertyList,
							properties);
					propertiesList.add(configPanel);
				}
			}
		}

		return propertiesList;
	}

	/**
	 * Stores the specified ConfigPanels in an node.
	 * 
	 * @param configPanels
	 *            The configPanels that will be used for creating the node.
	 * @return the new created node
	 */
	public static Element getConfigNode(List configPanels)
	{
		// A Document is created around the root so each added element belongs to a document. The
		// caller gets the root element.
		Element rootNode = new Element(LH_NODE);
		Document doc = new Document(rootNode);

		Iterator it = configPanels.iterator();
		while (it.hasNext())
		{
			ConfigPanel panel = (ConfigPanel) it.next();

			Element propertiesNode = new Element(PROPERTIES_NODE);
			rootNode.addContent(propertiesNode);

			String name = panel.getPanelName();
			if (name != null)
			{
				// A panel without a name gets no name attribute, so reading the result back gives
				// "<no title>".
				propertiesNode.setAttribute(NAME_ATTR, name);
			}

			List configItems = panel.getItems();
			Iterator itemIt = configItems.iterator();
			while (itemIt.hasNext())
			{
				ConfigItemInt item = (ConfigItemInt) itemIt.next();

				// Only top-level items are passed here; their children are reached through the
				// recursion in _appendItem.
				appendItem(item, propertiesNode, doc);
			}
		}

		return doc.getRootElement();
	}

	/**
	 * Updates the specified ConfigPanels to use the specified minimum column
	 * width.
	 * 
	 * @param width
	 *            The minimum column width to use.
	 * @param configPanels
	 *            The ConfigPanels to update.
	 */
	public static void setFirstColumnWidth(Size width, List configPanels)
	{
		Iterator it = configPanels.iterator();
		while (it.hasNext())
		{
			ConfigPanel configPanel = (ConfigPanel) it.next();
			configPanel.setFirstColumnWidth(width);

			// Rebuilt right after the width change so the new width is visible at once.
			configPanel.updateGUI();
		}
	}

	/**
	 * Translates the String value into an Object depending on the specified
	 * ConfigItemInt. Is used by <code>getConfigPanels</code> for creating
	 * ConfigItems from XML.
	 * 
	 * @param value
	 *            The XML value.
	 * @param item
	 *            The corresponding ConfigItemInt.
	 * @return the object representation of the String.
	 */
	private static Object getItemSpecificValue(String value, ConfigItemInt item)
	{
		if (item instanceof BooleanConfigItem)
		{
			return Boolean.valueOf(value);
		}
		else
		{
			return value;
		}
	}

	/**
	 * Appends node that represents the specified ConfigItem to the specified
	 * Element.
	 * 
	 * @param item
	 *            The ConfigItem to add.
	 * @param propertiesNode
	 *            The Element where the ConfigItem will be added.
	 * @param doc
	 *            The Document that is the root of the specified Element.
	 */
	private static void appendItem(ConfigItemInt item, Element propertiesNode, Document doc)
	{
		// Each top-level item gets a fresh set of written ids.
		_appendItem(item, propertiesNode, doc, new HashMap());
	}

	/**
	 * Appends one property node, then recurses into the item's children. addedItems records ids
	 * already written during this call. A child that appears under several keys is therefore
	 * written once, and a cycle of dependencies ends.
	 */
	private static void _appendItem(ConfigItemInt item, Element propertiesNode, Document doc,
			Map addedItems)
	{
		Element propertyNode = new Element(PROPERTY_NODE);
		propertiesNode.addContent(propertyNode);
		
		// The id is marked before the children are visited, so a child that points back to this
		// item does not write it again.
		addedItems.put(item.getId(), null);

		// Null ids and values are written as empty text instead of the string "null".
		Object id = item.getId() == null ? "" : item.getId();
		Element idNode = new Element(ID_NODE);
		idNode.setText(id.toString());
		propertyNode.addContent(idNode);

		Element nameNode = new Element(NAME_NODE);
		nameNode.setText(item.getName());
		propertyNode.addContent(nameNode);

		Object value = item.getValue() == null ? "" : item.getValue();
		Element valueNode = new Element(VALUE_NODE);
		valueNode.setText(value.toString());
		propertyNode.addContent(valueNode);

		if (item instanceof BooleanConfigItem)
		{
			propertyNode.setAttribute(TYPE_ATTR, BOOLEAN);
		}
		else if (item instanceof ListConfigItem)
		{
			propertyNode.setAttribute(TYPE_ATTR, LIST);

			try
			{
				// The item was already checked to be a ListConfigItem above, so the catch block is
				// never reached from this cast.
				if (((ListConfigItem) item).isOptionsEditable())
				{
					propertyNode.setAttribute(EDITABLE_ATTR, TRUE);
				}
			}
			catch (ClassCastException e)
			{
			}

			Element optionNode = new Element(OPTION_NODE);

			List options = ((ListConfigItem) item).getOptions();
			Iterator optionsIt = options.iterator();
			while (optionsIt.hasNext())
			{
				Object optionValue = optionsIt.next();

				// Null options are left out, so the option count read back can be smaller than the
				// in-memory list.
				if (optionValue != null)
				{
					Element optionValueNode = new Element(VALUE_NODE);
					optionValueNode.setText(optionValue.toString());
					optionNode.addContent(optionValueNode);
				}
			}

			propertyNode.addContent(optionNode);
		}

		if (item.hasChilds())
		{
			// The child map is reached through AbstractConfigItem, so an item that reports
			// children must extend that class. Each entry maps a trigger value to the children
			// shown for it.
			Map childMap = ((AbstractConfigItem) item).getChildMap();
			Iterator childMapIt = childMap.entrySet().iterator();
			while (childMapIt.hasNext())
			{
				Map.Entry entry = (Map.Entry) childMapIt.next();
				List activeChilds = (List) entry.getValue();
				Object key = entry.getKey();

				Iterator childIt = activeChilds.iterator();
				while (childIt.hasNext())
				{
					ConfigItemInt activeChild = (ConfigItemInt) childIt.next();

					Element dependencyNode = new Element(DEPENDENCY_NODE);
					// key.toString() gives "true" or "false" for Boolean keys, and getConfigPanels
					// turns these back into Booleans.
					dependencyNode.setAttribute(VALUE_ATTR, key.toString());
					dependencyNode.setAttribute(ID_ATTR, activeChild.getId().toString());
					propertyNode.addContent(dependencyNode);
					
					if(!addedItems.containsKey(activeChild.getId()))
					{
						// The child node is added to the same properties node after the parent's
						// node, matching the flat layout that getConfigPanels reads.
						_appendItem(activeChild, propertiesNode, doc, addedItems);
					}
				}
			}
		}
	}
}
