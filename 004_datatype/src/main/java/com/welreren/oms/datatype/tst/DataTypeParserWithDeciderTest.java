/*
 * Sequential runner for the default parser followed by the decider. For each readable file, it
 * reads the first 1 KB, parses it with the file URL, prints every candidate entry, and then prints
 * the single entry chosen by decide() after an arrow. It ends with the count and the elapsed
 * seconds.
 */
package com.welreren.oms.datatype.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.decider.DataTypeParserDecider;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;

public class DataTypeParserWithDeciderTest {

	// ~ Static fields/initializers
	private static final int KB_1 = 1024;

	// ~ Methods
	// ----------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		FileInputStream fIn = null;
		byte[] header = new byte[KB_1];

		File dataFile = new File(args[0]);
		try {
			Configurator configurator = Configurator.getDefault(); 
			DataTypeParser parser = configurator.getParser();
			// Both objects come from the same Configurator.getDefault() instance and are reused
			// for every file.
			DataTypeParserDecider decider = configurator.getParserDecider();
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
				if (dataFiles[i].isFile() && dataFiles[i].canRead()) {
					count++;
					fIn = new FileInputStream(dataFiles[i]);
					// At most 1024 bytes go into the shared header array for each file.
					fIn.read(header, 0, KB_1);

					// determine the type from the header and the file URL
					URL url = dataFiles[i].toURL();
					List<DataTypeEntry> result = parser.parse(header, url);
					for (DataTypeEntry ent : result) {
						System.out.println(ent);
					}
					// The decider receives the full candidate list returned by the parser and
					// returns one entry, which is printed on its own line.
					DataTypeEntry resultEntry = decider.decide(result);
					System.out.println("--> " + resultEntry + "\n");
					fIn.close();
				}
			}
			System.out.println("done " + count + " files");
			System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
		} finally {
			try {
				// Runs even after an exception; if no file was opened, fIn is null and the failure
				// is ignored.
				fIn.close();
			} catch (Throwable ignore) {
			}
		}
	}
}
