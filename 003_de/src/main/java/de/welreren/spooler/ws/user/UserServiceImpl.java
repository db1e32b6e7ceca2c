/*
 * Answers user queries by fetching the user from the spooler that the injected factory supplies
 * and turning that user's settings into web-service objects. setFactory must run before any query,
 * while start and stop only log. Each query wraps any Throwable, including a missing user or a
 * malformed column entry, into a UserServiceException that keeps only the message text. The file
 * setters and the account-changing methods throw UnsupportedOperationException, which is unchecked
 * and reaches the caller without being wrapped.
 */
package de.welreren.spooler.ws.user;

import com.lh.spooler.User;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class UserServiceImpl implements UserService {

  private static final Logger log = Logger.getLogger("spooler.ws.user-service");

  /**
   * Source of the spooler whose user service every query goes through; it stays null until
   * setFactory is called.
   */
  private SpoolerFactory factory;

  public void start() throws Exception {
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  public void setFactory(SpoolerFactory aFactory) {
    factory = aFactory;
  }

  public void setUsersFile(String aUsersFile) {
    throw new UnsupportedOperationException("unsupported since 3.9.1018+");
  }

  public void setPolicyFile(String aPolicyFile) {
    throw new UnsupportedOperationException("unsupported since 3.9.1018+");
  }

  /**
   * Each column entry is cast to a String array, and its first two elements become one header
   * descriptor, in the user's column order; a shorter array or another element type ends in the
   * wrapped exception.
   */
  public List<TableHeaderDescriptor> getTableHeaderDescriptor(String aUserName) throws UserServiceException {
    try {
      List<TableHeaderDescriptor> result = new ArrayList<>();
      User user = factory.getSpooler().getUserService().getUser(aUserName);
      Vector userColumns = user.getColumns();
      Iterator it = userColumns.iterator();
      while (it.hasNext()) {
        String[] entry = (String[]) it.next();
        result.add(new TableHeaderDescriptor(entry[0], entry[1]));
      }
      return result;
    } catch (Throwable t) {
      throw new UserServiceException(t.getMessage());
    }
  }

  public UserDescriptor getUserDescriptor(String aUserName) throws UserServiceException {
    try {
      return factory.getSpooler().getUserService().findByName(aUserName);
    } catch (Throwable t) {
      throw new UserServiceException(t.getMessage());
    }
  }

  /**
   * True only for a non-null string with at least one non-whitespace character, so "  " counts as
   * empty.
   */
  private boolean isStringNotEmpy(String aString) {
    return ((aString != null) && (aString.trim().length() > 0));
  }

  /**
   * Checks the five viewer settings in the fixed order PCL, PDF, PS, XML, DEFAULT, skipping blank
   * ones and trimming the rest; for example, when only the PDF setting is filled, with " view.sh
   * ", the result is one entry ("PDF", "view.sh").
   */
  public List<DataTypeViewer> getDataTypeViewers(String aUserName) throws UserServiceException {
    try {
      List<DataTypeViewer> result = new ArrayList<>();
      User user = factory.getSpooler().getUserService().getUser(aUserName);
      String value = user.getPCLViewer();
      if (isStringNotEmpy(value)) {
        result.add(new DataTypeViewer("PCL", value.trim()));
      }
      value = user.getPDFViewer();
      if (isStringNotEmpy(value)) {
        result.add(new DataTypeViewer("PDF", value.trim()));
      }
      value = user.getPSViewer();
      if (isStringNotEmpy(value)) {
        result.add(new DataTypeViewer("PS", value.trim()));
      }
      value = user.getXMLViewer();
      if (isStringNotEmpy(value)) {
        result.add(new DataTypeViewer("XML", value.trim()));
      }
      value = user.getStandardViewer();
      if (isStringNotEmpy(value)) {
        result.add(new DataTypeViewer("DEFAULT", value.trim()));
      }
      return result;
    } catch (Throwable t) {
      throw new UserServiceException(t.getMessage());
    }
  }

  public UserDescriptor createUser(String aUserName, String aPassword, Set<String> aGrant, Set<String> aDeny) {
    throw new UnsupportedOperationException();
  }

  public UserDescriptor setPassword(String aUserName, String aPassword, String aNewPassword) {
    throw new UnsupportedOperationException("unsupported since 3.9.1018+");
  }

  public UserDescriptor setPolicy(String aUserName, Set<String> aGrant, Set<String> aDeny) {
    throw new UnsupportedOperationException();
  }

}
