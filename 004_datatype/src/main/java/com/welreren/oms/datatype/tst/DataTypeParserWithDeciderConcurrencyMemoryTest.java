/*
 * Load test that starts TEST_SIZE threads, each parsing the bytes of "<?xml" without a URL through
 * one shared parser and decider and printing the decided entry. Threads run in batches of
 * MAX_OPEN_THREADS and are joined before the next batch starts. Any throwable in a worker exits
 * the JVM with status -1.
 */
package com.welreren.oms.datatype.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.decider.DataTypeParserDecider;

import java.util.ArrayList;
import java.util.List;

public class DataTypeParserWithDeciderConcurrencyMemoryTest implements Runnable {

	// ~ Static fields/initializers
	private static final int MAX_OPEN_THREADS = 300;
	private static final int TEST_SIZE = 100000;

	/**
	 * Shared by all worker threads; main assigns both fields before the first thread starts,
	 * because run() depends on them.
	 */
	private static DataTypeParser parser = null;
	private static DataTypeParserDecider decider = null;
	private String data = null;

	public DataTypeParserWithDeciderConcurrencyMemoryTest(String aData) {
		this.data = aData;
	}

	public void run() {
		try {
			byte[] header = data.getBytes();
			// A null URL gives the parser only the header bytes to work from.
			List<DataTypeEntry> result = parser.parse(header, null);
			for (DataTypeEntry ent : result) {
				System.out.println(ent);
			}
			DataTypeEntry resultEntry = decider.decide(result);
			System.out.println("--> " + resultEntry + "\n");
		} catch (Throwable t) {
			t.printStackTrace();
			// Ends the whole test process on the first failure instead of letting other threads
			// continue.
			System.exit(-1);
		} 
	}

	public static void main(String[] args) throws Exception {
		Configurator configurator = Configurator.getDefault();
		parser = configurator.getParser();
		decider = configurator.getParserDecider();

		int count = 0;
		long start = System.currentTimeMillis();
		List<Thread> threads = new ArrayList<Thread>();
		for (int i=0; i<TEST_SIZE; i++) {
			count++;
			Thread t = new Thread(new DataTypeParserWithDeciderConcurrencyMemoryTest("<?xml"));
			t.start();
			threads.add(t);
			// Joins after every 300 threads: 100000 iterations make 333 full batches, and the last
			// 100 threads are joined by the loop below.
			if (threads.size()>MAX_OPEN_THREADS-1) {
				for (Thread th : threads) {
					th.join();
				}
				threads = new ArrayList<Thread>();
			}
		}
		for (Thread t : threads) {
			t.join();
		}
		System.out.println("done " + count + " files");
		System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
	}
}
