/*
 * Serializable base type for the endpoint descriptors that messages carry as source and
 * destination.
 */
package de.welreren.spooler.oms2oms;

import java.io.Serializable;

public abstract class OMS2OMSReceiverDescriptor implements Serializable {

  private final static long serialVersionUID = 0L;

}
