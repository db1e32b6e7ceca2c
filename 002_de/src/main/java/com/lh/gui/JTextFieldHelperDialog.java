/*
 * Gives single-line text fields a modal pop-up editor. Each registered field gets a mouse
 * listener, and a double click on an enabled field opens this dialog with the field's text copied
 * into a wrapping text area. While the dialog is open, the field is painted with the highlight
 * colour and the title is the name given at registration. OK writes the edited text back with
 * control characters removed and the ends trimmed, fires a property change on the field and hides
 * the dialog; Cancel only hides it. onOk and onCancel work on the field stored by
 * show(JTextField), and hiding restores the background that show saved.
 */
package com.lh.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.lh.util.Colors;
import com.lh.util.Resources;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.regexp.RE;

public class JTextFieldHelperDialog extends JDialog {
    private JTextArea inputField;
    private JTextField slave;
    private JButton buttonOk;
    private JButton buttonCancel;
    private static final String LABEL_OK = "ok";
    private static final String LABEL_OK_KEY = "common.ok";
    private static final String LABEL_CANCEL = "cancel";
    private static final String LABEL_CANCEL_KEY = "common.cancel";
    private ResourceBundle resourceBundle;
    /**
     * Shared by all instances: the first dialog built sets it to 480x340 in init, and later
     * dialogs reuse that value as their starting size.
     */
    private static Dimension componentDimension;
    private static final int COMPONENT_MIN_HEIGHT = 150;
    private static final int COMPONENT_MIN_WIDTH = 250;
    private static final int COMPONENT_HEIGHT = 340;
    private static final int COMPONENT_WIDTH = 480;
    /**
     * Background given to the field being edited; it starts as the look and feel's text area
     * selection background.
     */
    private Color hColor = (Color) UIManager.get("TextArea.selectionBackground");
    /**
     * Background of the edited field, saved by show and put back by hide.
     */
    private Color originalColor;
    /**
     * Saved on mouse entry and put back on mouse exit. One value serves all fields, so it holds
     * the colour of the field entered most recently.
     */
    private Color indicatorOriginalColor;
    /**
     * Maps each registered field to its editing title; a field registered without a name has no
     * entry.
     */
    private Map inputFieldNames = new HashMap();

    /**
     * Makes the dialog modal and builds it in a fixed order: window settings and keys, then the
     * widgets, then the layout that places them. createGUI depends on initWidgets having run
     * first.
     */
    public JTextFieldHelperDialog(Dialog owner, ResourceBundle rb) {
        super(owner, true);
        resourceBundle = rb;
        init();
        initWidgets();
        getContentPane().add(createGUI());
    }

    /**
     * Same modal build sequence as the other constructor, for a Frame owner.
     */
    public JTextFieldHelperDialog(Frame owner, ResourceBundle rb) {
        super(owner, true);
        resourceBundle = rb;
        init();
        initWidgets();
        getContentPane().add(createGUI());
    }

    private void init() {
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        componentDimension = componentDimension == null ? new Dimension(COMPONENT_WIDTH, COMPONENT_HEIGHT)
            : componentDimension;
        setSize(componentDimension);
        setResizable(true);
        // Passes the 250x150 minimum to a MinimumSizeListener, which receives the dialog's
        // component events.
        addComponentListener(new MinimumSizeListener(COMPONENT_MIN_WIDTH, COMPONENT_MIN_HEIGHT));
        Container owner = getOwner();
        // Without an owner, the dialog is centred relative to its own root pane.
        owner = owner != null ? owner : getRootPane();
        setLocationRelativeTo(owner);
        JLayeredPane pane = getLayeredPane();
        // DEFAULT_LAYER is 0, so the owner is put on layer Integer.MIN_VALUE, the lowest int
        // value.
        pane.setLayer(owner, JLayeredPane.DEFAULT_LAYER.intValue() + Integer.MIN_VALUE);
        initKeyControl();
    }

    /**
     * Enter and Escape anywhere in the root pane drive OK and Cancel. The key press shows the
     * button as pushed, and the release performs the click, which runs the button's action
     * listener.
     */
    protected void initKeyControl() {
        SimpleKeyAdapter keyContr = new SimpleKeyAdapter() {
            public void onEnterPressed() {
                buttonOk.getModel().setPressed(true);
            }

            public void onEnterReleased() {
                buttonOk.doClick();
            }

            public void onEscapePressed() {
                buttonCancel.getModel().setPressed(true);
            }

            public void onEscapeReleased() {
                buttonCancel.doClick();
            }
        };
        keyContr.attach(getRootPane());
    }

    private void initWidgets() {
        inputField = new JTextArea();
        inputField.setLineWrap(true);
        // Selecting all text on focus lets the first keystroke replace the copied value.
        inputField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                inputField.selectAll();
            }
        });
        buttonOk = new JButton(getResource(LABEL_OK_KEY, LABEL_OK));
        buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        // Enter on the focused OK button clicks it, using the same press-then-release steps as the
        // root pane keys.
        buttonOk.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    buttonOk.getModel().setPressed(true);
                }
            }

            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    buttonOk.doClick();
                }
            }
        });
        buttonCancel = new JButton(getResource(LABEL_CANCEL_KEY, LABEL_CANCEL));
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
    }

    protected JPanel createGUI() {
        String columns = "fill:default:grow";
        String rows = "fill:default:grow, 3dlu, fill:default";
        FormLayout layout = new FormLayout(columns, rows);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        //the first element of the grid
        builder.add(new JScrollPane(inputField), cc.xy(1, 1));
        //ok/cancel buttons
        JPanel buttons = ButtonBarFactory.buildOKCancelBar(buttonOk, buttonCancel);
        builder.add(buttons, cc.xy(1, 3));
        return builder.getPanel();
    }

    public String getResource(String key, String defValue) {
        return Resources.getResource(resourceBundle, key, defValue);
    }

    public void setResourceBundle(ResourceBundle resource) {
        resourceBundle = resource;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void show(JTextField slave) {
        // A field registered without a name has no map entry, so its title is empty.
        Object res = inputFieldNames.get(slave);
        super.setTitle(res != null ? res.toString() : "");
        this.slave = slave;
        // The background is saved before the highlight goes on; otherwise hide would put back the
        // highlight colour.
        originalColor = slave.getBackground();
        this.slave.setBackground(getHighlightColor());
        inputField.setText(slave.getText());
        inputField.requestFocus();
        // The dialog is modal, so this call returns only after the dialog is hidden again.
        show();
    }

    public void showIndicator(JTextField slave) {
        indicatorOriginalColor = slave.getBackground();
        // The hover colour comes from Colors.getBrighter, called with 60 and the highlight colour.
        Color color = Colors.getBrighter(60, getHighlightColor());
        slave.setBackground(color);
    }

    public void hideIndicator(JTextField slave) {
        slave.setBackground(indicatorOriginalColor);
    }

    public Color getHighlightColor() {
        return hColor;
    }

    public void setHighlightColor(Color c) {
        hColor = c;
    }

    public void onOk() {
        // The cleaned text replaces the field's text, and then listeners for the
        // text.value.updated property are notified of the change.
        slave.setText(stripCtrlChars(inputField.getText()));
        slave.firePropertyChange("text.value.updated", false, true);
        hide();
    }

    public void hide() {
        // slave is null until the first show, so a hide before any edit only hides the window.
        if (slave != null) slave.setBackground(originalColor);
        super.hide();
    }

    public void onCancel() {
        // hide, called next, resets the background to the colour saved by show.
        slave.setBackground(Color.white);
        hide();
    }

    /**
     * Each match of the control character class pattern is replaced with nothing, and the result
     * is trimmed at both ends.
     */
    private String stripCtrlChars(String aString) {
        RE re = new RE("[:cntrl:]");
        re.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
        String str = re.subst(aString, "");
        return str.trim();
    }

    public void setWrapStyleWord(boolean flag) {
        inputField.setWrapStyleWord(flag);
    }

    /**
     * Stores the title used while this field is edited, then attaches the mouse listener.
     */
    public void registerSlave(JTextField f, String s) {
        inputFieldNames.put(f, s);
        registerSlave(f);
    }

    public void registerSlave(JTextField f) {
        f.addMouseListener(new ExtendedMouseAdapter(f));
    }

    /**
     * Per-field mouse listener: a double click opens the editor, and hovering shows the indicator
     * colour.
     */
    class ExtendedMouseAdapter extends MouseAdapter {
        JTextField textField;

        public ExtendedMouseAdapter(JTextField f) {
            textField = f;
        }

        public void mousePressed(MouseEvent e) {
            // getClickCount is 2 only on the second press of a double click, so single presses are
            // ignored, and disabled fields cannot be opened this way.
            if (e.getClickCount() == 2 && textField.isEnabled()) show(textField);
        }

        public void mouseEntered(MouseEvent e) {
            showIndicator(textField);
        }

        public void mouseExited(MouseEvent e) {
            hideIndicator(textField);
        }
    }
}
