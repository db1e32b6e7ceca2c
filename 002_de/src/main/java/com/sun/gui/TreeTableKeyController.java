/*
 * Binds twelve fixed keystrokes to abstract hook methods, so a subclass only has to say what each
 * key does. The constructor builds one InputMap from keystroke to action name and one ActionMap
 * from that name to an action. Each action calls the matching hook when its key fires. Callers
 * fetch both maps with the getters and install them on a component. Keys work only while the two
 * maps are installed together.
 */
package com.sun.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * An abstract class that provides access to tree table specific key commands.
 * 
 */
public abstract class TreeTableKeyController
{
  /**
   * Created once per instance; the getter hands out this same object, so bindings added or removed
   * by a caller persist.
   */
  private InputMap inputMap;
  
  private ActionMap actionMap;
  
  /**
   * Each string serves twice: as the keystroke description parsed by KeyStroke.getKeyStroke, and
   * as the name linking the input map entry to the action map entry. A key works only if both maps
   * use the identical string.
   */
  private static final String RIGHT_ARROW = "RIGHT";
  private static final String LEFT_ARROW = "LEFT";
  private static final String ENTER = "ENTER";
  private static final String HOME = "HOME";
  private static final String END = "END";
  private static final String INSERT = "INSERT";
  /**
   * Parsed as the Insert key with the Shift modifier; "shift PERIOD" below likewise means Shift
   * plus the period key.
   */
  private static final String SHIFT_INSERT = "shift INSERT";
  private static final String SHIFT_PERIOD = "shift PERIOD"; 
  private static final String MULTIPLY = "MULTIPLY";
  private static final String DIVIDE = "DIVIDE";
  private static final String ADD = "ADD";
  private static final String SUBTRACT = "SUBTRACT";

  
  /**
   * Constructor of TreeTableKeyController.
   */
  public TreeTableKeyController()
  {
    // Both maps must exist before init fills them. init only registers actions and calls no hook,
    // so no subclass method runs while the object is being constructed.
    inputMap = new InputMap();
    actionMap = new ActionMap();
    init();
  }
  
  private void init()
  {
    // The binding name is the same string that was parsed into the keystroke, so the lookup into
    // actionMap below finds the action by that string.
    inputMap.put(KeyStroke.getKeyStroke(RIGHT_ARROW), RIGHT_ARROW);
    inputMap.put(KeyStroke.getKeyStroke(LEFT_ARROW), LEFT_ARROW);
    inputMap.put(KeyStroke.getKeyStroke(ENTER), ENTER);
    inputMap.put(KeyStroke.getKeyStroke(HOME), HOME);
    inputMap.put(KeyStroke.getKeyStroke(END), END);
    inputMap.put(KeyStroke.getKeyStroke(INSERT), INSERT);
    inputMap.put(KeyStroke.getKeyStroke(SHIFT_INSERT), SHIFT_INSERT);
    inputMap.put(KeyStroke.getKeyStroke(SHIFT_PERIOD), SHIFT_PERIOD);
    inputMap.put(KeyStroke.getKeyStroke(MULTIPLY), MULTIPLY);
    inputMap.put(KeyStroke.getKeyStroke(DIVIDE), DIVIDE);
    inputMap.put(KeyStroke.getKeyStroke(ADD), ADD);
    inputMap.put(KeyStroke.getKeyStroke(SUBTRACT), SUBTRACT);
    
    // Each action ignores its ActionEvent and simply delegates to one hook, so all behaviour lives
    // in the subclass.
    actionMap.put(RIGHT_ARROW, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        rightArrowAction();
      }
    });
    
    actionMap.put(LEFT_ARROW, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        leftArrowAction();
      }
    });
    
    actionMap.put(ENTER, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        enterAction();
      }
    });
    
    actionMap.put(HOME, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        homeAction();
      }
    });

    actionMap.put(END, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        endAction();
      }
    });


    actionMap.put(INSERT, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertAction();
      }
    });

    actionMap.put(SHIFT_INSERT, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        shiftInsertAction();
      }
    });
    
    actionMap.put(SHIFT_PERIOD, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        shiftPeriodAction();
      }
    });

    actionMap.put(MULTIPLY, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        multiplyAction();
      }
    });
    
    actionMap.put(DIVIDE, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        divideAction();
      }
    });
    
    actionMap.put(ADD, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        addAction();
      }
    });
    
    actionMap.put(SUBTRACT, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        subtractAction();
      }
    });
  }
  
  /**
   * Called only through the actions registered in init, once per key press that reaches these
   * bindings.
   */
  public abstract void rightArrowAction();
  
  public abstract void leftArrowAction();
  
  public abstract void enterAction();

  public abstract void homeAction();

  public abstract void endAction();

  public abstract void insertAction();

  public abstract void shiftInsertAction();
  
  public abstract void shiftPeriodAction();

  public abstract void multiplyAction();
  
  public abstract void divideAction();

  public abstract void addAction();

  public abstract void subtractAction();

  
  /**
   * Returns the live map rather than a copy; the keys are the action name strings above.
   */
  public ActionMap getActionMap()
  {
    return actionMap;
  }

  public InputMap getInputMap()
  {
    return inputMap;
  }
}
