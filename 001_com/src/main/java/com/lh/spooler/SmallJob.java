/*
 * Contract for job rows that rebuild their state from an XML DOM node.
 */
package com.lh.spooler;

import org.w3c.dom.Node;

public interface SmallJob {

    public void parseXmlNode(Node node);
    
}
