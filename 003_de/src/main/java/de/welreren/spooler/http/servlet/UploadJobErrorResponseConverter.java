/*
 * Writes an upload error as two child elements, type and message, for the XStream in
 * UploadJobServlet. canConvert accepts only the exact UploadJobErrorResponse class, not
 * subclasses.
 */
package de.welreren.spooler.http.servlet;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class UploadJobErrorResponseConverter extends AbstractConverter {

  public boolean canConvert(Class aClass) {
    return UploadJobErrorResponse.class.equals(aClass);
  }


  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    UploadJobErrorResponse errorResponse = (UploadJobErrorResponse) aObject;
    addString(aWriter, "type", errorResponse.getType());
    addString(aWriter, "message", errorResponse.getMessage());
  }


  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    // Reading yields null; the shown code only writes this element.
    return null;
  }

}
