/*
 * Writes an upload response as one job-locator child element. canConvert accepts only the exact
 * UploadJobResponse class.
 */
package de.welreren.spooler.http.servlet;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class UploadJobResponseConverter extends AbstractConverter {

  public boolean canConvert(Class aClass) {
    return UploadJobResponse.class.equals(aClass);
  }


  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    UploadJobResponse response = (UploadJobResponse) aObject;
    addString(aWriter, "job-locator", response.getJobLocator());
  }


  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    // Unmarshalling returns null; the shown code only writes responses and never reads them.
    return null;
  }

}
