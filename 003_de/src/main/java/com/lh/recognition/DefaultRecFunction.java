package com.lh.recognition;

import com.lh.spooler.FilterableInt;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base for recognition functions: parameters are space-separated tokens, each resolved against the
 * job before process() sees them.
 */
public abstract class DefaultRecFunction implements RecFunction {

    private static final Logger log = Logger.getLogger("spooler.recognition.function");

    private final String name;

    private String parameters;

    /**
     * set to true if there is an error on initialization(parameters or xmlNode)
     */
    private boolean isDisabled;

    public DefaultRecFunction(@Nonnull String aName) {
        this.name = aName;
        // A function without parameters always evaluates to false instead of failing on null
        // parameters.
        this.isDisabled = true; // disabled until parameters are set
    }

    @Override
	@Nonnull
    public String getFunctionName() {
        return name;
    }

    @Override
    public void setParameters(@Nonnull String aParameters) {
        this.parameters = aParameters;
        // enabled because parameters are set
        this.isDisabled = false;
    }

    @Override
	@Nonnull
    public String getParameters() {
        return parameters;
    }

    @Override
	public final boolean getReturnValue(@Nonnull Object aObject) {
        // Disabled functions (no parameters yet, or bad parameters reported) report false without
        // calling process().
        if (isDisabled) {
            return false;
        }
        // The argument must be a FilterableInt; any other type throws ClassCastException.
        FilterableInt job = (FilterableInt) aObject;
        List<String> values = new ArrayList<String>();
        // Tokens are split on single spaces only, so "a  b" yields two values and an empty
        // parameter string yields an empty list.
        StringTokenizer tokenizer = new StringTokenizer(parameters, " ");
        while (tokenizer.hasMoreTokens()) {
            values.add(job.getNoVariableString(tokenizer.nextToken()));
        }
        return process(values);
    }

    /**
     * Do your function work here. Return value will be returned by caller.
     * 
     * @param aValues the parameters with their variables substituted
     * @return a value with you custom function
     */
    protected abstract boolean process(@Nonnull List<String> aValues);

    /**
     * Logs the reason and disables this function.
     * 
     * @param aReason the reason why the parameters are incorrect
     */
    protected final void notifyOfIncorrectParameters(@Nonnull String aReason) {

        // Subclasses call this from parameter validation. Disabling is undone only by a later
        // setParameters call.
        log.error("[" + toString() + "] is disabled because of error: " + aReason);
        this.isDisabled = true;
    }

    @Override
    public void setXMLNode(@Nonnull Node aNewRecFunctionXmlNode) {
        Node nodeIter = aNewRecFunctionXmlNode.getFirstChild();
        while (nodeIter != null) {
            // If several Parameters children exist, the last one wins. An empty Parameters element
            // yields an empty parameter string.
            if (nodeIter.getNodeName().equals("Parameters")) {
                setParameters(nodeIter.getTextContent().trim());
            }
            nodeIter = nodeIter.getNextSibling();
        }
    }

    @Override
	@Nonnull
    public Node getXMLNode(@Nonnull Document aDoc) {
        Node node = aDoc.createElement(name);
        Node parametersNode = aDoc.createElement("Parameters");
        parametersNode.appendChild(aDoc.createTextNode(parameters));
        node.appendChild(parametersNode);
        return node;
    }

    @Override
    public @Nonnull String toString() {
        return name + " " + parameters;
    }
    
    @Override
	@Nonnull
    public final String checkSyntax() {
       // Always throws, regardless of the subclass.
       throw new UnsupportedOperationException("this legacy operation is not supported");
    }
}
