/*
 * Carries one serializable payload, identified by a MessageLocator. It also holds optional source
 * and destination descriptors, which stay null until a setter is called. Identity is the locator
 * alone: equals and hashCode ignore the payload and both descriptors, so a message keeps its
 * identity when those change.
 */
package de.welreren.spooler.oms2oms;

import java.io.Serializable;

public class OMS2OMSMessage implements Serializable {

  private final static long serialVersionUID = 0L;

  /**
   * Placed between the locator text and the payload text, so a message with ID 7 and payload "X"
   * prints as "message-locator[7] : X".
   */
  public static String COMMAND_SEPARATOR = " : ";

  public OMS2OMSMessage(MessageLocator aLocator,  Serializable aObject) {
    if (aLocator == null) {
      throw new IllegalArgumentException("message locator can't be NULL");
    }
    if (aObject == null) {
      throw new IllegalArgumentException("message object can't be NULL");
    }
    locator = aLocator;
    object = aObject;
  }

  public void setSourceDescriptor(OMS2OMSReceiverDescriptor aDescriptor) {
    sourceDescriptor = aDescriptor;
  }
  
  public OMS2OMSReceiverDescriptor getSourceDescriptor() {
    return sourceDescriptor;
  }
                      
  public OMS2OMSReceiverDescriptor getDestinationDescriptor() {
    return destinationDescriptor;
  }

  public void setDestinationDescriptor(OMS2OMSReceiverDescriptor aDestinationDescriptor) {
    destinationDescriptor = aDestinationDescriptor;
  }                      
                     
  public Serializable getObject() {
    return object;
  }

  public void setObject(Serializable aObject) {
    object = aObject;
  }

  public Long getMessageID() {
    return locator.getID();
  }

  public MessageLocator getLocator() {
    return locator;
  }
  
  public String toString() {
    // Safe from null only while the payload set in the constructor is kept, because
    // object.toString() is called directly.
    return locator.toString()+COMMAND_SEPARATOR+object.toString();
  }
                      
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OMS2OMSMessage)) {
      return false;
    }
    // Comparing locators means two messages with the same ID are equal even if their payloads
    // differ.
    OMS2OMSMessage oms2OMSMessage = (OMS2OMSMessage) o;
    if (!locator.equals(oms2OMSMessage.locator)) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    return locator.hashCode();
  }
                    
  private MessageLocator locator;
  private OMS2OMSReceiverDescriptor sourceDescriptor;
  private OMS2OMSReceiverDescriptor destinationDescriptor;
  private Serializable object;

}
