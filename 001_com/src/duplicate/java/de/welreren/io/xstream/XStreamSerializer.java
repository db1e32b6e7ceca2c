package de.welreren.io.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.CGLIBEnhancedConverter;
import com.thoughtworks.xstream.mapper.CGLIBMapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import de.welreren.io.AbstractSerializer;
import de.welreren.io.ResourceRegistry;

public class XStreamSerializer extends AbstractSerializer {

  // private XML marshaller with a mapper able to handle CGLIB-enhanced classes
  private XStream serializer = new XStream() {
    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {
      return new CGLIBMapper(next);  // support CGLIB-enhanced (proxied) classes
    }
  };

  public XStreamSerializer()
  {
    // The converter takes the mapper built by wrapMapper, so proxied instances pass through
    // CGLIBMapper when written and read.
    serializer.registerConverter(new CGLIBEnhancedConverter(serializer.getMapper(), serializer.getReflectionProvider()));
  }

  @Override
  public String toXML(Object aObject)
  {
    return getSerializer().toXML(aObject);
  }

  @Override
  public Object fromXML(String aXML)
  {
    return getSerializer().fromXML(aXML);
  }

  /**
   * updates the XStream serializer with the registry's ClassLoader used for instantiating Resource classes
   */
  @Override
  public synchronized void registryUpdated(ResourceRegistry aRegistry)
  {
    serializer.setClassLoader(aRegistry.getClassLoader());
  }

  /**
   * Synchronized on the same monitor as registryUpdated, so callers see the class loader set by
   * the latest registry update.
   */
  private synchronized XStream getSerializer() {
    return serializer;
  }

}
