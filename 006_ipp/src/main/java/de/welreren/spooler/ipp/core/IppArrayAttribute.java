/*
 * Multi-valued attribute whose value holds an ArrayList created in the constructor. Elements are
 * appended through addArrayElement and its two bulk forms, each of which goes through
 * addArrayElement. setValue is blocked, so the list cannot be swapped for a non-list value, which
 * size and toString rely on when they cast the value to List.
 */
package de.welreren.spooler.ipp.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppArrayAttribute<ValueClass> extends IppAttribute {

    private static Logger LOGGER = LoggerFactory.getLogger(IppArrayAttribute.class);

    public IppArrayAttribute(int valueType, String name) {
        super(valueType, name, new ArrayList<ValueClass>());
        LOGGER.info(String.format("new IppArrayAttribute (%02X) %s", valueType, name));
    }

    public IppArrayAttribute(IppValueType valueType, IppAttributeName name) {
        this(valueType.tag, name.getAttributeName());
    }

    @Override
    public void setValue(Object value) {
        throw new RuntimeException("not allowed, use addArrayElement() instead");
    }

    public void addArrayElement(ValueClass value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("addArrayElement (%s) : %s", value.getClass().getSimpleName(), value));
        }
        ((List<ValueClass>) this.value).add(value);
    }

    public void addArrayElements(List<ValueClass> valueList) {
        for (ValueClass value: valueList) {
            addArrayElement(value);
        }
    }

    /**
     * Adds the elements in array order with one addArrayElement call each, so each element is
     * logged when debug logging is on.
     */
    public void addArrayElements(ValueClass[] valueList) {
        for (ValueClass value: valueList) {
            addArrayElement(value);
        }
    }

    public int size() {
        return ((List<ValueClass>) this.value).size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds, for example, "(44) x = [a, b]" for tag 0x44, name x and elements a and b; an
        // empty list gives "(44) x = []".
        sb.append(String.format("(%02X) %s = [", valueType, name));
        Iterator<ValueClass> iterator = ((List<ValueClass>) this.value).iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
