/*
 * Renders table cells so they look like header cells, using the look-and-feel's header border and
 * background, with centred content. Each call sets the icon, text, alignment and enabled state
 * again on the single shared component, and the showIcon and showText flags decide what appears.
 */
package com.lh.gui.component.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class IconableRenderer extends DefaultTableCellRenderer
{

    private boolean showIcon;
    private boolean showText;
    private Icon    icon;

    public IconableRenderer(boolean showIcon)
    {
        this.showIcon = showIcon;
        this.showText = true;
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));        //$NON-NLS-1$
        setBackground(UIManager.getColor("TableHeader.background"));        //$NON-NLS-1$
    }

    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        // The icon is drawn only while showIcon is on, and it can still be null if setRendererIcon
        // was never called.
        Icon icon = showIcon ? getRendererIcon() : null;
        setIcon(icon);
        // Empty text for a null value or while text is switched off; otherwise the value's
        // toString.
        setText((value == null || !isShowText()) ? 
                "" :        //$NON-NLS-1$
                value.toString());
        setHorizontalAlignment(SwingConstants.CENTER);
        // Greys the cell out whenever the table itself is disabled.
        setEnabled(table.isEnabled());
        
        return this;
    }
    
    
    public Icon getRendererIcon()
    {
        return icon;
    }

    /**
     * @param icon new icon
     */
    public void setRendererIcon(Icon icon)
    {
        this.icon = icon;
    }
    
    public void showTextEnabled()
    {
        this.showText = true;
    }


    public void showTextDisabled()
    {
        this.showText = false;
    }


    public boolean isShowText()
    {
        return showText;
    }

    
    public boolean isShowIcon()
    {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon)
    {
        this.showIcon = showIcon;
    }    
}
