package com.lh.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The KeyAdapter pattern defines keys for calling
 * handler methods. The adapter key/action map
 * is installed by calling
 * {@link #attach(JComponent)} ,
 * or by calling {@link #attach(JComponent,int)}
 * when using customized input conditions.
 */
public class SimpleKeyAdapter {
    protected static final String ENTER_PRESSED = "ENTER";
    protected static final String ENTER_RELEASED = "released ENTER";
    protected static final String ESC_PRESSED = "ESCAPE";
    protected static final String ESC_RELEASED = "released ESCAPE";
    /**
     * The InputMap condition by default is WHEN_IN_FOCUSED_WINDOW
     */
    private static final int DEFAULT_CONDITION = JComponent.WHEN_IN_FOCUSED_WINDOW;

    /**
     * Installs the bindings with the default WHEN_IN_FOCUSED_WINDOW condition, so the keys fire
     * while any component in the component's window has focus.
     */
    public void attach(JComponent comp) {
        attach(comp, DEFAULT_CONDITION);
    }

    /**
     * Each key is bound twice, in the InputMap for the given condition and in the component's
     * single ActionMap. Calling this again on the same component replaces the earlier entries of
     * the same name rather than adding new ones.
     */
    public void attach(JComponent comp, int condition) {
        // The <key,action-name> pairs for a component are grouped into an
        // InputMap.
        // Here we are getting the InputMap for the given condition.
        InputMap iMap = comp.getInputMap(condition);
        // There is one ActionMap per component that associates action-name
        // with an Action.
        ActionMap aMap = comp.getActionMap();

        // The action name is the keystroke string itself, so the "released" variants need their
        // own names to keep separate entries from the pressed ones.
        iMap.put(KeyStroke.getKeyStroke(ENTER_PRESSED), ENTER_PRESSED);
        aMap.put(ENTER_PRESSED, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                onEnterPressed();
            }
        });
        iMap.put(KeyStroke.getKeyStroke(ENTER_RELEASED), ENTER_RELEASED);
        aMap.put(ENTER_RELEASED, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                onEnterReleased();
            }
        });

        // Binding ESCAPE in the focused-window map can take the key from other bindings in that
        // window that use the same keystroke.
        iMap.put(KeyStroke.getKeyStroke(ESC_PRESSED), ESC_PRESSED);
        aMap.put(ESC_PRESSED, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                onEscapePressed();
            }
        });
        iMap.put(KeyStroke.getKeyStroke(ESC_RELEASED), ESC_RELEASED);
        aMap.put(ESC_RELEASED, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                onEscapeReleased();
            }
        });

    }

    /**
     * Would be called when the user releases the escape key
     */
    public void onEscapeReleased() {
    }

    /**
     * Would be called when the user hits the escape key
     */
    public void onEscapePressed() {
    }

    /**
     * Would be called when the user releases the enter key
     */
    public void onEnterReleased() {
    }

    /**
     * Would be called when the user hits the enter key.
     */
    public void onEnterPressed() {
    }
}
