// Stands in for JAI's com.sun.media.jai.codec.SeekableStream: image bytes that a decoder can read
// from any position; here simply held in memory.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Unlike JAI's, this stub is no InputStream and has no seek or read methods.
 */
public abstract class SeekableStream {

	private final byte[] data;

	SeekableStream(byte[] data) {
		this.data = data;
	}

	/** A fresh ImageIO stream over the bytes, positioned at the start. */
	ImageInputStream imageInput() {
		return new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
	}
}
