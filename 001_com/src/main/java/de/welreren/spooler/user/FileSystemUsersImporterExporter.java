/*
 * Reads and writes users as a Java properties file that maps each user name to its stored
 * password. Export sorts users by name, writes them to a temp file in the same directory, and
 * moves that file over the target atomically. Import parses the file and skips records with an
 * empty name or password. Both methods are synchronized on the instance and create an empty file
 * first if none exists.
 */
package de.welreren.spooler.user;

import com.welreren.oms.util.Streams;

import de.welreren.user.UserDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileSystemUsersImporterExporter implements UsersImporter, UsersExporter {

  public static final Logger log = Logger.getLogger("spooler.fs-users-importer-exporter");

  final File usersFile;

  public FileSystemUsersImporterExporter(File aUsersFile) {
    usersFile = aUsersFile;
  }

  @Override
  public boolean canExportUsers() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void exportUsers(List<UserDescriptor> aUsers) throws Exception {
    ensureFileExists(usersFile);
    // The temp file is created in the target's own directory, so the ATOMIC_MOVE stays within one
    // file system.
    final File usersTmp = File.createTempFile("spooler", ".users", usersFile.getParentFile());
    try {
      // A null list exports an empty file; Collections.sort reorders the caller's own list.
      aUsers = aUsers == null ? new ArrayList<UserDescriptor>() : aUsers;
      Collections.sort(aUsers, new UserDescriptorNameComparator());
      final Properties properties = new Properties();
      for (final UserDescriptor user : aUsers) {
        // A duplicate name keeps the later password; a null name or password makes
        // Properties.setProperty throw before anything is written.
        properties.setProperty(user.getUserName(), user.getPassword());
      }
      FileOutputStream out = null;
      try {
        properties.store(out = new FileOutputStream(usersTmp), null);
      } finally {
        if (out != null) {
          out.close();
        }
      }
      Files.move(usersTmp.toPath(), usersFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // On success the temp path has already been moved away; on failure this removes the leftover
      // file, or schedules its removal at exit.
      if (!usersTmp.delete()) {
        usersTmp.deleteOnExit();
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized List<UserDescriptor> importUsers() throws Exception {
    ensureFileExists(usersFile);
    final InputStream in = new FileInputStream(usersFile);
    try {
      final Map<String, UserDescriptor> descriptors = new HashMap();
      final Properties properties = new Properties();
      properties.load(in);
      for (final Iterator it = properties.keySet().iterator(); it.hasNext();) {
    	final String name = (String) it.next();
    	final String pswd = properties.getProperty(name);
        if (name == null || name.length() < 1 || pswd == null || pswd.length() < 1) {
          log.warn("invalid user-name:password record " + name + ":" + pswd);
          continue;
        }
        final UserDescriptor descriptor = new UserDescriptor();
        descriptor.setUserName(name);
        descriptor.setUserPassword(pswd);
        descriptors.put(name, descriptor);
      }
      // The list follows HashMap iteration order, not the order in the file.
      return new ArrayList(descriptors.values());
    } finally {
      Streams.closeSilently(in);
    }
  }

  private void ensureFileExists(File aFile) throws Exception {
    if (!aFile.exists()) {
      aFile.getParentFile().mkdirs();
      aFile.createNewFile();
    }
  }

}
