/*
 * Concurrent version of the decider runner. Each readable file in a directory, or the single file
 * given, gets its own thread. The thread reads the file's first 1 KB and runs the shared parser
 * and then the decider, printing all entries and the chosen one. main starts threads in batches of
 * MAX_OPEN_THREADS, waits for each batch, and finally joins the rest before printing totals.
 */
package com.welreren.oms.datatype.tst;

import com.welreren.oms.datatype.Configurator;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.decider.DataTypeParserDecider;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DataTypeParserWithDeciderConcurrencyTest implements Runnable {

	// ~ Static fields/initializers
	private static final int KB_1 = 1024;
	/**
	 * Static and shared by all threads; main sets both fields before any thread is started.
	 */
	private static DataTypeParser parser = null;
	private static DataTypeParserDecider decider = null;
	private static final int MAX_OPEN_THREADS = 100;

	/**
	 * The only per-thread state; run() reads this file.
	 */
	private File file = null;

	public DataTypeParserWithDeciderConcurrencyTest(File aFile) {
		this.file = aFile;
	}

	public void run() {
		// try-with-resources closes the stream even when parsing throws.
		try (FileInputStream fIn = new FileInputStream(file)) {
			byte[] header = new byte[KB_1];
			// Only up to the first 1024 bytes are read; the remaining bytes of the file are never
			// looked at.
			fIn.read(header, 0, KB_1);

			// determine the type from the header and the file URL
			URL url = file.toURL();
			List<DataTypeEntry> result = parser.parse(header, url);
			for (DataTypeEntry ent : result) {
				System.out.println(ent);
			}
			DataTypeEntry resultEntry = decider.decide(result);
			System.out.println("--> " + resultEntry + "\n");
			fIn.close();
		} catch (Throwable t) {
			// A failure is printed and ends only this thread, and the end message below is still
			// written.
			t.printStackTrace();
		}
		System.out.println("Parser for File : " + file.getAbsolutePath() + " ends");
	}

	public static void main(String[] args) throws Exception {
		File dataFile = new File(args[0]);

		Configurator configurator = Configurator.getDefault();
		parser = configurator.getParser();
		decider = configurator.getParserDecider();

		File[] dataFiles;
		if (dataFile.isDirectory()) {
			dataFiles = dataFile.listFiles(); // get Files from Dir
		} else {
			dataFiles = new File[1];
			dataFiles[0] = dataFile;
		}
		int count = 0;
		long start = System.currentTimeMillis();
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0;i < dataFiles.length;i++) {
			// Unreadable entries and directories get no thread and are not counted.
			if (dataFiles[i].isFile() && dataFiles[i].canRead()) {
				System.out.println("Parser for File #" + count + " : " + dataFiles[i].getAbsolutePath() + " starts");
				count++;
				Thread t = new Thread(new DataTypeParserWithDeciderConcurrencyTest(dataFiles[i]));
				t.start();
				threads.add(t);
				// Once 100 threads are running, all of them are joined before more are started, so
				// at most 100 run at a time.
				if (threads.size() > MAX_OPEN_THREADS -1) {
					// wait for the running batch before starting more threads
					for (Thread th : threads) {
						th.join();
					}
					threads = new ArrayList<Thread>();
				}
			}
		}
		// Waits for the final partial batch so that the totals are printed after every thread has
		// finished.
		for (Thread t : threads) {
			t.join();
		}
		System.out.println("done " + count + " files");
		System.out.println("in " + (System.currentTimeMillis() - start) / 1000.0 + " secs");
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param aFile
	 *            the file to set
	 */
	public void setFile(File aFile) {
		this.file = aFile;
	}
}
