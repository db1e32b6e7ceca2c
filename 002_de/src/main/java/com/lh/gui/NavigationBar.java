/*
 * Paging bar that lays out, in one row, previous and start buttons, a window of up to five
 * clickable page-number labels, end and next buttons, a page-number field and a go button. Page
 * bounds, the current page and event dispatch come from AbstractNavigationBar. This class turns
 * label clicks and typed numbers into a requested page plus a DIRECT NavigationEvent. updateGUI
 * rebuilds button states, tool tips and the page-number window from the current page. It keeps the
 * numbers in the int array cursor between calls, so the window moves only when the current page
 * reaches its edge or leaves it.
 */
package com.lh.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class NavigationBar extends AbstractNavigationBar {
    private JButton buttonGo;
    private JTextField inputGoto;
    /**
     * The SCOPE page-number labels in display order; only the first cursor.length of them carry
     * text.
     */
    private List hypertextWidgets;
    /**
     * Every component of the bar in left-to-right order; createGUI adds one column per entry.
     */
    private List widgets;
    private String toolTipGo;
    private String textGo;
    private Icon iconGo;
    /**
     * Base cell size in pixels: buttons and the field get 30 wide, labels half of that, and the
     * row is 12 high.
     */
    private Dimension dimension = new Dimension(30, 12);
    private final static int MIN_HEIGHT = 12;
    private final static int MIN_WIDTH = 30;
    /**
     * Maximum number of page-number labels shown at once.
     */
    private final static int SCOPE = 5;
    /**
     * Page numbers currently on the labels, one per slot. They are kept between updateGUI calls so
     * the window can stay in place.
     */
    private int[] cursor;
    /**
     * Label of the current page, which onMouseOut repaints in the selected colour instead of the
     * plain one.
     */
    private JLabel lastSelectedLabel;

    public NavigationBar(int firstPageIndex, int lastPageIndex) {
        super(firstPageIndex, lastPageIndex);
        setToolTipGo("go");
        setTextGo("go");
        initWidgets();
        createGUI();
    }

    private void initWidgets() {
        widgets = new ArrayList();
        //initializing go button
        buttonGo = new JButton();
        buttonGo.setIcon(getIconGo());
        buttonGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoPageAction();
            }
        });
        // Enter released on the button triggers a goto.
        buttonGo.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    gotoPageAction();
                }
            }
        });
        if (isToolTipsEnabled()) {
            buttonGo.setToolTipText(getToolTipGo());
        }
        buttonGo.addComponentListener(new ResizingListener());
        //initializing goto text field
        inputGoto = new JTextField();
        // Enter jumps to the typed page, while Escape and Delete clear the field; each of these
        // key events is consumed.
        inputGoto.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        gotoPageAction();
                        e.consume();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        inputGoto.setText("");
                        e.consume();
                        break;
                    case KeyEvent.VK_DELETE:
                        inputGoto.setText("");
                        e.consume();
                        break;
                }
            }
        });
        inputGoto.addComponentListener(new ResizingListener());
        //initializing labels
        hypertextWidgets = new ArrayList();
        for (int i = 0; i < SCOPE; i++) {
            JLabel label = new JLabel();
            label.setOpaque(true);
            label.setBackground(getLabelBackground());
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.addComponentListener(new ResizingListener());
            label.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    JLabel label = (JLabel) e.getSource();
                    onMouseOver(label);
                }

                public void mouseExited(MouseEvent e) {
                    JLabel label = (JLabel) e.getSource();
                    onMouseOut(label);
                }

                // Clicking a label that shows a number requests that page directly. Blank labels
                // past the window have no text and are ignored.
                public void mouseReleased(MouseEvent e) {
                    JLabel source = (JLabel) e.getSource();
                    String page = source.getText();
                    if (page != null && page.length() > 0) {
                        try {
                            setRequestedPage(Integer.parseInt(page));
                            fireNavigationEvent(NavigationEvent.EventType.DIRECT);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            });
            hypertextWidgets.add(label);
        }
        // This list order is the on-screen order, because createGUI places the widgets left to
        // right as listed.
        widgets.add(buttonPrevious);
        widgets.add(buttonStart);
        widgets.addAll(hypertextWidgets);
        widgets.add(buttonEnd);
        widgets.add(buttonNext);
        widgets.add(inputGoto);
        widgets.add(buttonGo);
        // Sets button states and label numbers before the constructor lays the widgets out.
        updateGUI();
    }

    /**
     * Non-numeric input is ignored. A number outside the first-to-last page range is stored as the
     * requested page but fires no event. Either way, the field is cleared and gets the focus back.
     */
    protected void gotoPageAction() {
        buttonGo.requestFocus();
        if (inputGoto.getText().length() > 0) {
            try {
                setRequestedPage(Integer.parseInt(inputGoto.getText()));
                if (getRequestedPage() >= getFirstPage() && getRequestedPage() <= getLastPage()) {
                    fireNavigationEvent(NavigationEvent.EventType.DIRECT);
                }
            } catch (NumberFormatException ex) {
            }
        }
        inputGoto.setText("");
        inputGoto.requestFocus();
    }

    public void updateGUI() {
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
        // Jumping is offered only when lastPage - firstPage exceeds 1, that is, with at least
        // three pages.
        if (getLastPage() - getFirstPage() > 1) {
            buttonGo.setEnabled(true);
            inputGoto.setEnabled(true);
        } else {
            buttonGo.setEnabled(false);
            inputGoto.setEnabled(false);
        }
        //Initialization of the labels' text by a numeric cursor
        boolean shift = false;
        int startPage = getFirstPage();
        // Window size is capped at SCOPE. This compares the page count with SCOPE.
        int pageCount = getLastPage() - getFirstPage() + 1;
        // For example, pages 1 to 20 give pageCount 20 and size 5; pages 1 to 3 give size 3.
        int size = (pageCount < SCOPE) ? pageCount : SCOPE;
        // On the first call, or when the page range gives a different size, the window restarts at
        // the first page.
        if (cursor == null || cursor.length == 0 || cursor.length != size) {
            cursor = new int[size];
            shift = true;
        } else {
            // containsNot stays true only if no slot holds the current page.
            boolean containsNot = true;
            for (int i = 0; i < cursor.length; i++) containsNot &= cursor[i] != getCurrentPage();
            // size never exceeds SCOPE, so this equals cursor.length.
            int lastIdx = Math.min(SCOPE, cursor.length);
            // The window moves when the current page sits on its first or last slot or lies
            // outside it. Otherwise the numbers stay put and only the highlight changes.
            if (getCurrentPage() == cursor[0] ||
                getCurrentPage() == cursor[lastIdx - 1] ||
                containsNot) {
                shift = true;
                // New first number, traced with pages 1 to 20 and five slots. Current page 1 or 2
                // snaps to 1, and 19 or 20 gives 20 - 4 = 16. Current 6 on the last slot of 2..6
                // gives 6 - 3 = 3, so 3..7 shows one page after it. Current 5 on the first slot of
                // 5..9 gives 4. Current 12 outside 2..6 gives 12 - 2 = 10, centring it in 10..14.
                if (getFirstPage() >= getCurrentPage() - 1) { //left margin
                    startPage = getFirstPage();
                } else if (getLastPage() <= getCurrentPage() + 1) { //right margin
                    startPage = getLastPage() - (lastIdx - 1);
                } else if (cursor[lastIdx - 1] == getCurrentPage()) {
                    startPage = getCurrentPage() - (lastIdx - 2);
                } else if (cursor[0] == getCurrentPage()) {
                    startPage = getCurrentPage() - 1;
                } else {
                    startPage = getCurrentPage() - (lastIdx / 2);
                }
            }
        }
        // Writes consecutive numbers, starting at startPage, into the slots.
        if (shift) {
            for (int i = 0; i < cursor.length; i++) {
                cursor[i] = startPage;
                startPage++;
            }
        }
        for (int i = 0; i < cursor.length; i++) {
            JLabel label = (JLabel) hypertextWidgets.get(i);
            label.setBackground(getLabelBackground());
            String text = String.valueOf(cursor[i]);
            label.setText(text);
            if (isToolTipsEnabled()) label.setToolTipText(text.toString());
            // lastSelectedLabel changes only when a slot matches the current page.
            if (cursor[i] == getCurrentPage()) {
                label.setBackground(getLabelSelected());
                lastSelectedLabel = label;
            }
        }
        // With fewer than SCOPE pages, the labels past the window are blanked, so they neither
        // show a number nor react to hover or clicks.
        for (int i = cursor.length; i < hypertextWidgets.size(); i++) {
            JLabel label = (JLabel) hypertextWidgets.get(i);
            label.setText(null);
            label.setBackground(getLabelBackground());
        }
        // When a neighbouring page exists, the tool tips name the page each button leads to;
        // otherwise they use the base class texts.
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
        repaint();
    }

    protected void createGUI() {
        // Columns start empty and are appended one per widget as each is added.
        String columns = "";
        String rows = "fill:" + dimension.getHeight() + "px:grow";
        FormLayout layout = new FormLayout(columns, rows);
        PanelBuilder builder = new PanelBuilder(this, layout);
        // Obtain a reusable constraints object to place components in the grid.
        CellConstraints cc = new CellConstraints();
        int x = 1;
        int y = 1;
        for (int i = 0; i < widgets.size(); i++) {
            Component component = (Component) widgets.get(i);
            boolean isLabel = component instanceof JLabel;
            boolean nextIsLabel;
            try {
                // The last widget has no successor, and the caught exception makes nextIsLabel
                // false for it.
                nextIsLabel = widgets.get(i + 1) instanceof JLabel;
            } catch (IndexOutOfBoundsException ex) {
                nextIsLabel = false;
            }
            //a column is appended for every widget
            String columnSpec;
            if (isLabel) {
                columnSpec = "fill:" + String.valueOf(dimension.getWidth() / 2) + "px:grow";
            } else {
                columnSpec = "fill:" + String.valueOf(dimension.getWidth()) + "px:grow";
            }
            builder.appendColumn(columnSpec);
            builder.add(component, cc.xy(x, y));
            // Parsed as (i + 1 < size and not a label) or (next is not a label). A 3dlu gap
            // therefore follows every widget except a label followed by another label, so the page
            // numbers sit flush and a gap also trails the go button. x skips over the gap column.
            if (i + 1 < widgets.size() && !isLabel || !nextIsLabel) {
                builder.appendColumn("3dlu");
                x += 2;
            } else {
                x++;
            }
        }
    }

    protected void onMouseOver(JLabel label) {
        String text  = label.getText();
        if (text != null && text.length() > 0) {
            // Only labels that show a number react to hover.
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            label.setBackground(getLabelHighlighted());
            label.repaint();
        }
    }

    protected void onMouseOut(JLabel label) {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Puts back the selected colour on the current page's label and the plain background on
        // all others.
        label.setBackground(label.equals(lastSelectedLabel) ? getLabelSelected() : getLabelBackground());
        label.repaint();
    }

    /**
     * Labels use the bar's own background.
     */
    public Color getLabelBackground() {
        return getBackground();
    }

    public Color getLabelHighlighted() {
        return (Color) UIManager.get("controlDkShadow");
    }

    public Color getLabelSelected() {
        return (Color) UIManager.get("TextArea.selectionBackground");
    }

    public String getTextGo() {
        return textGo;
    }

    public void setTextGo(String text) {
        this.textGo = text;
    }

    public Icon getIconGo() {
        return iconGo;
    }

    public void setIconGo(Icon icon) {
        this.iconGo = icon;
    }

    public String getToolTipGo() {
        return toolTipGo;
    }

    public void setToolTipGo(String text) {
        this.toolTipGo = text;
    }

}
