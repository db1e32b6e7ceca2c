/*
 * Contract for storing user descriptors keyed by locator, with lookup by locator or by name and
 * listings of all descriptors or locators.
 */
package de.welreren.spooler.dao.user;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.util.Collection;

public interface UserDAOInt {
  public void add(final UserDescriptor aDescriptor) throws Exception;
  
  public void update(final UserDescriptor aDescriptor) throws Exception;
  
  public void delete(final ObjectLocator aLocator) throws Exception;

  public UserDescriptor findByLocator(final ObjectLocator aLocator) throws Exception;
  
  public UserDescriptor findByName(final String aName) throws Exception;
  
  /**
   * Raw collections; RAMUserDAO fills them with descriptors or locators respectively.
   */
  public Collection enumerateDescriptors() throws Exception;

  public Collection enumerateLocators() throws Exception;
}
