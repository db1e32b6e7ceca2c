/*
 * Repeats the parsing of the bytes "<?xml", without a URL, 100000 times on one parser, printing
 * each result and the total time.
 */
package com.welreren.oms.datatype.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;

import java.net.URL;
import java.util.List;

public class DataTypeParserWithMemoryObjectTest {

	// ~ Methods
	// ----------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		// Stays null, so each parse call depends only on the header bytes.
		URL url = null;
		DataTypeParser parser = Configurator.getDefault().getParser();
		long start = System.currentTimeMillis();
		long size = 100000;
		for (int i=0; i<size; i++) {
			System.out.println("#" + i + " : ");
			// A new byte array is created on every iteration.
			byte[] header = "<?xml".getBytes();
			List<DataTypeEntry> result = parser.parse(header, url);
			for (DataTypeEntry ent : result) {
				System.out.println(ent);
			}
		}
		System.out.println("done " + size + " files");
		System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
	}
}
