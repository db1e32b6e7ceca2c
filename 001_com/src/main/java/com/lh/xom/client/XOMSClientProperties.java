/*
 * String-keyed map of client settings with typed getters; values are stored as given, so getters
 * cast or stringify them on read.
 */
package com.lh.xom.client;

import java.util.HashMap;
import java.util.List;

public class XOMSClientProperties extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public XOMSClientProperties() {
		super();
	}

	public XOMSClientProperties(XOMSClientProperties aProperties) {
		super(aProperties);
	}

	public void setProperty(String aKey, String aValue) {
		set(aKey, aValue);
	}
		
	public String getProperty(String aKey) {
		Object obj = get(aKey);
		return obj != null?obj.toString():null;
	}

	public String getProperty(String aKey, String aDefault) {
		Object obj = get(aKey);
		return obj != null?obj.toString():aDefault;
	}

	
	/**
	 * A null value removes the key, so a null from get always means the key is absent.
	 */
	public void set(String aKey, Object aValue) {
		if (aValue == null) 
			remove(aKey);
		else
			put(aKey, aValue);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String aKey, List<T> aDefault){
		Object obj = get(aKey);
		return obj != null?(List<T>)obj:aDefault;
	}	

	/**
	 * Throws ClassCastException if the value is not an Integer, e.g. a port stored through
	 * setProperty as a String.
	 */
	public int  getInt (String aKey, int aDefault) {
		Object obj = get(aKey);
		return obj != null?(Integer)obj:aDefault;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (String next : keySet()) {
			buf.append("["+next+":"+get(next)+"],");
		}
		if (buf.length()>0)
			buf.delete(buf.length()-1, buf.length());
		return buf.toString();
	}
}
