/*
 * Single named IPP attribute that holds a numeric value-type tag and an untyped value. The typed
 * getters cast the value, and getIntegerValue checks the tag first. toString renders a readable
 * line: it shortens long strings and adds descriptions from IppPrinterState and IppJobState to
 * printer-state and job-state codes.
 */
package de.welreren.spooler.ipp.core;

import java.net.URI;

public class IppAttribute {

	protected int valueType = 0x00;
	protected String name = null;
	protected Object value = null;

	/*
	 * @param value might be null in some cases, in such cases
	 * the attribute value can be set later with setValue(value)
	 */
	public IppAttribute(int valueType, String name, Object value) {
		this.valueType = valueType;
		this.name = name;
		this.value = value;
	}
	
	public int getValueType() {
		return valueType;
	}

	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	/*
	 * @return value as unchecked cast to the given type,
	 * or null if value is null 
	 */
	public <T> T getValue(Class<T> clazz) {
		// The cast is unchecked and erased at runtime, so a mismatched type fails as a
		// ClassCastException where the caller uses the result, not here; clazz only fixes T.
		return (T)value;
	}

	public String getStringValue() {
		return getValue(String.class);
	}

	public Integer getIntegerValue() {
		// Only the INTEGER_ tag passes here, so an ENUM_ value is rejected, unlike in
		// IppAttributesGroup.findValue(Integer.class, ...).
		if (IppValueType.INTEGER_.tag != valueType) {
			throw new IppSpecViolationException(String.format("expected value type 0x21 (integer) for attribute '%s' but found %02X", name, valueType));
		}
		return getValue(Integer.class);
	}

	public URI getURIValue() {
		return getValue(URI.class);
	}

	public Boolean getBooleanValue() {
		return getValue(Boolean.class);
	}

	@Override
	public String toString() {
		StringBuilder	sb = new StringBuilder();
		
		sb.append(String.format("(%02X) %s", valueType, name));
		
		if (value instanceof String) {
			String		string = (String)value;
			if (string.length() > 1024) {
    			int pos = string.indexOf('\n');
    			// Cuts at the first newline, but if there is none (-1) or it is the first
    			// character (0), cuts at 1024 instead. For example, a 3000-char string with a
    			// newline at index 80 prints only its first 80 chars.
    			if (pos < 1) {
    				pos = 1024;
    			}
				sb.append(
						String.format(" (...is a string with %d bytes) = %s ...", 
							string.length(), 
							string.substring(0, pos)
						)
				);
			} else {
  				sb.append(new StringBuilder(" = ").append(value.toString()).append(" ").toString());
			}
		} else {
			sb.append(" = ");
			if (value instanceof Integer) {
				int code = (Integer)value;
				if ("printer-state".equals(name)) {
					sb.append(String.format("%d {%s}", value, IppPrinterState.getPrinterStateDescription(code)));
				} else if ("job-state".equals(name)) {
					sb.append(String.format("%d {%s}", value, IppJobState.getJobStateDescription(code)));
				} else {
					sb.append(value.toString());
				}
			} else {
				// Any other type, null included, is appended through String.valueOf, so a null
				// value prints as "null".
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
}
