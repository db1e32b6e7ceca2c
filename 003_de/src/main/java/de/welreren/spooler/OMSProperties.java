/*
 * A HashMap of string keys to any values, which toString renders as pretty-printed JSON through
 * Gson, with path access into nested maps, lists and arrays. A path is a sequence of map keys and
 * Integer indices, and getIn follows it one element at a time, dispatching on the type of each
 * container it reaches. setIn and addIn use ensurePath to create missing intermediate HashMaps,
 * then write the last element. removeIn finds the container holding the last element and deletes
 * from it. Arrays cannot grow or shrink, so writes and removals build a resized copy and store it
 * back into the array's parent under its key.
 */
package de.welreren.spooler;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * map of properties that can be serialized to JSON
 */
public class OMSProperties extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;

	// function-style access of lists / maps

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Node ensurePath(Object ... aPath) {
		// Walks every path element except the last, starting at this map, and returns the
		// container that must hold the last element, together with that container's parent and the
		// key it sits under. A missing or null step becomes a new HashMap, so setIn(v, "a", "b",
		// "c") on an empty map yields {a={b={c=v}}}.
		Node target = new Node(null, null, this);
		
		// The last element is skipped here because the caller writes it. For a one-element path
		// the loop does not run and the Node for this map is returned.
		for (int i = 0; i < aPath.length-1; i++) {
			Object key = aPath[i];

			if (target.node instanceof Map) {
				Object next = ((Map) target.node).get(key);
				if (next == null) ((Map) target.node).put(key, next = new HashMap<>());
				target = new Node(target.node, key, next);
				
			} else if (target.node instanceof List) {
				List l = (List<Object>) target.node;
				// List and array steps need an Integer key, and any other key type throws
				// ClassCastException. Padding with nulls means index 3 on a one-element list grows
				// it to size 4, and the null slot 3 then gets a new HashMap.
				int idx = (Integer) key;
				while (l.size() <= idx) l.add(null);
				Object next = l.get(idx);
				if (next == null) l.set(idx, next = new HashMap<>());
				target = new Node(target.node, key, next);

			} else if (target.node instanceof Object[]) {
				// An array cannot be extended in place, so a modifiable list copy is padded and
				// then stored back into the parent as a new Object[].
				List<Object> l = new ArrayList<Object>(Arrays.asList((Object[])target.node));
				int idx = (Integer) key;
				while (l.size() <= idx) l.add(null);
				Object next = l.get(idx);
				if (next == null) l.set(idx, next = new HashMap<>());
				if (target.parent instanceof Map) {
					((Map) target.parent).put(target.key, l.toArray());
				} else if (target.parent instanceof List) {
					((List) target.parent).set((Integer) target.key, l.toArray());
				} else if (target.parent instanceof Object[]) {
					((Object[]) target.parent)[(Integer) target.key] = l.toArray();
				} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.node.getClass().getName());
				target = new Node(target.node, key, next);

			} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.node.getClass().getName());
		}
		
		return target;
	}
	
	/**
	 * Deletes the last path element from the container found at the path without its last element.
	 * A map entry is removed by key and a list entry by index, but only when the index is in
	 * range. For an array, a shorter copy is stored in the container one level further up.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeIn(Object ... aPath) {
		Object parent = null;
		Object target = null;
		// For three or more elements, the container and its parent both come from getIn. For two,
		// the parent is this map, and for one, the container is this map itself. An empty path, or
		// a container that does not exist, leaves target null, so nothing is removed.
		if (aPath.length > 2) {
			target = getIn(null, dropLast(aPath));
			parent = getIn(null, dropLast(dropLast(aPath)));
		} else if (aPath.length > 1) {
			target = getIn(null, dropLast(aPath));
			parent = this;
		} else if (aPath.length == 1) {
			target = this;
		}
		if (target != null) {
			if (target instanceof Map) {
				((Map) target).remove(last(aPath));
			} else if (target instanceof List) {
				// idx is an unboxed int, so List.remove(int) removes by position and not by an
				// equal object.
				int idx = (Integer) last(aPath);
				if (idx < ((List) target).size()) ((List) target).remove(idx);
			} else if (target instanceof Object[]) {
				Object[] removed = removeByIndex((Object[])target, (Integer) last(aPath));
				if (parent instanceof Map) {
					((Map) parent).put(last(dropLast(aPath)), removed);
				} else if (parent instanceof List) {
					((List) parent).set((Integer) last(dropLast(aPath)), removed);
				} else if (parent instanceof Object[]) {
					((Object[]) parent)[(Integer) last(dropLast(aPath))] = removed;
				} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.getClass().getName());
			} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.getClass().getName());
		}
	}

	/**
	 * Writes aValue at the path and creates missing intermediate maps on the way. For example,
	 * setIn(x, "l", 2), where "l" holds an empty ArrayList, leaves the list as [null, null, x].
	 * For an array, the parent gets a longer copy holding the value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setIn(Object aValue, Object ... aPath) {
		Node target = ensurePath(aPath);
		
		// finally set the value
		
		if (target.node instanceof Map) {
			((Map<Object, Object>) target.node).put(aPath[aPath.length-1], aValue);
		} else if (target.node instanceof List) {
			List<Object> l = (List<Object>) target.node;
			int idx = (Integer) aPath[aPath.length-1];
			while (l.size() <= idx) l.add(null);
			l.set(idx, aValue);
		} else if (target.node instanceof Object[]) {
			List<Object> l = new ArrayList<Object>(Arrays.asList((Object[])target.node));
			int idx = (Integer) aPath[aPath.length-1];
			while (l.size() <= idx) l.add(null);
			l.set(idx, aValue);
			if (target.parent instanceof Map) {
				((Map) target.parent).put(target.key, l.toArray());
			} else if (target.parent instanceof List) {
				((List) target.parent).set((Integer) target.key, l.toArray());
			} else if (target.parent instanceof Object[]) {
				((Object[]) target.parent)[(Integer) target.key] = l.toArray();
			} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.node.getClass().getName());
		} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+target.node.getClass().getName());
	}
	
	public void addIn(Object aValue, Object ... aPath) {
		if (aPath == null) throw new IllegalArgumentException("illegal null-path");
		// A stored null reads as the null default, so it counts as absent and may be overwritten.
		if (getIn(null, aPath) != null) throw new RuntimeException("already has value for the path: "+ asString(Arrays.asList(aPath)));
		setIn(aValue, aPath);
	}

	/**
	 * A container reached while walking a path, with the container holding it and the key or index
	 * it sits under, so that a replaced array can be written back.
	 */
	private static class Node {
		public final Object parent;
		public final Object key;
		public final Object node;
		public Node(Object aParent, Object aKey, Object aNode) {
			parent = aParent;
			key = aKey;
			node = aNode;
		}
	}

	/**
	 * Returns aDefault when any step is missing, null or past the end. For example, getIn(0, "a",
	 * 1) on {a=[5]} returns 0, because index 1 is beyond size 1.
	 */
	public <T> T getIn(T aDefault, Object ... aPath) {
		return getIn(this, aDefault, aPath);
	}

	private Object head(Object[] aArray) {
		return aArray[0];
	}
	
	/**
	 * Each lookup consumes one path element and recurses on this shorter copy.
	 */
	private Object[] tail(Object[] aArray) {
		return Arrays.copyOfRange(aArray, 1, aArray.length);
	}

	private Object[] dropLast(Object[] aArray) {
		return Arrays.copyOfRange(aArray, 0, aArray.length-1);
	}

	/**
	 * Returns null for an empty path instead of failing.
	 */
	private Object last(Object[] aArray) {
		return aArray.length > 0 ? aArray[aArray.length-1] : null;
	}

	/**
	 * Returns a copy one element shorter, with later elements shifted left, so [a, b, c] at index
	 * 1 gives [a, c]. An index at or past the end returns an unchanged copy.
	 */
	private <T> T[] removeByIndex(T[] aArray, int aIndex) {
		// Arrays.copyOf keeps the runtime component type, so the result has the same array type as
		// the input.
		T[] temp = Arrays.copyOf(aArray, aArray.length);
		T[] result;
		
		if (aArray.length > aIndex) {
			List<T> list = new ArrayList<T>(Arrays.asList(temp));
			list.remove(aIndex);
			// The n-1 remaining elements fill a temp array of length n, and ArrayList.toArray sets
			// slot n-1 to null. copyOfRange then drops that slot.
			list.toArray(temp);
			result = Arrays.copyOfRange(temp, 0, aArray.length-1);
		} else result = temp; 
		return result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T getInMap(Map aMap, T aDefault, Object ... aPath) {
		// With one element left, the found value or aDefault is returned. Otherwise the remaining
		// path continues from the found value through getIn, which returns aDefault if that value
		// is null.
		Object obj = aMap.get(head(aPath));
		return aPath.length == 1 ? obj != null ? (T) obj : aDefault : getIn(obj, aDefault, tail(aPath));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T getInList(List aList, T aDefault, Object ... aPath) {
		int idx = (Integer) head(aPath);
		// An index past the end yields null instead of throwing, so a short list produces the
		// default.
		Object obj = aList.size() > idx ? aList.get(idx) : null;
		return aPath.length == 1 ? obj != null ? (T) obj : aDefault : getIn(obj, aDefault, tail(aPath));
	}

	@SuppressWarnings({ "unchecked" })
	private <T> T getInArray(Object[] aArray, T aDefault, Object ... aPath) {
		int idx = (Integer) head(aPath);
		Object obj = aArray.length > idx ? aArray[idx] : null;
		return aPath.length == 1 ? obj != null ? (T) obj : aDefault : getIn(obj, aDefault, tail(aPath));
	}

	@SuppressWarnings({ "rawtypes" })
	private <T> T getIn(Object aObject, T aDefault, Object ... aPath) {
		// A null container ends the walk with the default. Any value that is not a map, list or
		// array throws, for example when a path continues past a String.
		if (aObject == null) {
			return aDefault;
			
		} else if (aObject instanceof Map) {
			return getInMap((Map) aObject, aDefault, aPath);
			
		} else if (aObject instanceof List) {
			return getInList((List) aObject, aDefault, aPath);

		} else if (aObject instanceof Object[]) {
			return getInArray((Object[]) aObject, aDefault, aPath);

		} else throw new RuntimeException("expecting Map, List or Array as target in the path. found: "+aObject.getClass().getName());
	}
	
	
	
	
	
	public OMSProperties() {
	}
	
	public OMSProperties(Map<String, Object> aProperties) {
		// HashMap's copy constructor copies only the top-level entries, so nested maps and lists
		// stay shared with aProperties.
		super(aProperties);
	}
	
	/**
	 * Goes through set, so a null value removes the key.
	 */
	public void setProperty(String aKey, String aValue) {
		set(aKey, aValue);
	}

	public String getProperty(String aKey) {
		Object obj = get(aKey);
		// Any stored type is returned through its toString, so a nested map comes back in JSON
		// form.
		return obj != null ? obj.toString() : null;
	}

	public String getProperty(String aKey, String aDefault) {
		Object obj = get(aKey);
		return obj != null ? obj.toString() : aDefault;
	}

	public void set(String aKey, Object aValue) {
		// Null is never stored. Setting null removes the key, so getProperty and getIn then return
		// their defaults.
		if (aValue == null) {
			remove(aKey);
		} else put(aKey, aValue);
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String aKey, List<T> aDefault) {
		Object obj = get(aKey);
		// The cast is unchecked for T, but a value that is not a List fails with
		// ClassCastException here.
		return obj != null ? (List<T>) obj : aDefault;
	}

	@Override
	public String toString() {
		// The serializer map is empty, so Gson's default rendering applies.
		Map<Class<?>, JsonSerializer<?>> serializers = new HashMap<>();
		return toPrettyJSON(this, serializers);
	}
	
	/**
	 * Flattens each top-level value to a string. Strings stay as they are, collections become
	 * comma-separated text and maps become k=v pairs. Anything else goes through String.valueOf,
	 * so {n=[1, 2]} gives n="1, 2".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, String> toStringProperties() {
		Map<String, String> result = new HashMap<>();

		for (String next : this.keySet()) {
			Object object = this.get(next);

			String value;
			if (object instanceof String) {
				value = (String) object;
			} else if (object instanceof OMSProperties) {
				// This case comes before the Map case because OMSProperties is itself a Map and
				// would otherwise render as k=v pairs instead of JSON.
				value = object.toString();
			} else if (object instanceof Collection<?>) {
				value = asString((Collection<?>) object);
			} else if (object instanceof Map<?,?>) {
				// Keys and values are turned into strings, in the map's order, before the map is
				// rendered.
				Map<String, String> strings = new LinkedHashMap<>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
					strings.put(String.valueOf(e.getKey()), e.getValue() != null ? e.getValue().toString() : null);
				}
				value = asString(strings);
			} else {
				value = String.valueOf(object);
			}

			result.put(next, value);
		}

		return result;
	}
	
	/**
	 * A null or empty collection gives "". Null elements print as "null".
	 */
	public static String asString(Collection<?> aCollection) {
		if (aCollection != null && !aCollection.isEmpty()) {
			StringBuffer sb = new StringBuffer();

			Iterator<?> it = aCollection.iterator();
			while (it.hasNext()) {
				Object next = it.next();

				sb.append(next != null ? next.toString() : "null");

				if (it.hasNext()) sb.append(", ");
			}

			return sb.toString();
		} else return "";
	}

	/**
	 * Entries with a null value are left out. A null or empty map gives "".
	 */
	public static String asString(Map<String, String> aProperties) {
		if (aProperties != null && !aProperties.isEmpty()) {
			StringBuffer sb = new StringBuffer();

			Iterator<String> it = aProperties.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = aProperties.get(key);
				
				if (value != null) {
					sb.append(key != null ? key.toString() : "null");
					sb.append("=");
					sb.append(value.toString());
					if (it.hasNext()) sb.append(", ");
				}
			}

			return sb.toString();
		} else return "";
	}

	/**
	 * Each serializer applies to its exact class. The object is serialized by its runtime class,
	 * so subclass fields are included.
	 */
	public static <T> String toPrettyJSON(T aType, Map<Class<?>, JsonSerializer<?>> aSerializers) {
		GsonBuilder builder = new GsonBuilder();
		for (Class<?> next : aSerializers.keySet()) {
			builder.registerTypeAdapter(next, aSerializers.get(next));
		}
		return builder.setPrettyPrinting().create().toJson(aType, aType.getClass());
	}
}
