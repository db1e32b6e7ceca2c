/*
 * Carries what one upload produced: the file part, the form fields and the file that holds the
 * bytes. UploadJobServlet.upload sets all three.
 */
package de.welreren.spooler.http.servlet;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class UploadResult implements Serializable {
  
  private static final long serialVersionUID = 1L;

  private FileItem fileItem;
  private Map<String, String> properties;
  private File targetFile;


  public FileItem getFileItem() {
    return fileItem;
  }


  public void setFileItem(FileItem aFileItem) {
    fileItem = aFileItem;
  }


  public Map<String, String> getProperties() {
    // Stores an empty map on first access, so callers never get null and later puts stay in this
    // result.
    if (properties == null) {
      properties = new HashMap<String, String>();
    }

    return properties;
  }


  public void setProperties(Map<String, String> aProperties) {
    properties = aProperties;
  }


  public void setTargetFile(File aTargetFile) {
    targetFile = aTargetFile;
  }


  public File getTargetFile() {
    return targetFile;
  }

}
