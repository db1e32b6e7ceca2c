package de.welreren.spooler.datatype;

import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.DataTypeParserForSpoolerServiceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates and manages DataTypeParsers for Spooler services.
 * Caution: Spooler services who use the same configuration will use the same
 * DataTypeParser!
 */
public class DataTypeParserFactory {

  private static Map<Integer,DataTypeParserForSpoolerServiceFactory> FACTORIES = 
      new HashMap<Integer, DataTypeParserForSpoolerServiceFactory>();
  
  public static synchronized void start() throws Exception {
  }
  
  /**
   * Stops every cached factory and empties the cache; the next getParser call creates and starts
   * new ones.
   */
  public static synchronized void stop() {
    if ( FACTORIES != null ) {
      DataTypeParserForSpoolerServiceFactory factory;
      for ( Iterator<DataTypeParserForSpoolerServiceFactory> itFactories = FACTORIES.values().iterator(); itFactories.hasNext(); ) {
        factory = itFactories.next();
        if ( factory != null ) {
          factory.stop();
          factory = null;
        }
      }
    }
    FACTORIES.clear();
  }
  
  /**
   * Returns a DataTypeParser for a spooler services with an empty default config.
   */
  public static DataTypeParser getParser() throws Exception {
    return DataTypeParserFactory.getParser( new HashMap<String,String>() );
  }

  /**
   * Returns a DataTypeParser for a spooler services with a given config
   */
  public static synchronized DataTypeParser getParser( Map<String,String> aConfig ) throws Exception {
    if ( aConfig == null ) throw new IllegalArgumentException( "config can't be null" );
    // Configs with equal content share a key, and so share a parser, as the class comment warns.
    // Unequal configs whose hashes collide share one as well.
    int key = aConfig.hashCode();
    
    DataTypeParserForSpoolerServiceFactory factory = FACTORIES.get( key );
    
    if ( factory == null ) {
      // Created and started while the class lock is held, so each key starts at most one factory.
      factory = new DataTypeParserForSpoolerServiceFactory( aConfig );
      factory.start();
      FACTORIES.put( key, factory );
    }
    
    return factory.getDataTypeParser();
  }

}
