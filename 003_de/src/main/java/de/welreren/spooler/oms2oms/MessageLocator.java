/*
 * Wraps a non-null Long as a message identity. Equality, hash code and the text form all come from
 * that one value, so two locators with the same ID are interchangeable as map or set keys.
 */
package de.welreren.spooler.oms2oms;

import java.io.Serializable;

public class MessageLocator implements Serializable {

  private final static long serialVersionUID = 0L;

  public MessageLocator(Long aID) {
    // Rejecting null here lets equals and hashCode call id directly without a null check.
    if (aID == null) {
      throw new IllegalArgumentException("ID can't be NULL");
    }    
    id = aID;
  }

  public Long getID() {
    return id;
  }
  
  public String toString() {
    return "message-locator["+id+"]";
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MessageLocator)) {
      return false;
    }
    MessageLocator messageLocator = (MessageLocator) o;
    if (!id.equals(messageLocator.id)) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    return id.hashCode();
  }
  
  private final Long id;
}
