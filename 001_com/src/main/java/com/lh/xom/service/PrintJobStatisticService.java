package com.lh.xom.service;

import java.io.File;

/**
 * The print job statistics of the XOM server (Spring bean "printJobStatisticService"), kept in the
 * XOM job directory.
 */
public class PrintJobStatisticService {
    private File jobDir;

    /**
     * The path is used as given; it is not checked to exist.
     */
    public void setJobDir(String aJobDir) {
        jobDir = new File(aJobDir);
    }
}
