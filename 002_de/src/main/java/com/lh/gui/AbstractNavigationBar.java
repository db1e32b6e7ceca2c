package com.lh.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Abstract navigation bar containing navigation buttons.
 */
public abstract class AbstractNavigationBar extends JPanel {

	/**
	 * Display a right arrow (next page).
	 */
	protected JButton buttonNext;

	/**
	 * Display a left arrow (Previous page).
	 */
	protected JButton buttonPrevious;

	/**
	 * Display a leftmost arrow (first page).
	 */
	protected JButton buttonStart;

	/**
	 * Display a rightmost arrow (last page).
	 */
	protected JButton buttonEnd;

	private String toolTipNext;
	private String toolTipPrevious;
	private String toolTipStart;
	private String toolTipEnd;
	private boolean toolTipsEnabled;

	private String textNext;
	private String textPrevious;
	private String textStart;
	private String textEnd;

	private Icon iconNext;
	private Icon iconPrevious;
	private Icon iconStart;
	private Icon iconEnd;

	private ArrayList listenerList = new ArrayList();

	private int firstPage;
	private int lastPage;
	private int currentPage;
	private int requestedPage;
	private boolean iconsEnabled = false;

	/**
	 * Creates a new <code>NavigationBar</code>.
	 */
	public AbstractNavigationBar() {
		this(0, 0);
	}

	/**
	 * Creates a new <code>NavigationBar</code>.
	 * 
	 * @param firstPageIndex
	 *            the index of the first page
	 * @param lastPageIndex
	 *            the index of the last page
	 */
	public AbstractNavigationBar(final int firstPageIndex, final int lastPageIndex) {
		super();
		firstPage = firstPageIndex;
		lastPage = lastPageIndex;
		currentPage = firstPage;
		// The requested page starts equal to the current page; arrow clicks move only the
		// requested page, and the current page changes only through setCurrentPage.
		requestedPage = currentPage;
		// Texts and tool tips must be set before initWidgets, which reads them once to build the
		// buttons; changing them later does not relabel existing buttons.
		setToolTipsEnabled(true);
		setToolTipNext(">");
		setToolTipPrevious("<");
		setToolTipEnd(">>");
		setToolTipStart("<<");
		setTextNext(">");
		setTextPrevious("<");
		setTextEnd(">>");
		setTextStart("<<");
		// Buttons are created here but not added to the panel; subclasses place them in createGUI,
		// which this constructor never calls.
		initWidgets();
	}

	private void initWidgets() {

		// next button
		buttonNext = new JButton(getTextNext());
		buttonNext.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				nextPageAction();
			}

		});
		// Enter released on the button triggers the action; Space is already the button's own
		// action, and other keys, such as Tab moving the focus, do not navigate.
		buttonNext.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					nextPageAction();
			}

		});
		if (isToolTipsEnabled())
			buttonNext.setToolTipText(getToolTipNext());
		// ResizingListener is not shown here; each button gets its own instance.
		buttonNext.addComponentListener(new ResizingListener());

		// previous button
		buttonPrevious = new JButton(getTextPrevious());
		buttonPrevious.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				previousPageAction();
			}

		});
		buttonPrevious.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					previousPageAction();
			}

		});
		if (isToolTipsEnabled())
			buttonPrevious.setToolTipText(getToolTipPrevious());
		buttonPrevious.addComponentListener(new ResizingListener());

		// end button
		buttonEnd = new JButton(getTextEnd());
		buttonEnd.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				lastPageAction();
			}

		});
		buttonEnd.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					lastPageAction();
			}

		});
		if (isToolTipsEnabled())
			buttonEnd.setToolTipText(getToolTipEnd());
		buttonEnd.addComponentListener(new ResizingListener());

		// begin button
		buttonStart = new JButton(getTextStart());
		buttonStart.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				firstPageAction();
			}

		});
		buttonStart.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					firstPageAction();
			}

		});
		if (isToolTipsEnabled())
			buttonStart.setToolTipText(getToolTipStart());
		buttonStart.addComponentListener(new ResizingListener());
	}

	/**
	 * Decreases the requested page (down to the first page).
	 */
	protected void decreaseRequestedPage() {
		// Clamped at firstPage, so at the first page a Previous click still fires PREV but with
		// the requested page unchanged.
		if (requestedPage > firstPage)
			requestedPage--;
	}

	/**
	 * Increases the requested page (up to the last page).
	 */
	protected void increaseRequestedPage() {
		// Clamped at lastPage; repeated Next clicks at the end keep firing NEXT with the same
		// requested page.
		if (requestedPage < lastPage)
			requestedPage++;
	}

	/**
	 * Returns whether it's possible to jump to the next page.
	 * 
	 * @return <code>true</code> if the next page is a real page,
	 *         <code>false</code> otherwise
	 */
	protected boolean isNextPage() {
		// Based on currentPage, not requestedPage, so it does not reflect clicks that have not yet
		// been confirmed through setCurrentPage.
		return (currentPage < lastPage);
	}

	/**
	 * Returns whether it's possible to jump to the previous page.
	 * 
	 * @return <code>true</code> if the previous page is a real page,
	 *         <code>false</code> otherwise
	 */
	protected boolean isPreviousPage() {
		return (currentPage > firstPage);
	}

	/**
	 * Creates and lays out the GUI elements.
	 */
	protected abstract void createGUI();

	/**
	 * Updates the GUI elements.
	 */
	public abstract void updateGUI();

	/**
	 * Adds the <code>NavigationListener</code> to the list of listeners.
	 * 
	 * @param l
	 *            the listener to add
	 */
	public void addNavigationListener(NavigationListener l) {
		// The list lock guards adds and removes so fireNavigationEvent can take a consistent
		// snapshot.
		synchronized (listenerList) {
			listenerList.add(l);
		}
	}

	/**
	 * Removes the given listener from the list of listeners.
	 * 
	 * @param l
	 *            the listener to remove
	 */
	public void removeNavigationListener(NavigationListener l) {
		synchronized (listenerList) {
			listenerList.remove(l);
		}
	}

	/**
	 * Handles actions for the “Jump to the beginning” button.
	 */
	protected void firstPageAction() {
		// Jumps straight to firstPage and fires FIRST even when already there.
		requestedPage = firstPage;
		fireNavigationEvent(NavigationEvent.EventType.FIRST);
	}

	/**
	 * Handles actions for the “Jump to the end” button.
	 */
	protected void lastPageAction() {
		requestedPage = lastPage;
		fireNavigationEvent(NavigationEvent.EventType.LAST);
	}

	/**
	 * Handles actions for the “Jump to the previous page” button.
	 */
	protected void previousPageAction() {
		decreaseRequestedPage();
		fireNavigationEvent(NavigationEvent.EventType.PREV);
	}

	/**
	 * Handles actions for the “Jump to the next page” button.
	 */
	protected void nextPageAction() {
		increaseRequestedPage();
		fireNavigationEvent(NavigationEvent.EventType.NEXT);
	}

	/**
	 * Fire the given event.
	 * 
	 * @param aEventType
	 *            the event to fire
	 */
	protected void fireNavigationEvent(NavigationEvent.EventType aEventType) {
		List clone;
		synchronized (listenerList) {
			// Listeners are called on a snapshot, so a listener may add or remove listeners during
			// dispatch without a ConcurrentModificationException; removals take effect from the
			// next event.
			clone = new ArrayList(listenerList);
		}
		// One event object, carrying the requested page at firing time, is shared by all
		// listeners.
		NavigationEvent e = new NavigationEvent(this, aEventType, requestedPage);
		for (Iterator it = clone.iterator(); it.hasNext();) {
			NavigationListener l = (NavigationListener) it.next();
			l.navigationPerformed(e);
		}
	}

	/**
	 * Returns the index of the first page.
	 * 
	 * @return the index of the first page
	 */
	public int getFirstPage() {
		return firstPage;
	}

	/**
	 * Sets the index of the first page.
	 * 
	 * @param pageIndex
	 *            the index of the first page to set
	 */
	public void setFirstPage(int pageIndex) {
		// Neither bound setter clamps currentPage or requestedPage into the new range, and
		// firstPage is not checked against lastPage.
		firstPage = pageIndex;
		updateGUI();
	}

	/**
	 * Returns the index of the last page.
	 * 
	 * @return the index of the last page
	 */
	public int getLastPage() {
		return lastPage;
	}

	/**
	 * Sets the index of the last page.
	 * 
	 * @param pageIndex
	 *            the index of the last page to set
	 */
	public void setLastPage(int pageIndex) {
		lastPage = pageIndex;
		updateGUI();
	}

	/**
	 * Returns the index of the current page.
	 * 
	 * @return the index of the current page
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Sets the index of the current page.
	 * 
	 * @param pageIndex
	 *            the index of the current page to set
	 */
	public void setCurrentPage(int pageIndex) {
		// Resets any pending request, so the next Next or Previous step is counted from this page.
		currentPage = pageIndex;
		requestedPage = currentPage;
		updateGUI();
	}

	/**
	 * Returns the index of the requested page.
	 * 
	 * @return the index of the requested page
	 */
	protected int getRequestedPage() {
		return requestedPage;
	}

	/**
	 * Sets the index of the requested page.
	 * 
	 * @param requestedPage
	 *            the index of the requested page to set
	 */
	protected void setRequestedPage(int requestedPage) {
		// Unlike the arrow steps, this is not clamped to the first and last page.
		this.requestedPage = requestedPage;
	}

	/**
	 * Returns the icon for the “Jump to the next page” button.
	 * 
	 * @return the icon
	 */
	public Icon getIconNext() {
		return iconNext;
	}

	/**
	 * Sets the icon for the “Jump to the next page” button.
	 * 
	 * @param iconNext
	 *            the icon
	 */
	public void setIconNext(Icon iconNext) {
		// Only stored; the button shows the new icon only once enableIcons is called again.
		this.iconNext = iconNext;
	}

	/**
	 * Returns the icon for the “Jump to the previous page” button.
	 * 
	 * @return the icon
	 */
	public Icon getIconPrevious() {
		return iconPrevious;
	}

	/**
	 * Sets the icon for the “Jump to the previous page” button.
	 * 
	 * @param iconPrevious
	 *            the icon
	 */
	public void setIconPrevious(Icon iconPrevious) {
		this.iconPrevious = iconPrevious;
	}

	/**
	 * Returns the icon for the “Jump to the beginning” button.
	 * 
	 * @return the icon
	 */
	public Icon getIconStart() {
		return iconStart;
	}

	/**
	 * Sets the icon for the “Jump to the beginning” button.
	 * 
	 * @param iconStart
	 *            the icon
	 */
	public void setIconStart(Icon iconStart) {
		this.iconStart = iconStart;
	}

	/**
	 * Returns the icon for the “Jump to the end” button.
	 * 
	 * @return the icon
	 */
	public Icon getIconEnd() {
		return iconEnd;
	}

	/**
	 * Sets the icon for the “Jump to the end” button.
	 * 
	 * @param iconEnd
	 *            the icon
	 */
	public void setIconEnd(Icon iconEnd) {
		this.iconEnd = iconEnd;
	}

	/**
	 * Enables the use of icons.
	 */
	public void enableIcons() {
		// Text is cleared so the button shows only the icon; a null icon leaves the button blank.
		buttonNext.setText(null);
		buttonNext.setIcon(getIconNext());
		buttonPrevious.setText(null);
		buttonPrevious.setIcon(getIconPrevious());
		buttonEnd.setText(null);
		buttonEnd.setIcon(getIconEnd());
		buttonStart.setText(null);
		buttonStart.setIcon(getIconStart());
		iconsEnabled = true;
	}

	/**
	 * Disables the use of icons.
	 */
	public void disableIcons() {
		// Restores the current text fields, so texts changed after construction appear only from
		// here on.
		buttonNext.setText(getTextNext());
		buttonNext.setIcon(null);
		buttonPrevious.setText(getTextPrevious());
		buttonPrevious.setIcon(null);
		buttonEnd.setText(getTextEnd());
		buttonEnd.setIcon(null);
		buttonStart.setText(getTextStart());
		buttonStart.setIcon(null);
		iconsEnabled = false;
	}

	/**
	 * Returns whether icons are displayed.
	 * 
	 * @return <code>true</code> if icons are displayed on buttons, or
	 *         <code>false</code> if texts are displayed instead
	 */
	public boolean isIconsEnabled() {
		return iconsEnabled;
	}

	/**
	 * Returns the text for the “Jump to the next page” button.
	 * 
	 * @return the text
	 */
	public String getTextNext() {
		return textNext;
	}

	/**
	 * Sets the text for the “Jump to the next page” button.
	 * 
	 * @param text
	 *            the text
	 */
	public void setTextNext(String text) {
		// Only stored; the button picks it up on construction or in disableIcons.
		textNext = text;
	}

	/**
	 * Returns the text for the “Jump to previous page” button.
	 * 
	 * @return the text
	 */
	public String getTextPrevious() {
		return textPrevious;
	}

	/**
	 * Sets the text for the “Jump to previous page” button.
	 * 
	 * @param text
	 *            the text
	 */
	public void setTextPrevious(String text) {
		textPrevious = text;
	}

	/**
	 * Returns the text for the “Jump to the end” button.
	 * 
	 * @return the text
	 */
	public String getTextEnd() {
		return textEnd;
	}

	/**
	 * Sets the text for the “Jump to the end” button.
	 * 
	 * @param text
	 *            the text
	 */
	public void setTextEnd(String text) {
		textEnd = text;
	}

	/**
	 * Returns the text for the “Jump to the beginning” button.
	 * 
	 * @return the text
	 */
	public String getTextStart() {
		return textStart;
	}

	/**
	 * Sets the text for the “Jump to the beginning” button.
	 * 
	 * @param text
	 *            the text
	 */
	public void setTextStart(String text) {
		textStart = text;
	}

	/**
	 * Returns the tool tip text for the next button.
	 * 
	 * @return the tool tip text
	 */
	public String getToolTipNext() {
		return toolTipNext;
	}

	/**
	 * Sets the tool tip text for the next button.
	 * 
	 * @param text
	 *            the tool tip text to set
	 */
	public void setToolTipNext(String text) {
		toolTipNext = text;
	}

	/**
	 * Returns the tool tip text for the previous button.
	 * 
	 * @return the tool tip text
	 */
	public String getToolTipPrevious() {
		return toolTipPrevious;
	}

	/**
	 * Sets the tool tip text for the previous button.
	 * 
	 * @param text
	 *            the tool tip text to set
	 */
	public void setToolTipPrevious(String text) {
		toolTipPrevious = text;
	}

	/**
	 * Returns the tool tip text for the first button.
	 * 
	 * @return the tool tip text
	 */
	public String getToolTipStart() {
		return toolTipStart;
	}

	/**
	 * Sets the tool tip text for the first button.
	 * 
	 * @param text
	 *            the tool tip text to set
	 */
	public void setToolTipStart(String text) {
		toolTipStart = text;
	}

	/**
	 * Returns the tool tip text for the last button.
	 * 
	 * @return the tool tip text
	 */
	public String getToolTipEnd() {
		return toolTipEnd;
	}

	/**
	 * Sets the tool tip text for the last button.
	 * 
	 * @param text
	 *            the tool tip text to set
	 */
	public void setToolTipEnd(String text) {
		toolTipEnd = text;
	}

	/**
	 * Returns whether tool tips are enabled.
	 * 
	 * @return <code>true</code> if tool tips are enabled, <code>false</code>
	 *         otherwise
	 */
	public boolean isToolTipsEnabled() {
		return toolTipsEnabled;
	}

	/**
	 * Enables or disables tool tips.
	 * 
	 * @param state
	 *            if <code>true</code> enables tool tips, otherwise disables them
	 */
	public void setToolTipsEnabled(boolean state) {
		// Read only in initWidgets, so changing it after construction has no effect on the
		// buttons.
		toolTipsEnabled = state;
	}
}
