package com.lh.xom.util;

import de.welreren.util.SleepUtil;

/**
 * Lets a sleep or wait of XOMSUtil end early; the XOM server's name for SleepUtil.InterruptController.
 */
public interface InterruptController extends SleepUtil.InterruptController {
}
