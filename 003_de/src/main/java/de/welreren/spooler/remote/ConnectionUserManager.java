/*
 * Serves one connection's per-user settings (filters, window title, color accent, printer and job
 * filters, table columns) from a cached spooler User looked up by user name. Reads go through
 * getUser, which reuses the cached User for up to 15 seconds. Writes always reload the User,
 * change it and save it. The constructor registers the instance as a user-service listener, so
 * destroy must be called to unregister it. Update and delete events for the same locator are
 * passed to the Callback.
 */
package de.welreren.spooler.remote;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.User;

import de.welreren.spooler.user.UserServiceListenerInt;
import de.welreren.user.UserDescriptor;
import de.welreren.util.HashUtil;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class ConnectionUserManager implements UserDataProvider, UserServiceListenerInt {
  private static final long MS_TO_NANOS = 1_000_000; 
  /**
   * 15,000 ms times 1,000,000 gives 15,000,000,000 ns, compared against System.nanoTime
   * differences.
   */
  private static final long MIN_PERIODIC_UPDATE_INTERVAL = 15_000*MS_TO_NANOS;
  private static final Logger log = Logger.getLogger("spooler.remote.connection-user-manager");
  
  /**
   * Starts at -1, but the first load is forced by legacyUser being null, not by this value.
   */
  private long lastUpdateTimestamp = -1;
  private User legacyUser;
  private UserDescriptor userDescriptor;
  private final Callback callback;
  private boolean isClientSettingsUnlocked;
  
  public ConnectionUserManager(final UserDescriptor aUserDescriptor, final Callback aCallback) {
    userDescriptor = aUserDescriptor;
    // Evaluated once here; later descriptor updates do not change it, and only
    // unlockUserClientSettings can set it afterwards.
    isClientSettingsUnlocked = userDescriptor.isGranted("unlock-client-settings");
    callback = aCallback;
    
    getSpooler().getUserService().addListener(this);
  }

  /** 
   * optional user update
   * runs no update if the last update is not older than {@link #MIN_PERIODIC_UPDATE_INTERVAL} 
   */  
  private synchronized User getUser() {
    final long nowNano = System.nanoTime();
    // Example: a User loaded at t is returned as-is at t+10 s and reloaded at t+20 s. If the
    // service returned null, the User is reloaded on every call.
    if (legacyUser != null && nowNano - lastUpdateTimestamp < MIN_PERIODIC_UPDATE_INTERVAL) {
      return legacyUser;
    }
    return loadUser(nowNano);
  }
  
  
  private synchronized User loadUser(final long aNowNano) {
    // Replaces the cache and resets the timer, so write methods also refresh the copy that later
    // reads see.
    legacyUser = getSpooler().getUserService().getUser(userDescriptor.getUserName());
    lastUpdateTimestamp = aNowNano;
    return legacyUser;
  }

  @Override
  public boolean hasUnlockedClientSettings() {
    return isClientSettingsUnlocked;
  }

  @Override
  public boolean unlockUserClientSettings(final String aUnlockPassword) {
    // Once true, the flag stays true for the lifetime of this instance; a wrong password leaves it
    // false.
    if (!isClientSettingsUnlocked) {
      try {
        // compare the unlock password with the configured password hash
        isClientSettingsUnlocked = 
          (getSpooler().getConfig().getPasswordHash()).equals(HashUtil.sha256Hex(aUnlockPassword.trim()));
      } catch (Throwable t) {
        // Any failure is wrapped, including a null password failing in trim.
        throw new IllegalStateException("can't compare password hashes", t);
      }
    }
    
    return isClientSettingsUnlocked;
  }

  @Override
  public synchronized long getMaxViewDataSize() {
    return getUser().getMaxViewSize();
  }

  @Override
  public UserDescriptor getUserDescriptor() {
    return userDescriptor;
  }

  @Override
  public synchronized ClientFilter getFilterByID(final String aFilterID) {
    return getUser().getFilterByID(aFilterID);
  }
  
  @Override
  public synchronized void setActiveFilterID(final Object aFilterID) {
    // Each write reloads first, so it changes the newest stored User rather than a cached copy up
    // to 15 seconds old.
    User user = loadUser(System.nanoTime());
    user.setSelectedFilterID(aFilterID);
    user.save();
  }

  @Override
  public synchronized Object getActiveFilterID() {
    return getUser().getSelectedFilterID();
  }

  @Override
  public synchronized List<ClientFilter> getFilters() {
    return getUser().getFilters();
  }

  @Override
  public synchronized ClientFilter addFilter(final ClientFilter aFilter) {
    User user = loadUser(System.nanoTime());
    user.addClientFilter(aFilter);
    user.save();
    // Returns the filter as looked up from the User after saving, which need not be the object
    // passed in.
    return user.getFilterByID(aFilter.getID());
  }

  @Override
  public synchronized ClientFilter updateFilter(final ClientFilter aFilter) {
    User user = loadUser(System.nanoTime());
    final Object filterId = aFilter.getID();
    ClientFilter filter = user.getFilterByID(filterId);
    // Only existing IDs can be updated; an unknown ID throws instead of adding a new filter.
    if (filter == null) {
      throw new IllegalArgumentException("no filter with id [" + filterId.toString() + "] found");
    }
    
    // Replacement is done as remove then add of the new object under the same ID.
    user.removeClientFilter(filter);
    user.addClientFilter(aFilter);
    user.save();
    return user.getFilterByID(filterId);
  }

  @Override
  public synchronized ClientFilter deleteFilter(final String aFilterID) {
    User user = loadUser(System.nanoTime());
    ClientFilter filter = user.getFilterByID(aFilterID);
    if (filter == null) {
      throw new IllegalArgumentException("no filter with id [" + aFilterID + "] found");
    }

    // activate empty filter if the selected filter has been deleted
    if (aFilterID.equals(user.getSelectedFilterID())) {
      user.setSelectedFilterID(null);
    }
 
    user.removeClientFilter(filter);
    user.save();
    
    return filter;
  }

  @Override
  public synchronized String getCustomWindowTitle() {
    return getCustomWindowTitle(false);
  }

  @Override
  public synchronized String getCustomWindowTitle(final boolean aIgnoreEnabledFlag) {
    // Returns null when the title is disabled, unless the caller passes true to read the stored
    // title anyway.
    return aIgnoreEnabledFlag || getIsCustomWindowTitleEnabled() ? getUser().getCustomWindowTitle() : null;
  }
  
  @Override
  public synchronized boolean getIsCustomWindowTitleEnabled() {
    return getUser().isShowCustomWindowTitle();
  }

  @Override
  public synchronized void setCustomWindowTitleParams(final boolean aEnabled, @Nullable final String aTitle) {
    final User user = loadUser(System.nanoTime());
    user.setShowCustomWindowTitle(aEnabled);
    user.setCustomWindowTitle(aTitle);
    user.save();
  }
  
  @Override
  public Integer getCustomColorAccent() {
    // This getter and getUserCustomColorAccent differ only in the flag passed to the User.
    return getUser().getCustomColorAccent(false);
  }
  
  @Override
  public Integer getUserCustomColorAccent() {
    return getUser().getCustomColorAccent(true);
  }

  @Override
  public Integer getServerCustomColorAccent() {
    return getUser().getServerCustomColorAccent();
  }

  @Override
  public boolean getIsCustomColorAccentEnabled() {
    return getUser().isCustomColorAccentEnabled();
  }
  
  @Override
  public synchronized void setCustomColorAccentParams(final boolean aEnabled, @Nullable final Integer aColor) {
    final User user = loadUser(System.nanoTime());
    user.setCustomColorAccent(aColor);
    user.setIsCustomColorAccentEnabled(aEnabled);
    user.save();
  }

  @Nullable
  @Override
  public String getCustomPrinterFilter() {
    return getUser().getCustomPrinterFilter();
  }  

  @Override
  public synchronized void setCustomPrinterFilter(final String aFilter) {
    final User user = loadUser(System.nanoTime());
    user.setCustomPrinterFilter(aFilter);
    user.save();
  }

  @Nullable
  @Override
  public String getCustomJobFilterID() {
    return getUser().getCustomJobFilterID();
  }  

  @Override
  public synchronized void setCustomJobFilterID(@Nullable final String aFilterID) {
    final User user = loadUser(System.nanoTime());
    user.setCustomJobFilterID(aFilterID);
    user.save();
  }

  @Override
  public synchronized void setTableDescriptorColumns(final Vector<String[]> aColumns) {
    final User user = loadUser(System.nanoTime());
    user.setColumns(aColumns);
    user.save();
  }

  @Override
  public synchronized Vector<String[]> getTableDescriptorColumns() {
    return getUser().getColumns();
  }
  

  public void destroy() {
    // Must be called when the connection ends; otherwise the user service keeps a reference to
    // this instance and keeps delivering events to it.
    getSpooler().getUserService().removeListner(this);
  }
  
  @Override
  public void userUpdated(UserDescriptor aDescriptor) {
    try {
      final UserDescriptor d = getUserDescriptor();
      // Events for other users are ignored by comparing locators.
      if (d != null && d.getLocator().equals(aDescriptor.getLocator())) {
        // The descriptor is replaced before the callback runs, so the callback sees the new one
        // through getUserDescriptor.
        userDescriptor = aDescriptor;
        callback.onUserUpdated(aDescriptor);
      }
    } catch (Exception e) {
      // Errors are logged and not rethrown, so a failing callback does not propagate into the user
      // service.
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public void userDeleted(UserDescriptor aDescriptor) {
    try {
      final UserDescriptor d = getUserDescriptor();
      if (d != null && d.getLocator().equals(aDescriptor.getLocator())) {
        callback.onUserDeleted(aDescriptor);
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public void userAdded(UserDescriptor aDescriptor) { /* do nothing */ }
  
  @Override
  public void userPasswordUpdated(UserDescriptor aDescriptor) { /* do nothing */ }

  @Override
  public void userXMLUpdated(String aName) { /* do nothing */ }

  private static SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  /**
   * Receives events for the connection's own user only, on the thread that delivers the
   * user-service event.
   */
  public interface Callback {
    void onUserDeleted(final UserDescriptor aDescriptor);

    void onUserUpdated(final UserDescriptor aDescriptor);
  }
}
