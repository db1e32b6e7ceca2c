package com.lh.recognition;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A node of an operation tree that can test an object and write itself as XML.
 */
public interface OperationListElement{
    public boolean getReturnValue(Object testObject);
    public Node getXMLNode(Document doc);
}
