/*
 * Shows a modal dialog that lets the user pick one entry from a scrollable list, with OK and
 * Cancel buttons below it. A caller fills the list with setItems, can preselect an entry with
 * setSelectedItem or setSelectedDriverDescriptor, then calls show, which returns once the dialog
 * is disposed; isSet and getSelectedItem then give the outcome. OK (button, Enter release or
 * double-click) sets the flag to true and Cancel (button or Escape release) sets it to false, and
 * both dispose the dialog. All visible texts come from the resource bundle with built-in
 * fallbacks, and setResourceBundle rebuilds the layout with the new texts.
 */
package com.lh.gui.chooser;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.layout.Sizes;
import com.lh.gui.MinimumSizeListener;
import com.lh.gui.SimpleKeyAdapter;
import com.lh.util.Resources;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.Border;

/**
 * Dialog to choose an item from a list.
 *
 */
public class ItemChooserDialog extends JDialog
{
    /**
     * Fallback texts, used by getResource when the bundle gives nothing for the matching key.
     */
    public static final String TITLE               = "!Choose...";
    public static final String TITLE_KEY           = "common.choose...";

    public static final String OK                  = "!Ok";
    public static final String OK_KEY              = "common.ok";

    public static final String CANCEL              = "!Cancel";
    public static final String CANCEL_KEY          = "common.cancel";

    private static final Size SPAN_WIDGETS_BUTTON = Sizes.dluY(5);
    private static final Border BORDER_DIALOG_DEFAULT = Borders.TABBED_DIALOG_BORDER;


    /**
     * Static, so it is shared by every instance: the first init stores 300x300 here and later
     * dialogs reuse that same Dimension.
     */
    private static Dimension componentDimension;

    private static final boolean COMPONENT_RESIZEABLE   = true;
    private static final int COMPONENT_HEIGHT           = 300;
    private static final int COMPONENT_WIDTH            = 300;
    private static final int COMPONENT_MIN_HEIGHT       = 300;
    private static final int COMPONENT_MIN_WIDTH        = 300;



    private ResourceBundle resourceBundle;


    /**
     * Result flag read through isSet; only onOk makes it true, and each construction and onCancel
     * reset it to false.
     */
    private boolean set ;

    private JButton buttonOk;
    private JButton buttonCancel;
    private JList   itemList;

    public ItemChooserDialog(Dialog aOwner,ResourceBundle aResourceBundle)
    {
        super(aOwner,true);
        init(aResourceBundle);
    }

    public ItemChooserDialog(Frame aOwner,ResourceBundle aResourceBundle)
    {
        super(aOwner,true);
        init(aResourceBundle);
    }

    /**
     * Order matters: the bundle must be stored before init reads the title, and the buttons must
     * exist before createGUI places them.
     */
    private void init(ResourceBundle aResourceBundle)
    {
        this.resourceBundle = aResourceBundle;
        this.set = false;
        init();
        initKeyControl();
        initWidgets     ();
        getContentPane().add(createGUI());
    }

    private void init()
    {
        super.setTitle(getTitleText());
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Created only when still null, so the size is built once for all instances.
        componentDimension = componentDimension == null ? new Dimension(COMPONENT_WIDTH,COMPONENT_HEIGHT) : componentDimension;
        setSize(componentDimension);
        setResizable(COMPONENT_RESIZEABLE);
        // Both minimums are 300, so the height-then-width argument order has no effect here.
        addComponentListener(new MinimumSizeListener(COMPONENT_MIN_HEIGHT,COMPONENT_MIN_WIDTH));
        Component owner = getOwner();
        // Without an owner, the dialog is positioned relative to its own root pane instead.
        owner           = owner != null ? owner     : 
                        getRootPane();
        setLocationRelativeTo(owner);
    }

    private void initKeyControl()
    {
        SimpleKeyAdapter keyContr = new SimpleKeyAdapter()
        {
            public void onEnterPressed()
            {
                // Enter press only shows the OK button as pressed; the click, and so onOk, happens
                // on release through doClick, which fires the button's action listener.
                buttonOk.getModel().setPressed(true);
            }

            public void onEnterReleased()
            {
                buttonOk.doClick();
            }


            public void onEscapePressed()
            {
                // Same press/release split as Enter, but routed to the Cancel button and onCancel.
                buttonCancel.getModel().setPressed(true);
            }

            public void onEscapeReleased()
            {
                buttonCancel.doClick();
            }
        };
        keyContr.attach(getRootPane());

    }

    private void initWidgets()
    {
        buttonOk  = new JButton(getButtonOkText());
        buttonOk .addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onOk();
                }
            }
        );
        buttonCancel = new JButton(getButtonCancelText());
        buttonCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onCancel();
                }
            }
        );
        itemList = createItemList();
        itemList.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // Exactly two clicks confirm the current selection; a third click in the same
                // burst reports a count of 3 and is ignored.
                if (2 == e.getClickCount())
                {
                    onOk();
                }
            }
        });
    }

    private JList createItemList()
    {
        // setItems casts the model back to BatchAddListModel, so this list must keep that model
        // type.
        return new JList(new BatchAddListModel())
        {
            public void setSelectedIndex(int index)
            {
                // Every programmatic index selection, including those made by setSelectedItem,
                // also scrolls that row into view.
                super.setSelectedIndex(index);
                ensureIndexIsVisible(index);
            }
        };
    }

    private JScrollPane createScrollPane(Component aComponent)
    {
        return new JScrollPane(aComponent, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    private JPanel createGUI()
    {
        ColumnSpec[] columns = 
        {
            new ColumnSpec("fill:default:grow"),
        };
        // First row holds the list and takes all spare height (weight 1.0), the middle row is the
        // gap from getWidgetButtonSpan, the last holds the button bar.
        RowSpec[] rows =
        {
            new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0),
            new RowSpec(getWidgetButtonSpan()),
            new RowSpec(Sizes.DEFAULT),
        };
        FormLayout layout = new FormLayout(columns, rows);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(getDialogBorder());
        CellConstraints cc = new CellConstraints();
        // Wraps the same list in a new scroll pane on each call, so updateGUI keeps the list, its
        // items and its selection.
        builder.add(createScrollPane(itemList), cc.xy(1,1));
        JPanel buttons = ButtonBarFactory.buildOKCancelBar(buttonOk,buttonCancel);
        builder.add(buttons, cc.xy(1,3));
        return builder.getPanel();
    }


    /**
     * Rebuilds the content pane with the current bundle's texts, then init applies the title again
     * and resets the size to the shared dimension.
     */
    public void updateGUI()
    {
        buttonOk    .setText(getResource(OK_KEY,OK));
        buttonCancel.setText(getResource(CANCEL_KEY,CANCEL));
        Container contentPane = getContentPane();
        contentPane.removeAll();
        contentPane.add(createGUI());
        init();
    }

    public String getResource(String key,String defValue)
    {
        return Resources.getResource(resourceBundle,key,defValue);
    }

    public void setResourceBundle(ResourceBundle bundle)
    {
        this.resourceBundle = bundle;
        updateGUI();
    }

    public ResourceBundle getResourceBundle()
    {
        return resourceBundle;
    }


    protected String getButtonOkText()
    {
        return getResource(OK_KEY,OK);
    }

    protected String getButtonCancelText()
    {
        return getResource(CANCEL_KEY,CANCEL);
    }

        protected String getTitleText()
    {
        return getResource(TITLE_KEY,TITLE);
    }

    /**
     * Because the dialog is modal, dispose lets the pending show call return, after which the
     * caller reads isSet.
     */
    public void onOk()
    {
        set = true;
        dispose();
    }

    public void onCancel()
    {
        set = false;
        dispose();
    }

    /**
     * Clears the old entries before setting the new ones.
     */
    public void setItems(Collection aItems)
    {
        BatchAddListModel model = (BatchAddListModel)itemList.getModel();
        model.clear();
        model.setElements(aItems);
    }

    public boolean isSet()
    {
        return set;
    }

    public Object getSelectedItem()
    {
        return itemList.getSelectedValue();
    }

    /**
     * Matches by exact runtime class, not equals: the first entry whose class is the descriptor's
     * class is selected. A null descriptor or no match leaves the selection as it is.
     */
    public void setSelectedDriverDescriptor(AbstractPrinterDriverDescriptor aDescriptor)
    {
        if (aDescriptor != null)
        {
            ListModel model = itemList.getModel();
            int n = model.getSize();
            for (int i = 0; i < n; i++)
            {
                Object item = model.getElementAt(i);
                if (item.getClass().equals(aDescriptor.getClass()))
                {
                    setSelectedItem(item);
                    return;
                }
            }
        }
    }

    public void setSelectedItem(Object aSelectedItem)
    {
        // The true flag asks the list to scroll to the entry; a null argument clears the
        // selection.
        itemList.setSelectedValue(aSelectedItem,true);
    }

    public void show()
    {
        // Positions the dialog again on each showing; with no owner, Swing centres it on the
        // screen.
        setLocationRelativeTo(getOwner());
        super.show();
    }


    /**
     * createGUI takes the border and the list-to-buttons gap from these public getters, so a
     * subclass can change the layout by overriding them.
     */
    public Border getDialogBorder()
    {
        return BORDER_DIALOG_DEFAULT;
    }


    public Size getWidgetButtonSpan()
    {
        return SPAN_WIDGETS_BUTTON;
    }

}
