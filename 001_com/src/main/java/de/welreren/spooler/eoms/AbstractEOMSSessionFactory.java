/*
 * Builds Spring placeholder configurers for EOMS session factories. Each overload checks its
 * required connection values and puts them into Properties under eoms.invoker keys. It then adds
 * fixed SSL settings and points the configurer at a classpath properties file. Because local
 * override is switched on, these Properties take precedence over the file. The longer overload
 * also supplies the JMS host and port.
 */
package de.welreren.spooler.eoms;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

abstract public class AbstractEOMSSessionFactory implements EOMSSessionFactory {

  /**
   * Writes a log line only when the https.protocols system property is set.
   */
  protected void logSSLProtocols( Logger aLogger ) {
    String httpsProtocols = System.getProperty("https.protocols");
    if ( httpsProtocols != null ) {
      aLogger.info( "SSL protocols[" + httpsProtocols + "]" );
    }
  }
  
  /**
   * Protocol, host, port, JMS host and JMS port are required. User and password are optional: when
   * null their keys are left out, so a value for them can only come from the properties file. For
   * example, with aUser null, eoms.invoker.user resolves from the file if the file defines it.
   */
  protected PropertyPlaceholderConfigurer createPlaceholderConfigurer( 
      String aPropertiesFilePath, 
      String aProtocol, String aHost, String aPort, String aUser, String aPassword,
      String aJMSHost, String aJMSPort ) throws Exception {
    
    if ( aProtocol == null ) throw new IllegalArgumentException( "eoms-protocol can not be NULL" );
    if ( aHost     == null ) throw new IllegalArgumentException( "eoms-host can not be NULL" );
    if ( aPort     == null ) throw new IllegalArgumentException( "eoms-port can not be NULL" );
    if ( aJMSHost  == null ) throw new IllegalArgumentException( "jms-host can not be NULL" );
    if ( aJMSPort  == null ) throw new IllegalArgumentException( "jms-port can not be NULL" );
    
    Properties p = new Properties();
    p.put( "eoms.invoker.protocol",              aProtocol );
    p.put( "eoms.invoker.host",                  aHost );
    p.put( "eoms.invoker.port",                  aPort );
    
    if ( aUser != null ) {
      p.put( "eoms.invoker.user",                aUser );
    }
    if ( aPassword != null ) {
      p.put( "eoms.invoker.password",            aPassword );
    }
    
    p.put( "eoms.invoker.jms.host",              aJMSHost );
    p.put( "eoms.invoker.jms.port",              aJMSPort );
    
    // Fixed SSL values, identical to the other overload; the empty truststore and protocol entries
    // replace anything the file sets for those keys.
    p.put( "eoms.invoker.init-ssl-environment",  "false" );
    p.put( "eoms.invoker.ssl.validation",        "true" );
    p.put( "eoms.invoker.ssl.truststore-file",   "" );
    p.put( "eoms.invoker.ssl.truststore-password",   "" );
    p.put( "eoms.invoker.ssl.ssl-protocols",     "" );
    
    PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
    cfg.setLocation ( new ClassPathResource( aPropertiesFilePath ) );
    // With local override on, a key present both in p and in the file, such as eoms.invoker.host,
    // takes the value from p.
    cfg.setLocalOverride( true );
    cfg.setProperties( p );
    return cfg;
  }

  /**
   * Same as the JMS overload except that no eoms.invoker.jms keys are set, so those must come from
   * the file wherever they are referenced; it also declares no checked exception.
   */
  protected PropertyPlaceholderConfigurer createPlaceholderConfigurer(
      String aPropertiesFilePath,
      String aProtocol, String aHost, String aPort, String aUser, String aPassword ) {

    if ( aProtocol == null ) throw new IllegalArgumentException( "eoms-protocol can not be NULL" );
    if ( aHost     == null ) throw new IllegalArgumentException( "eoms-host can not be NULL" );
    if ( aPort     == null ) throw new IllegalArgumentException( "eoms-port can not be NULL" );

    Properties p = new Properties();
    p.put( "eoms.invoker.protocol",              aProtocol );
    p.put( "eoms.invoker.host",                  aHost );
    p.put( "eoms.invoker.port",                  aPort );
    if ( aUser != null ) {
      p.put( "eoms.invoker.user",                aUser );
    }
    if ( aPassword != null ) {
      p.put( "eoms.invoker.password",            aPassword );
    }

    // Fixed SSL settings; these override values from the properties file
    p.put( "eoms.invoker.init-ssl-environment",  "false" );
    p.put( "eoms.invoker.ssl.validation",        "true" );
    p.put( "eoms.invoker.ssl.truststore-file",   "" );
    p.put( "eoms.invoker.ssl.truststore-password",   "" );
    p.put( "eoms.invoker.ssl.ssl-protocols",     "" );

    PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
    cfg.setLocation ( new ClassPathResource( aPropertiesFilePath ) );
    cfg.setLocalOverride( true );
    cfg.setProperties( p );
    return cfg;
  }
}
