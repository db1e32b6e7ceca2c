package com.lh.util;

import java.util.ResourceBundle;

public class Resources {
   
   private static ResourceBundle resourceBundle = null;
   
   // return the value to the given key
   // if the key is not found, return defValue
   public static String getResource(ResourceBundle res, String key, String defValue) {
      try {
         return  res.getString(key);         
      } catch(Exception ex) {
         return defValue;
      }
   }
   
   public static ResourceBundle getResourceBundle() {
	   return resourceBundle;
   }
   
   public static void setResourceBundle(ResourceBundle rb) {
	   resourceBundle = rb;
   }
}
