/*
 * Declares user lookups, per-user table headers and viewer lists, and account changes; each method
 * reports failure as a UserServiceException.
 */
package de.welreren.spooler.ws.user;

import de.welreren.user.UserDescriptor;

import java.util.List;
import java.util.Set;

public interface UserService {

  public UserDescriptor getUserDescriptor(String anUserName) throws UserServiceException;

  /**
   * Returns the column headers configured for the named user, one descriptor per column.
   */
  public List<TableHeaderDescriptor> getTableHeaderDescriptor(String anUserName) throws UserServiceException;

  /**
   * Returns the viewer programs configured per data type for the named user.
   */
  public List<DataTypeViewer> getDataTypeViewers(String anUserName) throws UserServiceException;

  public UserDescriptor createUser(String anUserName, String aPassword, Set<String> aGrant, Set<String> aDeny) throws UserServiceException;

  public UserDescriptor setPassword(String anUserName, String anOldPassword, String aNewPassword) throws UserServiceException;

  public UserDescriptor setPolicy(String anUserName, Set<String> aGrant, Set<String> aDeny) throws UserServiceException;
}
