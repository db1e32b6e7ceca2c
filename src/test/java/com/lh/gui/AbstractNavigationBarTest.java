package com.lh.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The arrow buttons of a navigation bar, without a screen: a button's action is what Space does on
 * a focused button, its key listeners get the keys released on it. A focused button cannot be had
 * headless, so the keys are handed to the button's key listeners as AWT hands them on.
 */
public class AbstractNavigationBarTest {

  static {
    System.setProperty("java.awt.headless", "true");
  }

  private final List<NavigationEvent.EventType> events = new ArrayList<>();

  private final AbstractNavigationBar bar = new AbstractNavigationBar(0, 5) {
    @Override
    protected void createGUI() {
    }

    @Override
    public void updateGUI() {
    }
  };

  {
    bar.addNavigationListener(new NavigationListener() {
      public void navigationPerformed(NavigationEvent e) {
        events.add(e.getEventType());
      }
    });
  }

  /** the key aKeyCode released on the focused button aButton */
  private void releaseOn(JButton aButton, int aKeyCode) {
    KeyEvent e = new KeyEvent(aButton, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, aKeyCode,
        KeyEvent.CHAR_UNDEFINED);
    for (KeyListener l : aButton.getKeyListeners()) {
      l.keyReleased(e);
    }
  }

  @Test
  public void arrowsStepOncePerSpaceOrEnterAndNotOnTab() {
    // Tab moves the focus away from the button: no page
    releaseOn(bar.buttonNext, KeyEvent.VK_TAB);
    // nor from the other arrows
    for (JButton button : new JButton[] {bar.buttonPrevious, bar.buttonEnd, bar.buttonStart}) {
      releaseOn(button, KeyEvent.VK_TAB);
    }
    assertEquals("Tab", 0, events.size());

    // Space presses the button (its action) and is released on it: one page
    bar.buttonNext.doClick(0);
    releaseOn(bar.buttonNext, KeyEvent.VK_SPACE);
    assertEquals("Space", 1, events.size());
    assertEquals(1, bar.getRequestedPage());

    // Enter does not press a button of the default look and feel, its release on the button does
    events.clear();
    releaseOn(bar.buttonNext, KeyEvent.VK_ENTER);
    assertEquals("Enter", 1, events.size());
    assertEquals(NavigationEvent.EventType.NEXT, events.get(0));
    assertEquals(2, bar.getRequestedPage());
  }
}
