// Stands in for JAI's com.sun.media.jai.codec.MemoryCacheSeekableStream: a SeekableStream over the
// bytes of an InputStream, read into memory.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public class MemoryCacheSeekableStream extends SeekableStream {

	/**
	 * Reads the whole stream here at once, unlike JAI's, which caches bytes only as they are read.
	 */
	public MemoryCacheSeekableStream(InputStream in) throws IOException {
		super(in.readAllBytes());
	}
}
