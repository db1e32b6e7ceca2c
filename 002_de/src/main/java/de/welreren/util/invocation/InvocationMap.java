package de.welreren.util.invocation;

import de.welreren.util.HashUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores entries under generated IDs until they are taken. start() must be called before push,
 * take or peek.
 */
public class InvocationMap<T extends InvocationMapItem> {

  private String domain;
  private int cnt;
  private Map<String, InvocationMapEntry<T>> map;

  public InvocationMap () {
    super ();
  }

  /**
   * Initialize map with default-domain
   */
  public void start()
    throws Exception {
    // The domain is set to "default" only when no domain was set before start(). cnt resets, so
    // restarting regenerates the same IDs.
    cnt = 0; domain = (domain==null ? "default":domain);
    map = new HashMap<String, InvocationMapEntry<T>> ();
  }

  /**
   * Clear map, after having stopped the map no further items could get stored
   * no further stored items could get received. Calling stop on a stopped map
   * will have no effect
   */
  public void stop() {
    // After stop(), push, take and peek throw NullPointerException until start() is called again.
    map = null;
  }


  /**
   * @return the next ID
   */
  private String nextID()
    throws Exception {
    // The ID is the MD5 hex of "domain-counter", so it is unique within a domain until cnt wraps
    // around or the map restarts.
    return HashUtil.md5Hex ( domain + "-" + cnt++, null );
  }
  
  /**
   * Pushes aEntry into this map and returns the entry with the corresponding
   * unique ID. ID is set into entry
   * 
   * @param aEntry       entry to be pushed into this map
   * @return             entry with corresponding ID set
   */
  public synchronized InvocationMapEntry<T> push ( final InvocationMapEntry<T> aEntry )
    throws Exception {
    aEntry.setID ( nextID() );

    // On a collision the previous entry is restored and the push fails. The new entry keeps its
    // assigned ID anyway.
    InvocationMapEntry<T> prev = map.put ( aEntry.getID() , aEntry );

    if ( prev == null ) {
      return aEntry;
    } else {
      map.put ( prev.getID() , prev );
      throw new RuntimeException ( "double key: " + aEntry.getID() );
    }
  }

  
  /**
   * Takes the entry corresponding to aKey as long as the entry exists. This
   * call removes the entry from this map if the entry exists. Further calls with
   * the same key will return <code>null</code>
   * 
   * @param aKey         ID
   * @return             current entry corresponding ID aKey, or null if no
   *                     entry was found for aKey
   */
  public synchronized InvocationMapEntry<T> take ( final String aKey )
    throws Exception {
    return map.remove ( aKey );
  }

  
  /**
   * Peeks the entry corresponding to aKey. If the entry exists it will be
   * returned. If no entry was found we return <code>null</code>
   */
  public synchronized InvocationMapEntry<T> peek ( final String aKey )
    throws Exception {
    return map.get ( aKey );
  }

  public void setDomain(String aDomain) {
    domain = aDomain;
  }

}
