/*
 * Builds a sorted snapshot of runtime facts: chosen Java system properties, processor-related
 * environment variables, JVM memory figures, the processor count and, when the vendor bean can be
 * loaded, physical memory. These are merged over stored extra properties. The extras come from the
 * constructor or from a PropertiesProvider through withExtraProperties, which returns a new query.
 * The logging overloads call query() and write each entry as "key: value".
 */
package de.welreren.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;

public class RuntimeInfoQuery {
	
	public static interface PropertiesProvider {
	   
	   public Map<String, String> getProperties();
	   
	}
	
	/**
	 * Reports one entry under the given name. Its value joins release.name and build.number from a
	 * class-path properties file with a dot, so "r" and "7" give "r.7", and a missing key becomes
	 * "unknown".
	 */
	public static class VersionPropertiesLoader implements PropertiesProvider {

	   private String versionPropertyName;
	   
	   private String pathToBuildProperties;

	   public VersionPropertiesLoader(String aVersionPropertyName, String aPathToBuildProperties) {
         versionPropertyName = aVersionPropertyName;
         pathToBuildProperties = aPathToBuildProperties;
      }

      @Override
      public Map<String, String> getProperties() {

         Properties p = new Properties();
         Map<String, String> result = new TreeMap<String, String>();
         // Any failure, including a resource that can't be found, is swallowed and leaves the map
         // empty.
         try
         {
            p.load(getClass().getClassLoader().getResourceAsStream ( pathToBuildProperties ));
            result.put(versionPropertyName, p.getProperty("release.name", "unknown") + "." + p.getProperty("build.number", "unknown"));
         } catch (Exception aE) {
         }
         
         return result;
      }
	   
	}

   private static final List<String> PROPERTIES_TO_REPORT = Arrays.asList(
         "java.version", "java.vendor", "java.vm.name", "os.name", "os.arch", "os.version" );
   
      /**
       * Each variable is reported only when set.
       */
      private static final List<String> ENV_VARS_TO_REPORT = Arrays.asList ( new String[] { "PROCESSOR_IDENTIFIER" , "PROCESSOR_ARCHITECTURE" ,
            "PROCESSOR_ARCHITEW6432" , "NUMBER_OF_PROCESSORS"});
      
      private Map<String, String> properties = new TreeMap<String, String>();
      
      public RuntimeInfoQuery() {
         super();
      }

      public RuntimeInfoQuery(Map<String, String> aProperties) {
         this();
         properties.putAll(aProperties);
      }
      
      
      /**
       * Provider entries replace existing ones with the same key; this instance keeps its own map.
       */
      public RuntimeInfoQuery withExtraProperties(PropertiesProvider aProvider) {
         Map<String, String> props = new TreeMap<String, String>();
         props.putAll(properties);
         props.putAll(aProvider.getProperties());
         return new RuntimeInfoQuery(props);
      }

      public void query(Log aLog) {
         Map<String, String> props = query();
         for (Map.Entry<String, String> e : props.entrySet()) {
            aLog.info(e.getKey() + ": " + e.getValue());
         }
      }
      
      public void query(Logger aLog) {
         Map<String, String> props = query();
         for (Map.Entry<String, String> e : props.entrySet()) {
            aLog.info(e.getKey() + ": " + e.getValue());
         }
      }
      
      /**
       * Sources are applied in order: stored extras, system properties, environment, runtime
       * figures, then physical memory, so a later source overwrites a shared key. The TreeMap
       * keeps keys sorted, which fixes the logging order.
       */
      public Map<String, String> query() {
         Map<String, String> result = new TreeMap<String, String>();
         result.putAll(properties);
         
         Properties p = System.getProperties ();
         for ( Object key : p.keySet () ) {
            String k = key.toString ();
            if ( PROPERTIES_TO_REPORT.contains ( k ))
               result.put(k, p.get(key).toString ());
         }
   
         for ( String key : ENV_VARS_TO_REPORT ) {
            String value = System.getenv ( key );
            if ( value != null )
               result.put ( key , value );
         }
   
         Runtime runtime = Runtime.getRuntime ();
   
         result.put(  "runtime.memory.free" ,   formatMemory(runtime.freeMemory ()) ); 
         result.put(  "runtime.memory.total" ,  formatMemory((runtime.totalMemory ()) ));
         result.put(  "runtime.memory.max" ,    formatMemory(runtime.maxMemory ())); 
         result.put(  "processors.count" ,      String.valueOf(runtime.availableProcessors ()));
   
         OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean ();
         // A failure to load the bean class or to invoke a getter is swallowed, and the
         // physical-memory entries are left out.
         try {
            // vendor specific bean, accessed via reflection as it may be missing
            Class<?> beanClass = Thread.currentThread ().getContextClassLoader ().loadClass ( "com.sun.management.OperatingSystemMXBean" );
            
            Method method = getMethodWithName(beanClass, "getTotalPhysicalMemorySize" );
            if (method != null) {
               result.put(  "physical.memory.total" ,  formatMemory((Long) method.invoke ( osBean )));
               
            }
            
            method = getMethodWithName(beanClass, "getFreePhysicalMemorySize" );
            if (method != null) {
            
               result.put(  "physical.memory.free" ,   formatMemory((Long) method.invoke ( osBean )));
            }

         } catch ( Exception e ) {
         }
      
         return result;
      }
      
      /**
       * Returns null instead of throwing when the method is missing or can't be reached.
       */
      private Method getMethodWithName(Class<?> beanClass, String aMethodName) {
         try {
            return beanClass.getMethod ( aMethodName );
         } catch (Throwable t) {
            return null;
         }
         
      }

      /**
       * Shows a byte count in its largest 1024-based unit with at most one decimal, then the raw
       * count. digitGroups is the floor of the base-1024 logarithm: 1536 gives about 1.06, so 1,
       * and the text is "1.5 kB (1536)". Zero or negative sizes give "0".
       */
      private static String formatMemory ( long aSize ) {
       if ( aSize <= 0 ) return "0";
       final String[] units = new String[] { "B" , "kB" , "MB" , "GB" , "TB" };
       int digitGroups = (int) (Math.log10 ( aSize ) / Math.log10 ( 1024 ));
       
       StringBuilder sb = new StringBuilder(new DecimalFormat ( "#,##0.#" ).format ( aSize / Math.pow ( 1024 , digitGroups )));
       sb.append(" ").append( units[digitGroups] ).append(" (").append( String.valueOf(aSize) ).append( ")" );
       return sb.toString();
     }
}
