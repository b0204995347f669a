// Stands in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream: a SeekableStream over a byte array.
package com.sun.media.jai.codec;

public class ByteArraySeekableStream extends SeekableStream {

	public ByteArraySeekableStream(byte[] data) {
		super(data);
	}
}
