/*
 * Callback through which LanguagePanel reports the locale selected in its combo box.
 */
package com.lh.gui;

import java.util.Locale;

public interface LanguageListener {
    public void languageChanged(Locale l);
}
