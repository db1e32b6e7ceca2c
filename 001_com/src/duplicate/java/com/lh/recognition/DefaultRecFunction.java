/*
 * Gives recognition functions a shared base that holds a function name and a whitespace-separated
 * parameter list, and moves both to and from XML. Parameters arrive as one string and are split
 * into tokens. getParameters joins them back with single spaces, and toString and getXMLNode both
 * use it. The test itself, getReturnValue, and checkSyntax are left to subclasses.
 */
package com.lh.recognition;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class DefaultRecFunction implements RecFunction {
    /**
     * Used until setFunctionName replaces it; getXMLNode names the written element after this
     * value.
     */
    private String FunctionName="IS";
    private String[] parameters;
    private Node recFunctionXmlNode;
    private int paramcount=0;
    public DefaultRecFunction(){
    }

    public DefaultRecFunction(String Parameters){
        setParameters(Parameters);
    }

    public String getFunctionName(){
        return FunctionName;
    }

    public void setFunctionName(String newFunctionName) {
        FunctionName = newFunctionName;
    }

    public void setParameters(String newParameters){
        // Splits on the default StringTokenizer delimiters (space, tab, newline, carriage return,
        // form feed), so "  a   b " gives ["a","b"], paramcount 2, and getParameters later returns
        // "a b".
        StringTokenizer st = new StringTokenizer(newParameters);
        parameters = new String[st.countTokens()];
        for (int i=0;i<parameters.length;i++)
            parameters[i]=st.nextToken();
        if (parameters==null) {paramcount=0;}else{paramcount=parameters.length;}
    }

    public String getParameters() {
        if (paramcount>0){
            String result=parameters[0];
            for (int i=1;i<paramcount;i++){
                result = result + " " + parameters[i];
            }
            return result;
        }
        return "";
    }

    public void setXMLNode(Node newRecFunctionXmlNode) {
        // Reads only the children named Parameters, and a later one replaces an earlier one. The
        // node's own name is not read, so the function name stays as it was.
        for(Node runNode=newRecFunctionXmlNode.getFirstChild();runNode!=null;runNode=runNode.getNextSibling()){
            if (runNode.getNodeName().equals("Parameters")){
                // A Parameters element with no text child gives no parameters.
                Node valueNode=runNode.getFirstChild();
                setParameters(valueNode==null?"":valueNode.getNodeValue().toString().trim());
            }
        }
    }

    public Node getXMLNode(Document doc) {
        // Writes the element named after FunctionName with one Parameters child holding the joined
        // parameters; setXMLNode reads that child back. No parameters give an empty text node.
        Node recFunctionXmlNode=doc.createElement(FunctionName);
        Node ParameterNode=createNode(doc,"Parameters",getParameters());
        recFunctionXmlNode.appendChild(ParameterNode);
        return recFunctionXmlNode;
    }

    public String toString(){
        return FunctionName+" "+getParameters();
    }

    private Node createNode(Document doc,String Name,String Value){
        Node node=doc.createElement(Name);
        Text ValueNode=doc.createTextNode(Value);
        node.appendChild(ValueNode);
        return node;
    }

}
