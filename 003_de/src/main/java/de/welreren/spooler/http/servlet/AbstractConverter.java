/*
 * Base for XStream converters that write domain objects as nested XML nodes. The add helpers each
 * write one child element or attribute and skip null values, so absent data leaves no empty tag;
 * addBoolean is the exception and always writes. Nested objects and collections go back through
 * the MarshallingContext, so the registered converters for those types write their content inside
 * the tag.
 */
package de.welreren.spooler.http.servlet;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractConverter implements Converter {

  protected SimpleDateFormat getSimpleDateFormat() {
    // A new formatter per call, since SimpleDateFormat keeps mutable state; dates come out as, for
    // example, 05.03.2021 14:07:09.
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  }

  protected void addDate(HierarchicalStreamWriter writer, String tagName, SimpleDateFormat sdf, Date date) {
    if (date != null) {
      writer.startNode(tagName);
      writer.setValue(sdf.format(date));
      writer.endNode();
    }
  }

  protected void addString(HierarchicalStreamWriter writer, String tagName, String value) {
    if (value != null) {
      writer.startNode(tagName);
      writer.setValue(value);
      writer.endNode();
    }
  }

  protected void addAttribute(HierarchicalStreamWriter writer, String attributeName, String value) {
    if (value != null) {
      writer.addAttribute(attributeName, value);
    }
  }

  protected void addNumber(HierarchicalStreamWriter writer, String tagName, Number number) {
    if (number != null) {
      writer.startNode(tagName);
      writer.setValue(String.valueOf(number));
      writer.endNode();
    }
  }

  protected void addBoolean(HierarchicalStreamWriter writer, String tagName, boolean value) {
    writer.startNode(tagName);
    writer.setValue(String.valueOf(value));
    writer.endNode();
  }

  protected void addEnum(HierarchicalStreamWriter writer, String tagName, Enum<?> value) {
    if (value != null) {
      writer.startNode(tagName);
      writer.setValue(value.toString());
      writer.endNode();
    }
  }

  protected void addProperties(HierarchicalStreamWriter writer, Map<String, String> map) {
    if (map != null) {
      writer.startNode("properties");
      // Keys are sorted so the properties appear in a stable alphabetical order regardless of the
      // map's own iteration order.
      List<String> list = new ArrayList<String>(map.keySet());
      Collections.sort(list);
      for (String key : list) {
        if (key != null) {
          String value = map.get(key);
          writer.startNode("property");
          writer.startNode("key");
          writer.setValue(key);
          writer.endNode();
          // A null value still writes the property with its key, only leaving out the value node.
          if (value != null) {
            writer.startNode("value");
            writer.setValue(value);
            writer.endNode();
          }
          writer.endNode(); // /property
        }
      }
      writer.endNode(); // /properties
    }
  }

  /**
   * A new instance per call, since DecimalFormat is not thread-safe and converters may run
   * concurrently. "#.####"
   * keeps at most four fraction digits and drops trailing zeros, e.g. 2.5 -> "2.5", 1.234567 ->
   * "1.2346".
   */
  protected DecimalFormat getAverageDecimalFormat() {
    // Locale.US fixes the decimal separator to a point whatever the default locale is.
    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    df.applyPattern("#.####");
    return df;
  }

  protected String formatAverage(double avg) {
    return getAverageDecimalFormat().format(avg);
  }

  protected void addDefault(HierarchicalStreamWriter writer, MarshallingContext context, String tagName, Object value) {
    if (value != null) {
      writer.startNode(tagName);
      // The registered converter for the value's type writes its content inside this tag.
      context.convertAnother(value);
      writer.endNode();
    }
  }

  /**
   * A null collection writes nothing, an empty one writes an empty list tag, and null elements are
   * skipped, so the list can hold fewer items than the collection.
   */
  protected void addDefaultCollection(HierarchicalStreamWriter writer, MarshallingContext context, String listTag, String elementTag, Collection<?> value) {
    if (value != null) {
      writer.startNode(listTag);
      for (Object next : value) {
        addDefault(writer, context, elementTag, next);
      }
      writer.endNode();
    }
  }

  protected void addStrings(HierarchicalStreamWriter writer, String listTag, String itemTag, Collection<String> value) {
    if (value != null) {
      writer.startNode(listTag);
      for (String next : value) {
        addString(writer, itemTag, next);
      }
      writer.endNode();
    }
  }
}
