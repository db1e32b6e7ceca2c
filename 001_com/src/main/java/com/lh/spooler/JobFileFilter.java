/*
 * Accepts only the file named after the directory's last path component plus ".xml", ignoring
 * case; for example, directory ".../1234" accepts "1234.xml".
 */
package com.lh.spooler;

import java.io.File;
import java.io.FilenameFilter;

public class JobFileFilter implements FilenameFilter {

	public JobFileFilter() {
		super();
	}

	public boolean accept(File dir, String name) {
		
		int lastSep = dir.getAbsolutePath().lastIndexOf(File.separator) + 1;

		String JobIDString = dir.getAbsolutePath().substring(lastSep,
				dir.getAbsolutePath().length());

		return (name.equalsIgnoreCase(JobIDString + ".xml"));

	}

}
