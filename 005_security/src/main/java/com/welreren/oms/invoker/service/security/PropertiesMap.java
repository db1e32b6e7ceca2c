/*
 * An insertion-ordered String-to-Object map with typed getters that fall back to defaults, plus a
 * path lookup into nested maps, lists and arrays. Base64MapUtil decodes JSON into this type. The
 * getIn helpers recurse, using one path element per level and choosing the helper by the kind of
 * container found.
 */
package com.welreren.oms.invoker.service.security;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertiesMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    
    public PropertiesMap() {
        super();
    }
    
    public PropertiesMap(PropertiesMap aProperties) {
        super(aProperties);
    }
    
    public PropertiesMap(Map<String,Object> aProperties) {
        super(aProperties);
    }
    
    /**
     * A null value removes the key instead of storing null.
     */
    public void setProperty(String aKey, String aValue) {
        if (aValue == null) {
            remove(aKey);
        } else {
            put(aKey, aValue);
        }
    }
    
    public void set(String aKey, Object aValue) {
        if (aValue == null) {
            this.remove(aKey);
        } else {
            put(aKey, aValue);
        }
    }

    private <T> T getInMap(Map aMap, T aDefault, Object... aPath) {
        Object obj = aMap.get(head(aPath));
        // On the last path element, the found value is returned, or the default if that value is
        // null; otherwise the search goes one level deeper.
        if (aPath.length == 1) {
            return obj != null ? (T)obj : aDefault;
        }
        return getIn(obj, aDefault, tail(aPath));
    }
    
    private <T> T getInList(List aList, T aDefault, Object... aPath) {
        // List and array steps need an Integer path element. An index at or past the end yields
        // null, so the default is returned.
        int idx = (Integer)head(aPath);
        Object obj = aList.size() > idx ? aList.get(idx) : null;
        if (aPath.length == 1) {
            return obj != null ? (T)obj : aDefault;
        }
        return getIn(obj, aDefault, tail(aPath));
    }    

    private <T> T getInArray(Object[] aArray, T aDefault, Object... aPath) {
        int idx = (Integer)head(aPath);
        Object obj = aArray.length > idx ? aArray[idx] : null;
        if (aPath.length == 1) {
            return obj != null ? (T)obj : aDefault;
        }
        return getIn(obj, aDefault, tail(aPath));
    }
    
    /**
     * The path must hold at least one element. For example, getIn(0, "items", 2, "qty") reads key
     * items, then element 2 of that list, then key qty of that map, and returns 0 if any step is
     * missing.
     */
    private <T> T getIn(Object aObject, T aDefault, Object... aPath) {
        if (aObject == null) {
            return aDefault;
        }
        if (aObject instanceof Map) {
            return getInMap((Map)aObject, aDefault, aPath);
        }
        if (aObject instanceof List) {
            return getInList((List)aObject, aDefault, aPath);
        }
        if (aObject instanceof Object[]) {
            return getInArray((Object[])aObject, aDefault, aPath);
        }
        // Reaching a scalar before the path ends throws an error; it does not return the default.
        throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+aObject.getClass().getName());
    }
    
    public <T> T getIn(T aDefault, Object... aPath) {
        return getIn(this, aDefault, aPath);
    }
    
    private Object head (Object[] aArray) {
        return aArray[0];
    }
    private Object[] tail (Object[] aArray) {
        return Arrays.copyOfRange(aArray, 1, aArray.length);
    }
    
    public String getString(String aKey) {
        Object obj = get(aKey);
        return obj != null ? obj.toString() : null;
    }
    
    public String getString(String aKey, String aDefault) {
        String p = getString(aKey);
        return p != null ? p : aDefault; 
    }
    
    public List<PropertiesMap> getList(String aKey) {
        Object result = get(aKey);
        try {
            // A value that is not a List fails the cast, and null is returned.
            return (List)result;
        } catch (Exception e) {
            return null;
        }
    }
    
    public int getInt(String aKey, int aDefaultValue) {
        int value;
        try {
            // Missing, null or non-integer text gives the default. A Gson-decoded number such as
            // 5.0 does not count as integer text.
            value = Integer.parseInt(getString(aKey));
        } catch (Exception e) {
            value = aDefaultValue;
        }
        return value;
    }
    
    public double getDouble(String aKey, double aDefaultValue) {
        double value;
        try {
            value = Double.parseDouble(getString(aKey));
        } catch (Exception e) {
            value = aDefaultValue;
        }
        return value;
    }
    
    public boolean getBoolean(String aKey, boolean aDefaultValue) {
        // A missing key falls back to the default's text. A present value other than true gives
        // false, even when the default is true.
        String value = getString(aKey, String.valueOf(aDefaultValue));
        //only "true" (case-insensitive) counts as true
        return "true".equalsIgnoreCase(value);
    }
}
