/*
 * Pairs an item with an ID, which InvocationMap.push assigns, and an expiry time that stays
 * Long.MAX_VALUE until setExpires changes it.
 */
package de.welreren.util.invocation;

public class InvocationMapEntry<T extends InvocationMapItem> {
  private String id;
  private long expires;
  private T item;
  
  public InvocationMapEntry () {
    super();
    expires = Long.MAX_VALUE;
  }

  public String getID () {
    return id;
  }
  
  public void setID ( String aId ) {
    id = aId;
  }

  public T getItem () {
    return item;
  }

  public void setItem ( T aItem ) {
    this.item = aItem;
  }

  public long getExpires () {
    return expires;
  }

  public void setExpires ( long aExpires ) {
    expires = aExpires;
  }
}
