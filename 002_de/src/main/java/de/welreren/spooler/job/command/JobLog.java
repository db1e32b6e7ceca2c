package de.welreren.spooler.job.command;

import java.io.Serializable;
import java.net.URL;

/**
 * Keeps a job log name for visible logs and its URL
 *
 */
public class JobLog implements Serializable {
  private static final long serialVersionUID = 0L;

  private String name;
  private URL url;

  /**
   * Both the name and the URL are stored unchecked and may be null.
   */
  public JobLog(String aName, URL aUrl) {
    name = aName;
    url = aUrl;
  }

  public String getName() {
    return name;
  }

  public URL getUrl() {
    return url;
  }
}
