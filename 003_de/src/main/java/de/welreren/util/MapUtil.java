/*
 * Keeps a generation counter inside a string-keyed map that rises by one whenever a value is
 * added, changed or removed. It also serializes the map to JSON.
 */
package de.welreren.util;

import com.google.gson.Gson;

import java.util.Map;

public class MapUtil
{
	public static String GENERATION = "generation";
	
	public static Integer VOID_GENERATION = new Integer(-1);
	
	public static Map<String, Object> updateValue(Map<String, Object> aMap, String aKey, Object aValue)
	{
		return updateValue(aMap, aKey, aValue, GENERATION);
	}
	
	/**
	 * Example: on an empty map, putting a=1 gives {a=1, generation=1}. Putting a=1 again changes
	 * nothing. Passing null then removes a and gives generation=2.
	 */
	public static Map<String, Object> updateValue(Map<String, Object> aMap, String aKey, Object aValue,
			String aGenerationKey)
	{
		Object obj = aMap.get(aKey);
		if ( obj != null )
		{
			if ( aValue == null )
				incrementInteger(aMap, aGenerationKey).remove(aKey);
			else if ( !aValue.equals(obj) )
				incrementInteger(aMap, aGenerationKey).put(aKey, aValue);
		}
		else if ( aValue != null )
			incrementInteger(aMap, aGenerationKey).put(aKey, aValue);
			
		return aMap;
	}
	
	/**
	 * A missing key starts at 1. An existing value must be an Integer, or the cast fails.
	 */
	public static Map<String, Object> incrementInteger(Map<String, Object> aMap, String aKey)
	{
		Object obj = aMap.get(aKey);
		if ( obj != null )
			aMap.put(aKey, ((Integer)obj).intValue() + 1);
		else
			aMap.put(aKey, 1);
		
		return aMap;
	}
	
	public static Integer getInteger(Map<String, Object> aMap, String aKey, Integer aDefault)
	{
		Object obj = aMap.get(aKey);
		return obj != null ? (Integer)obj : aDefault; 
	}
	
	/**
	 * Returns -1 for a map that has never been updated.
	 */
	public static Integer getGeneration(Map<String, Object> aMap)
	{
		return getInteger(aMap, GENERATION, VOID_GENERATION);
	}
	
	public static String toString(Map<String, Object> aMap)
	{
		return new Gson().toJson(aMap);
	} 
	
}
