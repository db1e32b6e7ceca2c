/*
 * Describes RecognitionPanel to bean tools by exposing three properties and supplying color icons
 * from image resources.
 */
package com.lh.recognition;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class RecognitionPanelBeanInfo extends SimpleBeanInfo {
    // Bean descriptor information will be obtained from introspection.
    Class beanClass = RecognitionPanel.class;
    /**
     * loadImage resolves these resource names relative to this class; the mono names stay null, so
     * no monochrome icons are offered.
     */
    String iconColor16x16Filename = "Rec16.gif";
    String iconColor32x32Filename = "Rec.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    /**
     * font and xmlNode are write-only and returnValue is read-only, because each descriptor is
     * given only a setter or a getter name. If RecognitionPanel lacks a named method, the
     * IntrospectionException is printed and null is returned, which tells the Introspector to fall
     * back to reflection.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try{
            PropertyDescriptor _font = new PropertyDescriptor("font",
                beanClass,null,"setFont");

            PropertyDescriptor _returnValue = new PropertyDescriptor("returnValue",
                beanClass,"getReturnValue",null);

            PropertyDescriptor _xmlNode = new PropertyDescriptor("xmlNode",
                beanClass,null,"setXmlNode");

            PropertyDescriptor[] pds = new PropertyDescriptor[] {
                    _font,
                    _returnValue,
                    _xmlNode
            };
            return pds;
        }catch(IntrospectionException ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Unknown icon kinds, and kinds with no file name, return null.
     */
    @Override
    public Image getIcon(int iconKind) {
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
        case BeanInfo.ICON_COLOR_32x32:
            return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
        case BeanInfo.ICON_MONO_16x16:
            return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
        case BeanInfo.ICON_MONO_32x32:
            return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
        }
        return null;
    }
}
