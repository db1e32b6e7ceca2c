/*
 * Command-line check of the spooler parser. It reads the first 2 KB of one file, or of each entry
 * in a directory, and passes those bytes with the file's URL to the parser from
 * Configurator.getParserForSpooler(). It prints every returned entry, then the file count and the
 * elapsed seconds. Unlike the other runners, a missing or unreadable file throws and ends the
 * whole run.
 */
package com.welreren.oms.datatype.spooler.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;

/**
 * Command line usage
 * arg0 can be a file or a directory. Will work on all files.
 */
public class DataTypeParserForSpoolerServiceTest {

	// ~ Static fields/initializers
	private static final int KB_X = 2 * 1024;

	// ~ Methods
	// ----------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		FileInputStream fIn = null;
		byte[] header = new byte[KB_X];

		File dataFile = new File(args[0]);

		try {
			DataTypeParser parser = Configurator.getDefault().getParserForSpooler();
			File[] dataFiles;
			if (dataFile.isDirectory()) {
				// listFiles is not recursive, and subdirectories in the listing are passed over by
				// the isFile check below.
				dataFiles = dataFile.listFiles(); // get Files from Dir
			} else {
				dataFiles = new File[1];
				dataFiles[0] = dataFile;
			}
			int count = 0;
			long start = System.currentTimeMillis();
			for (int i = 0;i < dataFiles.length;i++) {
				// count is printed before it is incremented, so the number is the count of files
				// already processed, and a directory entry shows the next file's number.
				System.out.println("File #" + count + " : " + dataFiles[i].getAbsolutePath());
				if (!dataFiles[i].exists()) {
					throw new Exception(dataFiles[i].getAbsolutePath() + " doesn't exist");
				}
				if (dataFiles[i].isFile()) {
					if (!dataFiles[i].canRead()) {
						throw new Exception(dataFiles[i].getAbsolutePath() + " isn't readable");
					}
					count++;
					fIn = new FileInputStream(dataFiles[i]);
					// A single read fills at most KB_X bytes; the header array is allocated once
					// and shared by all files.
					fIn.read(header, 0, KB_X);

					// determine the type from the header and the file URL
					URL url = dataFiles[i].toURL();
					List<DataTypeEntry> result = parser.parse(header, url);
					for (DataTypeEntry ent : result) {
						System.out.println(ent);
					}
					fIn.close();
				}
			}
			System.out.println("done " + count + " files");
			// Milliseconds divided by 1000.0 give fractional seconds, for example 1500 ms prints
			// as 1.5.
			System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
		} finally {
			try {
				// If no file was opened, fIn is still null; the resulting exception is swallowed
				// here, as is any close error.
				fIn.close();
			} catch (Throwable ignore) {
			}
		}
	}
}
