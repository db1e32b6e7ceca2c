/*
 * Keeps user descriptors in a serializable HashMap keyed by each descriptor's locator. add and
 * update both put into that map, so either one inserts or replaces an entry; delete removes by
 * locator and does nothing for an absent key. Lookup by locator reads the map directly, while
 * findByName scans the values. The enumerate methods copy values or keys into a new list and sort
 * it, so callers get a snapshot that later map changes do not alter.
 */
package de.welreren.spooler.dao.user.ram;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.user.UserDAOInt;
import de.welreren.user.UserDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RAMUserDAO implements UserDAOInt, Serializable {

  private static final long serialVersionUID = 0L;
  
  private Map users = new HashMap();
  
  public RAMUserDAO() {
    super();
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#add(de.welreren.user.UserDescriptor)
   */
  public void add(final UserDescriptor aDescriptor) throws Exception {
    this.users.put(aDescriptor.getLocator(), aDescriptor);
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#update(de.welreren.user.UserDescriptor)
   */
  public void update(final UserDescriptor aDescriptor) throws Exception {
    // im RAM nur setzen, das ersetzt aber gegebenenfalls den alten 
    this.users.put(aDescriptor.getLocator(), aDescriptor);
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#delete(de.welreren.spooler.ObjectLocator)
   */
  public void delete(final ObjectLocator aLocator) throws Exception {
    this.users.remove(aLocator);
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#enumerateDescriptors()
   */
  public Collection enumerateDescriptors() throws Exception {
    final List result = new ArrayList(this.users.values());
    // Sorting uses the descriptors' natural ordering, so an element that is not Comparable makes
    // the sort throw.
    Collections.sort(result);
    return result;
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#enumerateLocators()
   */
  public Collection enumerateLocators() throws Exception {
    final List result = new ArrayList(this.users.keySet());
    Collections.sort(result);
    return result;
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#findByLocator(de.welreren.spooler.ObjectLocator)
   */
  public UserDescriptor findByLocator(final ObjectLocator aLocator) throws Exception {
    // Returns null for an unknown locator.
    return (UserDescriptor)this.users.get(aLocator);
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.user.UserDAOInt#findByName(java.lang.String)
   */
  public UserDescriptor findByName(final String aName) throws Exception {
    UserDescriptor result = null;
    Iterator it = this.users.values().iterator();
    // The loop stops at the first match. Map order is unspecified, so with duplicate names any one
    // of them may come back. A null name matches nothing, and a stored descriptor whose name is
    // null throws.
    while (it.hasNext() && result == null) {
      final UserDescriptor descriptor = (UserDescriptor)it.next();
      if (descriptor.getUserName().equals(aName)) 
        result = descriptor;
    }
    return result;
  }

}
