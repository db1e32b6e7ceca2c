/*
 * Declares the contract for a named recognition test that keeps a parameter string, converts
 * itself to and from an XML element, and judges a test object.
 */
package com.lh.recognition;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface RecFunction extends OperationListElement{
    public String getFunctionName();
    public void setFunctionName(String newFunctionName);
    public void setParameters(String newParameters);
    public String getParameters();
    public void setXMLNode(Node newRecFunctionXmlNode);
    public Node getXMLNode(Document doc);
    public boolean getReturnValue(Object testObject);
    public String checkSyntax();
    public String toString();
}
