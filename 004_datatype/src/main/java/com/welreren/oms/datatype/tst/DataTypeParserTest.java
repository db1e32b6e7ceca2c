/*
 * Command-line runner for the default type parser. It reads the first 1 KB of a file, or of each
 * readable file in a directory, and prints the entries returned for those bytes and the file URL.
 * It ends with the file count and the elapsed seconds.
 */
package com.welreren.oms.datatype.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;

public class DataTypeParserTest {

	// ~ Static fields/initializers
	private static final int KB_1 = 1024;

	// ~ Methods
	// ----------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		FileInputStream fIn = null;
		// One 1 KB buffer is reused for every file, and each read fills at most 1024 bytes of it.
		byte[] header = new byte[KB_1];

		File dataFile = new File(args[0]);
		try {
			DataTypeParser parser = Configurator.getDefault().getParser();
			File[] dataFiles;
			if (dataFile.isDirectory()) {
				dataFiles = dataFile.listFiles(); // get Files from Dir
			} else {
				dataFiles = new File[1];
				dataFiles[0] = dataFile;
			}
			int count = 0;
			long start = System.currentTimeMillis();
			for (int i = 0;i < dataFiles.length;i++) {
				System.out.println("File #" + count + " : " + dataFiles[i].getAbsolutePath());
				// Entries that are not readable files are only listed by the line above and are
				// not counted, which differs from the spooler runner, where such entries abort the
				// run.
				if (dataFiles[i].isFile() && dataFiles[i].canRead()) {
					count++;
					fIn = new FileInputStream(dataFiles[i]);
					fIn.read(header, 0, KB_1);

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
			System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
		} finally {
			try {
				// Covers the case where an exception leaves a stream open; a null fIn, when no
				// file was read, ends in the ignored catch.
				fIn.close();
			} catch (Throwable ignore) {
			}
		}
	}
}
