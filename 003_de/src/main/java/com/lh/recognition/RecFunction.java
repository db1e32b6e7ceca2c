package com.lh.recognition;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A recognition function addressed by name, configured with a parameter string and evaluated
 * against an object to a boolean.
 */
public interface RecFunction extends OperationListElement {

    /**
     * @return the runtime name of this function
     */
    @Nonnull
    public String getFunctionName();

    /**
     * @param aParameters set the instance variable parameters
     */
    public void setParameters(@Nonnull String aParameters);

    /**
     * @return get the instance variable parameters
     */
    @Nonnull
    public String getParameters();

    /**
     * Substitutes the parameters to true values and process with the function class.
     * 
     * @param aObject the object whose variables are substituted into the parameters
     * @return a boolean value with your custom function
     */
    @Override
    public boolean getReturnValue(@Nonnull Object aObject);

    /**
     * @param aNewRecFunctionXmlNode the XML Node with the rec function class and its parameters
     */
    public void setXMLNode(@Nonnull Node aNewRecFunctionXmlNode);

    /**
     * @param aDoc the Document
     * @return the XML Node with the rec function class and its parameters
     */
    @Override
    @Nonnull
    public Node getXMLNode(Document aDoc);

    /**
     * Implementations may reject this call instead of returning a result.
     */
    @Nonnull
    public String checkSyntax();

    @Override
    public @Nonnull String toString();
}
