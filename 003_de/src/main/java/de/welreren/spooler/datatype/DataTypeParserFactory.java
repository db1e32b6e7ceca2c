package de.welreren.spooler.datatype;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeParser;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DataTypeParserFactory {

  private static final Map<Integer, Configurator> CONFIGURATORS = new HashMap<Integer, Configurator>();

  /**
   * Synchronized because the static HashMap is not thread-safe. A null encoding fails at hashCode.
   */
  public static synchronized DataTypeParser getParser(@NotNull final String aEncoding) throws Exception {
    // Configurators are keyed by the encoding's hashCode, not the string, so two encodings with
    // equal hash codes share the first one cached.
    final int key = aEncoding.hashCode();
    Configurator configurator = CONFIGURATORS.get(key);
    if (configurator == null) {
      // muss mit dem Encoding geparst werden
      configurator = Configurator.getDefaultWithEncoding(aEncoding);
      CONFIGURATORS.put(key, configurator);
    }
    return configurator.getParserForSpooler();
  }
  
  /**
   * Nothing to prepare: configurators are created on first use by getParser.
   */
  public static synchronized void start() throws Exception {
  }

  /**
   * Drops the cached configurators; the next getParser call creates new ones.
   */
  public static synchronized void stop() {
    CONFIGURATORS.clear();
  }

}
