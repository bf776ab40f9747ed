package ru.ralnerel.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream whose close does nothing, so a parser that closes its input leaves the socket open.
 */
public class NonCloseableStream extends FilterInputStream {
	public NonCloseableStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
	}
}
