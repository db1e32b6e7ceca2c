/*
 * Describes ChoiceList to JavaBeans builder tools: which properties to expose, each bound to
 * explicitly named getter and setter methods, and which icon files represent the bean. A tool
 * calls getPropertyDescriptors and getIcon through introspection. A null result from
 * getPropertyDescriptors lets the tool fall back to automatic analysis, and a null from getIcon
 * means no icon.
 */
package com.lh.recognition;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ChoiceListBeanInfo extends SimpleBeanInfo
{

  /**
   * Target class for every descriptor; the method names below are looked up on it.
   */
  Class beanClass = ChoiceList.class;
  /**
   * Icon files are loaded by loadImage relative to this class; all four names are set, so every
   * icon kind is attempted.
   */
  String iconColor16x16Filename = "ChoiceList16.gif";
  String iconColor32x32Filename = "CHOICELIST32.gif";
  String iconMono16x16Filename = "SWChoiceList16.gif";
  String iconMono32x32Filename = "SWCHOICELIST32.gif";

  public ChoiceListBeanInfo () {
  }
/**
 * A null read or write method name makes a property write-only or read-only: list, choiceList and
 * font can only be set, and their asArray and asVector forms can only be read. If any named method
 * is not found on ChoiceList, the PropertyDescriptor constructor throws IntrospectionException.
 */
public PropertyDescriptor[] getPropertyDescriptors() {
  try {
    PropertyDescriptor _choiceList = new PropertyDescriptor ( "choiceList", beanClass,
                                                   null, "setChoiceList" );
    PropertyDescriptor _choiceListasArray = new PropertyDescriptor ( "choiceListasArray", beanClass,
                                                   "getChoiceListasArray", null );
    PropertyDescriptor _choiceListasVector = new PropertyDescriptor ( "choiceListasVector", beanClass,
                                               "getChoiceListasVector", null );
    PropertyDescriptor _choiceListLabel = new PropertyDescriptor ( "choiceListLabel", beanClass,
                                               "getChoiceListLabel", "setChoiceListLabel" );
    PropertyDescriptor _dialogTitle = new PropertyDescriptor ( "dialogTitle", beanClass,
                                               "getDialogTitle", "setDialogTitle" );
    _dialogTitle.setDisplayName("DialogTitle");
    _dialogTitle.setShortDescription("Title for the add Dialog");

    PropertyDescriptor _font = new PropertyDescriptor ( "font", beanClass,
                                                   null, "setFont" );
    PropertyDescriptor _list = new PropertyDescriptor ( "list", beanClass,
                                                    null, "setList" );
    PropertyDescriptor _listasArray = new PropertyDescriptor ( "listasArray", beanClass,
                                                    "getListasArray", null );
    PropertyDescriptor _listasVector = new PropertyDescriptor ( "listasVector", beanClass,
                                                "getListasVector", null );
    PropertyDescriptor _listVisible = new PropertyDescriptor ( "listVisible", beanClass,
                                                "isListVisible", "setListVisible" );
    PropertyDescriptor _singleMode = new PropertyDescriptor ( "singleMode", beanClass,
                                                                "isSingleMode", "setSingleMode" );
    _singleMode.setDisplayName("SingleMode");
    _singleMode.setShortDescription("SingleMode");

    PropertyDescriptor _standard = new PropertyDescriptor ( "standard", beanClass,
                                                    "getStandard", "setStandard" );
    _standard.setDisplayName("Standard");
    _standard.setShortDescription("Standard");

    PropertyDescriptor _standardLabel = new PropertyDescriptor ( "standardLabel", beanClass,
                                          "getStandardLabel", "setStandardLabel" );
    PropertyDescriptor _standardVisible = new PropertyDescriptor ( "standardVisible", beanClass,
                                                      "isStandardVisible", "setStandardVisible" );
    _standardVisible.setDisplayName("StandardVisible");
    _standardVisible.setShortDescription("StandardVisible");


    PropertyDescriptor[] pds = new PropertyDescriptor[] {
      _choiceList,
      _choiceList,
      _choiceListasArray,
      _choiceListasVector,
      _choiceListLabel,
      _dialogTitle,
      _font,
      _list,
      _list,
      _listasArray,
      _listasVector,
      _listVisible,
      _singleMode,
      _standard,
      _standardLabel,
      _standardVisible};
   return pds;
  }
  catch ( IntrospectionException ex ) {
    // On a lookup failure the trace is printed and null is returned, which under the BeanInfo
    // contract tells the tool to find properties by automatic introspection instead.
    ex.printStackTrace();
    return null;
  }
}
  /**
   * Maps each of the four standard BeanInfo icon kinds to its file. loadImage yields null when the
   * file cannot be loaded, and any other iconKind also gives null, meaning no icon.
   */
  public Image getIcon ( int iconKind ) {
    switch ( iconKind ) {
      case BeanInfo.ICON_COLOR_16x16:
        return (iconColor16x16Filename != null) ? loadImage ( iconColor16x16Filename ) : null;

      case BeanInfo.ICON_COLOR_32x32:
        return (iconColor32x32Filename != null) ? loadImage ( iconColor32x32Filename ) : null;

      case BeanInfo.ICON_MONO_16x16:
        return (iconMono16x16Filename != null) ? loadImage ( iconMono16x16Filename ) : null;

      case BeanInfo.ICON_MONO_32x32:
        return (iconMono32x32Filename != null) ? loadImage ( iconMono32x32Filename ) : null;
   default:
      return null;
    }
 }
}
