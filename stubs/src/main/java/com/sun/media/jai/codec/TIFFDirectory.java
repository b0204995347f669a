// Stands in for JAI's com.sun.media.jai.codec.TIFFDirectory: the tags of one page of a TIFF, read
// from the page's metadata with jai-imageio-core's TIFF reader.
package com.sun.media.jai.codec;

import java.io.IOException;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;

public class TIFFDirectory {

	private final com.github.jaiimageio.plugins.tiff.TIFFDirectory dir;

	public TIFFDirectory(SeekableStream stream, int page) throws IOException {
		TIFFImageReader reader = new TIFFImageReader(new TIFFImageReaderSpi());
		reader.setInput(stream.imageInput());
		dir = com.github.jaiimageio.plugins.tiff.TIFFDirectory.createFromMetadata(reader.getImageMetadata(page));
	}

	/** The field of the tag, or null if the page has none. */
	public TIFFField getField(int tag) {
		com.github.jaiimageio.plugins.tiff.TIFFField field = dir.getTIFFField(tag);
		return field == null ? null : new TIFFField(field);
	}

	public long getFieldAsLong(int tag) {
		return dir.getTIFFField(tag).getAsLong(0);
	}
}
