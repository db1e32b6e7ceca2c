/*
 * Builds a row of five page-navigation widgets: the inherited start, previous, next and end
 * buttons around a text field that shows "current / last". The widgets list fixes their order for
 * createGUI, which places them in a JGoodies FormLayout. Key and focus listeners on the text field
 * set the editing flag, and while it is set, updateGUI leaves the typed text alone. Enter parses
 * the typed page and fires a DIRECT navigation event only when that page lies between the first
 * and last page. updateGUI enables the buttons and sets their tooltips from isNextPage and
 * isPreviousPage.
 */
package com.lh.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.regexp.RE;

/**
 * SimpleNavigationBar class extends AbstractNavigationBar and implements basic
 * page navigation for multi-page applications.
 */
public class SimpleNavigationBar extends AbstractNavigationBar {
	private JTextField inputGoto;

	/**
	 * The order matters: createGUI treats index 2 as the text field when sizing its column.
	 */
	private List widgets;

	private Dimension dimension = new Dimension(MIN_WIDTH, MIN_HEIGHT);

	/**
	 * While true, updateGUI does not overwrite the text field, so the user's partial input
	 * survives a refresh.
	 */
	private boolean editing;

	private static final int MIN_HEIGHT = 12;

	private static final int MIN_WIDTH = 30;

	public SimpleNavigationBar(int firstPage, int lastPage) {
		// initWidgets must run before createGUI, which lays out the widgets list that initWidgets
		// fills.
		super(firstPage, lastPage);
		editing = false;
		initWidgets();
		createGUI();
	}

	private void initWidgets() {
		widgets = new ArrayList();

		inputGoto = new JTextField(getTextInputGoto());
		inputGoto.setHorizontalAlignment(SwingConstants.CENTER);
		// Delete is handled on key release and the other keys on key press; any key other than
		// Enter or Escape starts editing.
		inputGoto.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DELETE:
					onDelete();
					e.consume();
					break;
				}
			}

			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					onEnter();
					break;
				case KeyEvent.VK_ESCAPE:
					onEscape();
					break;
				default:
					onAnyKey();
					break;
				}
			}
		});
		inputGoto.addComponentListener(new ResizingListener());
		inputGoto.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				onFocusGained();
			}

			public void focusLost(FocusEvent e) {
				onFocusLost();
			}
		});

		widgets.add(buttonStart);
		widgets.add(buttonPrevious);
		widgets.add(inputGoto);
		widgets.add(buttonNext);
		widgets.add(buttonEnd);
	}

	public void updateGUI() {
		// Update buttons
		if (isNextPage()) {
			buttonNext.setEnabled(true);
			buttonEnd.setEnabled(true);
		} else {
			buttonNext.setEnabled(false);
			buttonEnd.setEnabled(false);
		}
		if (isPreviousPage()) {
			buttonPrevious.setEnabled(true);
			buttonStart.setEnabled(true);
		} else {
			buttonPrevious.setEnabled(false);
			buttonStart.setEnabled(false);
		}
		// Update texts
		if (isToolTipsEnabled()) {
			if (isNextPage()) {
				buttonNext.setToolTipText(String.valueOf(getCurrentPage() + 1));
				buttonEnd.setToolTipText(String.valueOf(getLastPage()));
			} else {
				buttonNext.setToolTipText(getToolTipNext());
				buttonEnd.setToolTipText(getToolTipEnd());
			}
			if (isPreviousPage()) {
				buttonPrevious.setToolTipText(String.valueOf(getCurrentPage() - 1));
				buttonStart.setToolTipText(String.valueOf(getFirstPage()));
			} else {
				buttonPrevious.setToolTipText(getToolTipPrevious());
				buttonStart.setToolTipText(getToolTipStart());
			}
		}
		// Update input gotoText
		if (!isEditing()) {
			inputGoto.setText(getTextInputGoto());
		}


		repaint();
	}

	protected void gotoPageAction() {
		// Compute destination page
		if (inputGoto.getText().length() > 0) {
			try {
				// For example, "12 / 40" parses to 12. Text that yields no number falls back to
				// the current page.
				setRequestedPage(parsePageNumber(inputGoto.getText(), getCurrentPage()));
				// An out-of-range page is still stored as the requested page, but no event is
				// fired.
				if (getRequestedPage() >= getFirstPage() && getRequestedPage() <= getLastPage()) {
					fireNavigationEvent(NavigationEvent.EventType.DIRECT);
				}
			} catch (NumberFormatException ex1) {
			}
		}
		// Restores "current / last" and selects it, so the next keystroke replaces the whole text.
		inputGoto.setText(getTextInputGoto());
		inputGoto.selectAll();
	}

	// createGUI - JGoodies Forms variant
	protected void createGUI() {
		String columnSpec = "";
		// dimension.getHeight() returns a double, so with MIN_HEIGHT 12 this becomes
		// "fill:12.0px:grow".
		String rowSpec = "fill:" + dimension.getHeight() + "px:grow";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);

		PanelBuilder builder = new PanelBuilder(this, layout);
		CellConstraints cc = new CellConstraints();

		int colIndex = 1;
		int rowIndex = 1;
		for (int i = 0; i < widgets.size(); i++) {
			Component w = (Component) widgets.get(i);
			// The field's column is the width of " 0000 / 0000 " in its own font, or its preferred
			// width if that is larger. The other columns start at 30.0px and grow.
			if (i == 2) { // suppose the textfield is a third component
				Font f = w.getFont();
				FontMetrics metrics = w.getFontMetrics(f);
				Rectangle2D r = metrics.getStringBounds(" 0000 / 0000 ", w.getGraphics());
				int width = r.getBounds().width;
				columnSpec = "fill:max(" + width + "px;default)";
			} else {
				columnSpec = "fill:" + String.valueOf(dimension.getWidth()) + "px:grow";
			}
			builder.appendColumn(columnSpec);
			builder.add(w, cc.xy(colIndex, rowIndex));
			colIndex++;
		}
	}

	public String getTextInputGoto() {
		// For example, page 3 of 40 gives "3 / 40".
		return new StringBuffer().append(getCurrentPage()).append(" / ").append(getLastPage()).toString();
	}

	protected void onFocusGained() {
		inputGoto.selectAll();
	}

	protected void onFocusLost() {
		stopEditing();
		inputGoto.setText(getTextInputGoto());
	}

	private void onDelete() {
		int start = inputGoto.getSelectionStart();
		int stop = inputGoto.getSelectionEnd();
		// With no selection, nothing is removed and the editing state is unchanged.
		if (start != stop) {
			String txt = inputGoto.getText();
			inputGoto.setText(txt.substring(0, start) + txt.substring(stop));
			if (!isEditing()) {
				startEditing();
			}
		}
	}

	private void onEnter() {
		stopEditing();
		gotoPageAction();
	}

	private void onEscape() {
		// Entering editing keeps the empty field from being refilled by updateGUI until Enter or a
		// focus loss.
		inputGoto.setText("");
		if (!isEditing()) {
			startEditing();
		}
	}

	private void onAnyKey() {
		// Only keys typed while the field has focus count as starting an edit.
		if (inputGoto.hasFocus() && !isEditing()) {
			startEditing();
		}
	}

	protected void startEditing() {
		editing = true;
	}

	protected void stopEditing() {
		editing = false;
	}

	public boolean isEditing() {
		return editing;
	}

	private int parsePageNumber(String pageNumberString, int defaultValue) {
		String match = null;

		RE re = new RE("[0-9]*");
		re.setMatchFlags(RE.MATCH_CASEINDEPENDENT);

		boolean stopMe = false;
		int index = 0;
		// The loop ends after the first match, so only the leftmost match is used. The pattern
		// also matches an empty run, so text that starts with a non-digit gives an empty match.
		// parseInt then fails, and defaultValue is returned.
		while (re.match(pageNumberString, index) && !stopMe) {
			match = re.getParen(0);
			index = re.getParenEnd(0);
			if (match != null) {
				stopMe = true;
			}
		}

		int res;
		try {
			res = Integer.parseInt(match);
		} catch (Exception ex) {
			res = defaultValue;
		}

		return res;
	}

}
