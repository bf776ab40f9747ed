/*
 * Returns consecutive long ids starting at 1, one per call, per instance.
 */
package ru.ralnerel.util;

public class SimpleIdGenerator {
	private long currentId = 1;
	
	public long getNextId() {
		return currentId++;
	}
}
