package com.lh.gui.component.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Key adapter, using key actions and input maps of a component.
 */
public abstract class TableKeyAdapter
{
    /**
     * By default the keys are handled only while the component itself has focus.
     */
    private static final int DEFAULT_CONDITION              = JComponent.WHEN_FOCUSED;

    /**
     * Each constant is used both as KeyStroke text and as the key in the input and action maps, so
     * it must stay valid KeyStroke syntax.
     */
    public static final String INSERT                       = "INSERT";             //$NON-NLS-1$
    public static final String INSERT_RELEASED              = "released INSERT";    //$NON-NLS-1$
    public static final String SHIFT_INSERT                 = "shift INSERT";       //$NON-NLS-1$
    public static final String SHIFT_INSERT_RELEASED        = "shift released INSERT";      //$NON-NLS-1$

    public static final String F5                           = "F5";               //$NON-NLS-1$
    public static final String F5_RELEASED                  = "released F5";            //$NON-NLS-1$

    public static final String DELETE                       = "DELETE";              //$NON-NLS-1$
    public static final String DELETE_RELEASED              = "released DELETE";     //$NON-NLS-1$
    public static final String SHIFT_DELETE                 = "shift DELETE";   //$NON-NLS-1$
    public static final String SHIFT_DELETE_RELEASED        = "shift released DELETE"; //$NON-NLS-1$
    
    /**
     * Attaches this key adapter to a component. Calls onInsertPressed(),onInsertReleased(),....<br>
     * @param c component to attach to.
     */
    public void attach(JComponent c)
    {
        attach(c,DEFAULT_CONDITION);
    }
    
    /**
     * Attaches this key adapter to a component. Calls onInsertPressed(),onInsertReleased(),....<br>
     * @param c component to attach to.
     * @param condition condition to fire events.
     * @see JComponent#WHEN_FOCUSED
     * @see JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
     * @see JComponent#WHEN_IN_FOCUSED_WINDOW
     */
    public void attach(JComponent c,int condition)
    {
        // Entries are added to the component's existing maps. Existing bindings for these keys,
        // such as the table's own Delete handling, are replaced in the chosen input map.
        InputMap inputMap = c.getInputMap(condition);
        ActionMap actionMap = c.getActionMap();
        
        // INSERT
        inputMap.put(KeyStroke.getKeyStroke(INSERT), INSERT);
        actionMap.put(INSERT, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onInsertPressed();
            }});
        // Release events need a separate "released" stroke. Without it, onInsertReleased would
        // never fire.
        inputMap.put(KeyStroke.getKeyStroke(INSERT_RELEASED), INSERT_RELEASED);
        actionMap.put(INSERT_RELEASED, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onInsertReleased();
            }});
        // A plain INSERT binding does not match shift+INSERT, because KeyStroke matches modifiers
        // exactly, so the shifted variant needs its own entry.
        inputMap.put(KeyStroke.getKeyStroke(SHIFT_INSERT), SHIFT_INSERT);
        actionMap.put(SHIFT_INSERT, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onShiftInsertPressed();
            }});
        inputMap.put(KeyStroke.getKeyStroke(SHIFT_INSERT_RELEASED), SHIFT_INSERT_RELEASED);
        actionMap.put(SHIFT_INSERT_RELEASED, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onShiftInsertReleased();
            }});
        
        // F5
        inputMap.put(KeyStroke.getKeyStroke(F5), F5);
        actionMap.put(
            F5, 
            new AbstractAction()
            { 
                public void actionPerformed(ActionEvent e)
                {
                    onF5Pressed();
                }
            }
        );
        inputMap.put(KeyStroke.getKeyStroke(F5_RELEASED), F5_RELEASED);
        actionMap.put(F5_RELEASED, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e)
            {
                onF5Released();
            }
        });

        // DELETE
        inputMap.put(KeyStroke.getKeyStroke(DELETE), DELETE);
        actionMap.put(DELETE, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onDeletePressed();
            }});
        inputMap.put(KeyStroke.getKeyStroke(DELETE_RELEASED), DELETE_RELEASED);
        actionMap.put(DELETE_RELEASED, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onDeleteReleased();
            }});
        // Bound separately for the same reason: Shift+Delete never reaches onDeletePressed.
        inputMap.put(KeyStroke.getKeyStroke(SHIFT_DELETE), SHIFT_DELETE);
        actionMap.put(SHIFT_DELETE, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onShiftDeletePressed();
            }});
        inputMap.put(KeyStroke.getKeyStroke(SHIFT_DELETE_RELEASED), SHIFT_DELETE_RELEASED);
        actionMap.put(SHIFT_DELETE_RELEASED, new AbstractAction(){ 
            public void actionPerformed(ActionEvent e){
                onShiftDeleteReleased();
            }});
    }
    
    /**
     * Called on Insert pressed.<br>
     * Override this method if necessary.
     */
    public void onInsertPressed(){}

    /**
     * Called on Insert released.<br>
     * Override this method if necessary.
     */
    public void onInsertReleased(){}
    
    /**
     * Called on Shift Insert pressed.<br>
     * Override this method if necessary.
     */
    public void onShiftInsertPressed(){}

    /**
     * Called on Shift Insert released.<br>
     * Override this method if necessary.
     */
    public void onShiftInsertReleased(){}

    /**
     * Called on F5 pressed.<br>
     * Override this method if necessary.
     */
    public void onF5Pressed(){}

    /**
     * Called on F5 released.<br>
     * Override this method if necessary.
     */
    public void onF5Released(){}
    
    /**
     * Called on Delete pressed.<br>
     * Override this method if necessary.
     */
    public void onDeletePressed(){}

    /**
     * Called on Delete released.<br>
     * Override this method if necessary.
     */
    public void onDeleteReleased(){}
    
    /**
     * Called on Shift Delete pressed.<br>
     * Override this method if necessary.
     */
    public void onShiftDeletePressed(){}

    /**
     * Called on Shift Delete released.<br>
     * Override this method if necessary.
     */
    public void onShiftDeleteReleased(){}

}
