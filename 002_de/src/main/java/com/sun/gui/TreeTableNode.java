package com.sun.gui;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeTableNode extends DefaultMutableTreeNode {
    
    /**
     * Holds value of property fields.
     */
    private Object[] fields;
    
    /**
     * Creates a new instance of treeTableNode.
     * @param fields 
     */
    public TreeTableNode(Object[] fields) {
        setFields(fields);
    }
    
    /** The ID of the object behind the node
     * @return the ID
     */    
    public Object getID() {
        // The node itself is its ID, so by default selection is matched by identity; subclasses
        // can return a lasting key.
        return this;
    }
    
    /** The childs of the node
     * @return the childs
     */    
    public Vector getChilds() {
        // Hands out the live child vector, which is null until a child is added; changing it
        // changes the tree.
        return children;
    }
    
    /**
     * @param i 
     * @return the field
     * @throws IndexOutOfBoundsException 
     */
    public Object getField(int i) throws IndexOutOfBoundsException {
        return fields[i];
    }
    
    /**
     * @param fields 
     * @param column 
     * @throws IndexOutOfBoundsException 
     */
    public void setField(Object fields, int column) throws IndexOutOfBoundsException {
        this.fields[column] = fields;
    }
    
    /**
     * Getter for property fields.
     * @return Value of property fields.
     *
     */
    public Object[] getFields() {
        // Returns the stored array itself, so writes to it change the node.
        return this.fields;
    }
    
    /**
     * Setter for property fields.
     * @param fields New value of property fields.
     *
     */
    public void setFields(Object[] fields) {
        this.fields = fields;
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Throws if fields is null, or if the first field is null while the array is not empty.
        return fields.length > 0 ? fields[0].toString() : super.toString();
    }
    
}
