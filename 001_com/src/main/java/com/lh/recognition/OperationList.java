/*
 * Builds a tree of boolean tests. Each list holds RecFunction leaves and nested lists, and one
 * operator (AND, OR, NAND or NOR) combines their results for a test object. getReturnValue walks
 * the elements in order and calls each element's getReturnValue, so nested lists are evaluated
 * recursively. setXMLNode builds the tree from an OperationList element and makes new functions
 * from the class of a matching prototype in the allowed list; getXMLNode writes the same shape
 * back. Operator names sit in one static array that every instance shares, for both the XML text
 * and toString.
 */
package com.lh.recognition;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class OperationList extends Vector implements OperationListElement{
    /**
     * These values index ListOperatorNames and select the branches in getReturnValue.
     */
    public static final int AND=0;
    public static final int OR=1;
    public static final int NAND=2;
    public static final int NOR=3;
    /**
     * Static, so setOperatorNames changes the names for every instance, both when writing Operator
     * text and when matching it in setXMLNode.
     */
    private static String[] ListOperatorNames={"AND","OR","NAND","NOR"};
    private int listOperator=AND;
    /**
     * Starting value of the fold: true for AND and NAND, false for OR and NOR, kept in step by
     * setListOperator.
     */
    private boolean StandardReturn=true;

    public OperationList() {
    }

    public OperationList(Node OperationListNode,Vector allowedFunctions){
        setXMLNode(OperationListNode,allowedFunctions);
    }

    /**
     * Sets the operator through setListOperator, so StandardReturn matches it.
     */
    public OperationList(int listOperator){
        setListOperator(listOperator);
    }

    public static final String getListOperatorName(int ListOperator){
        return ListOperatorNames[ListOperator];
    }

    public int getListOperator(){
        return listOperator;
    }

    public void setListOperator(int newListOperator){
        listOperator=newListOperator;
        if ((AND==listOperator)||(NAND==listOperator)){
            StandardReturn=true;
        }else{
            StandardReturn=false;
        }
    }

    public boolean getReturnValue(Object testObject){
        // An empty list returns StandardReturn without negation, so an empty NAND gives true and
        // an empty NOR gives false.
        if (size()<1){
            return StandardReturn;
        }

        switch (listOperator){
            case AND:
                    // Stops at the first false element; the elements after it are not evaluated.
                    boolean returnValue=StandardReturn;
                    for (int i=0;i<size();i++){
                        OperationListElement element=(OperationListElement)elementAt(i);
                        returnValue=and(returnValue,element,testObject);
                        if (! returnValue){
                            return returnValue;
                        }
                    }
                    return returnValue;

            case NAND:
                    // Evaluates every element, then negates: results true, false fold to false, so
                    // the list returns true.
                    returnValue=StandardReturn;
                    for (int i=0;i<size();i++){
                        OperationListElement OLE=(OperationListElement)elementAt(i);
                        returnValue=and(returnValue,OLE,testObject);
                    }
                    return (! returnValue);

            case OR:
                    // Returns true at the first true element and skips the rest.
                    returnValue=StandardReturn;
                    for (int i=0;i<size();i++){
                        OperationListElement OLE=(OperationListElement)elementAt(i);
                        returnValue=or(returnValue,OLE,testObject);
                        if (returnValue){
                            return returnValue;
                        }
                    }
                    return returnValue;

            case NOR:
                    // The first true element makes the list return false at once; if every element
                    // is false the fold stays false and the list returns true.
                    returnValue=StandardReturn;
                    for (int i=0;i<size();i++){
                        OperationListElement OLE=(OperationListElement)elementAt(i);
                        returnValue=or(returnValue,OLE,testObject);
                        if (returnValue){
                            return ! returnValue;
                        }
                    }
                    return ! returnValue;
        }
        // Reached only when listOperator lies outside 0 to 3.
        return false;
    }

    private boolean and(boolean Value,OperationListElement element,Object testObject){
        // The non-short-circuit & still calls element.getReturnValue when Value is already false,
        // so NAND runs every element.
        return Value & element.getReturnValue(testObject);
    }

    private boolean or(boolean Value,OperationListElement OLE,Object testObject){
        return Value | OLE.getReturnValue(testObject);
    }

    public String toString(){
        return ListOperatorNames[listOperator];
    }

    public void setXMLNode(Node newOperationListNode,Vector allowedFunctions){
        for(Node runNode=newOperationListNode.getFirstChild();runNode!=null;runNode=runNode.getNextSibling()){
            if (runNode.getNodeName().equals("Operator")){
                int newListOperator=AND;
                // The Operator element needs a text child. The trimmed text is matched
                // case-insensitively, so "nor " selects NOR (3); a name that matches nothing
                // leaves AND.
                String ListOperatorName=
                runNode.getFirstChild().getNodeValue().toString().trim();
                for (int i=0;i<ListOperatorNames.length;i++)
                    if (ListOperatorName.equalsIgnoreCase(ListOperatorNames[i])){
                        newListOperator=i;
                        break;
                    }
                setListOperator(newListOperator);
            }
            if (runNode.getNodeName().equals("OperationList")){
                // Nested lists are read recursively with the same allowed functions.
                OperationList OL=new OperationList(runNode,allowedFunctions);
                addElement(OL);
            }
            if ((! runNode.getNodeName().equals("OperationList"))&&
            (! runNode.getNodeName().equals("Operator"))){
                // Any other child, text nodes included, is matched by its name against each
                // prototype's function name. Without a match, or with a null list, nothing is
                // added; every prototype with a matching name adds its own element.
                if (allowedFunctions!=null){
                    for(int i=0;i<allowedFunctions.size();i++){
                        RecFunction iRecFunction=(RecFunction)allowedFunctions.elementAt(i);
                        if (iRecFunction.getFunctionName().trim().equals(runNode.getNodeName().trim())){
                            try {
                                // Needs a no-argument constructor. The new object gets only what
                                // that constructor and setXMLNode set, not other state of the
                                // prototype.
                                RecFunction newRecFunction=(RecFunction)iRecFunction.getClass().newInstance();
                                newRecFunction.setXMLNode(runNode);
                                addElement(newRecFunction);
                            } catch (Exception e) {
                                // A failed creation is printed to standard error and that element
                                // is skipped, while reading goes on.
                                System.err.println("Fehler beim Erstellen der eingelesen Funktion "+runNode.getNodeName());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }


    }

    public Node getXMLNode(Document doc){
        Node operationListNode=doc.createElement("OperationList");
        // The Operator text comes from toString, so it follows the current name array.
        Node OperatorNode=createNode(doc,"Operator",this.toString());
        operationListNode.appendChild(OperatorNode);
        for (int i=0;i<size();i++){
            // Only an element whose class is exactly OperationList is written as a nested list;
            // every other element is cast to RecFunction.
            if (elementAt(i).getClass().getName().equals(getClass().getName())){
                OperationList OL=(OperationList)elementAt(i);
                operationListNode.appendChild(OL.getXMLNode(doc));
            }else{
                RecFunction recFunction=(RecFunction)elementAt(i);
                operationListNode.appendChild(recFunction.getXMLNode(doc));
            }

        }
        return operationListNode;
    }

    private Node createNode(Document doc,String Name,String Value){
        Node node=doc.createElement(Name);
        Text ValueNode=doc.createTextNode(Value);
        node.appendChild(ValueNode);
        return node;
    }

    /**
     * Replaces the shared array for all instances. It must keep the order AND, OR, NAND, NOR with
     * at least four entries, because the constants index it.
     */
    public void setOperatorNames(String[] AND_OR_NAND_NOR){
        ListOperatorNames=AND_OR_NAND_NOR;
    }

    public String[] getOperatorNames(){
        return ListOperatorNames;
    }
}
