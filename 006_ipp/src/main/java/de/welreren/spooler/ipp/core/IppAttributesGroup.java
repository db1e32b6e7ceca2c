/*
 * Ordered list of IppAttribute objects that belong to one IPP attribute group, identified by a tag
 * code. Attributes are appended with add, which checks for an existing name through find. They are
 * read back through find and the findValue family, which adds type checks and unwrapping on top of
 * find. Lookups read ippContext.ippConfig, so the group needs a context before find is called.
 * toMap, print and toString give views of the whole list.
 */
package de.welreren.spooler.ipp.core;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppAttributesGroup {

    /**
     * Static and mutable, so it applies to every group at once: when true, add only logs
     * duplicates; when false, add throws.
     */
    protected static boolean ACCEPT_DUPLICATE_ATTRIBUTE_NAMES = true;

    private static Logger LOGGER = LoggerFactory.getLogger(IppAttributesGroup.class);

    public static enum Tag {
        /**
         * The constructor copies code into groupTag, and print and the error messages show
         * groupTag in hex.
         */
        OPERATION(1),
        JOB(2),
        END(3),
        PRINTER(4),
        UNSUPPORTED(5),
        SUBSCRIPTION(6),
        EVENT_NOTIFICATION(7);

        protected final int code;

        Tag(int code) {
            this.code = code;
        }
    }

    protected IppContext ippContext;
    protected int groupTag = 0;
    private List<IppAttribute> attributes = new ArrayList<>();

    /**
     * Sets no ippContext, and find dereferences ippContext, so find cannot run on a group built
     * here until a context is assigned.
     */
    private IppAttributesGroup(int groupTag) {
        this.groupTag = groupTag;
    }

    public IppAttributesGroup(IppContext ippContext, Tag group) {
        this.ippContext = ippContext;
        this.groupTag = group.code;
    }

    public List<IppAttribute> getAttributes() {
        return attributes;
    }

    public void add(IppAttribute attribute) {
        // The duplicate check goes through find, so when the config flag skips value type 0x12, an
        // existing attribute of that type does not count as a duplicate.
        IppAttribute found = find(attribute.getName());
        if (found != null) {
            LOGGER.debug("found duplicate attribute in group: " + found);
            if (ACCEPT_DUPLICATE_ATTRIBUTE_NAMES) {
                LOGGER.warn("accepting duplicate attribute with name " + attribute.getName());
            } else {
                LOGGER.warn("failed to add attribute:  " + attribute);
                throw new IllegalArgumentException(String.format("duplicate attribute names not accepted (group %02X): %s", groupTag, attribute.getName()));
            }
        }
        // A duplicate is appended after the original, and find keeps returning the first usable
        // entry.
        attributes.add(attribute);
    }

    public int size() {
        return attributes.size();
    }

    /**
     * Scans in insertion order and returns the first attribute with this name, or null. When the
     * config flag is on, matches of value type 0x12 are skipped and the scan goes on, so with
     * duplicates a later entry of another type can be returned.
     */
    public IppAttribute find(String attributeName) {
        IppAttribute foundAttribute = null;
        for (IppAttribute attribute : attributes) {
            if (attribute.name.equals(attributeName)) {
                // 0x12 is the value type 'unknown'
                if (ippContext.ippConfig.ippAttributesGroup_find_ignoreValueTypeUnknown && attribute.valueType == 0x12) {
                    LOGGER.warn(String.format("attribute with value type 'unknown' ignored: '%s'", attributeName));
                } else {
                    foundAttribute = attribute;
                    break;
                }
            }
        }
        return foundAttribute;
    }

    public IppAttribute find(IppAttributeName attributeName) {
        return find(attributeName.getAttributeName());
    }

    public boolean contains(IppAttributeName ippAttributeName) {
        if (find(ippAttributeName) != null) {
            return true;
        } else {
            return false;
        }
    }

    public Object findValue(String name) {
        IppAttribute found = find(name);
        return found == null ? null : found.getValue();
    }

    public Object findValue(IppAttributeName attributeName) {
        return findValue(attributeName.getAttributeName());
    }

    /*
     * @param clazz
     *   Integer.class
     *   String.class
     *   Boolean.class 
     *   Float.class
     *   Calendar.class
     *   URI.class
     */
    public <T> T findValue(Class<T> clazz, String name) {
        T value = null;
        IppAttribute ippAttribute = find(name);
        if (ippAttribute != null) {

            // check value type
            if (clazz == Integer.class && IppValueType.INTEGER_.tag != ippAttribute.valueType && IppValueType.ENUM_.tag != ippAttribute.valueType) {
                String message = String.format("expected value type integer (21) or enum (23) for attribute '%s' but found %02X",
                        name, ippAttribute.valueType);
                LOGGER.warn(message);
                throw new IppSpecViolationException(message);
            }

            // For String requests an IppStringWithLanguage is reduced to its string field; for any
            // other class the wrapper object itself is returned.
            if (ippAttribute.value instanceof IppStringWithLanguage && clazz == String.class) {
                // unwrap the string of a string with language
                value = (T) ((IppStringWithLanguage) ippAttribute.value).string;
            } else {
                try {
                    value = (T) ippAttribute.getValue();
                } catch (ClassCastException e) {
                    throw new RuntimeException(String.format("findValue(%s, %s) failed, value-class=%s, value-type=%02X",
                            clazz.getSimpleName(), name, ippAttribute.getValue().getClass().getSimpleName(), ippAttribute.valueType), e);
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("attribute '%s' not found in group %02X", name, groupTag));
            }
        }
        // Stays null when the attribute is absent, when find skipped it, or when its value is
        // null.
        return value;
    }

    public String findStringValue(String name) {
        return findValue(String.class, name);
    }

    public Integer findIntegerValue(String name) {
        return findValue(Integer.class, name);
    }

    public Boolean findBooleanValue(String name) {
        return findValue(Boolean.class, name);
    }

    public String findStringValue(IppAttributeName name) {
        return findStringValue(name.getAttributeName());
    }

    public Integer findIntegerValue(IppAttributeName name) {
        return findIntegerValue(name.getAttributeName());
    }

    public Boolean findBooleanValue(IppAttributeName name) {
        return findBooleanValue(name.getAttributeName());
    }

    public List<String> findStringListValue(IppAttributeName name) {
        List<String> list = null;
        Object value = findValue(name);
        if (value != null) {
            // A List value is returned as the same list object the attribute holds, so changes to
            // it change the attribute. A single value is wrapped in a new one-element list, and a
            // single value that is not a String fails the cast with ClassCastException.
            if (value instanceof List) {
                list = (List<String>) value;
            } else {
                // must be a single value
                list = new ArrayList<String>();
                list.add((String) value);
            }
        }
        return list;
    }

    public Map<String, Object> toMap() {
        // Keys by name in a HashMap, so with duplicate names the last attribute overwrites earlier
        // ones, the opposite of find. The 0x12 skipping does not apply here, and insertion order
        // is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        for (IppAttribute ippAttribute : attributes) {
            map.put(ippAttribute.name, ippAttribute.value);
        }
        return map;
    }

    public void print(PrintStream printStream, String name) {
        // Empty groups print nothing. The header count includes attributes whose null values are
        // skipped below, so it can exceed the number of printed lines.
        if (size() > 0) {
            printStream.println(String.format("--- group-tag %02X --- (%d %s) ---", groupTag, size(), name));
            for (IppAttribute attribute : getAttributes()) {
                if (attribute.getValue() != null) {
                    printStream.println(attribute.toString());
                }
            }
        }
    }

    public void clear() {
        attributes.clear();
    }

    @Override
    public String toString() {
        return String.format("group %02X with %d attributes", groupTag, attributes == null ? null : attributes.size());
    }

}
