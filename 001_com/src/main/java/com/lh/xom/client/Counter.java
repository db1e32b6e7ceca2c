/*
 * Returns 0, 1, 2 and onward from one static count shared by all callers, one caller at a time.
 */
package com.lh.xom.client;

public class Counter {

	private static int counter;

	public synchronized static int next() {
		return counter++;
	}
}
