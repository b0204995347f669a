// Stands in for JAI's com.sun.media.jai.codec.TIFFField: one TIFF tag with its type, count and
// data (long[][] for RATIONAL, char[] for SHORT, ...), held as jai-imageio-core's TIFFField.
package com.sun.media.jai.codec;

import com.github.jaiimageio.plugins.tiff.TIFFTag;

public class TIFFField {

	private final com.github.jaiimageio.plugins.tiff.TIFFField field;

	public TIFFField(int tag, int type, int count, Object data) {
		this(new com.github.jaiimageio.plugins.tiff.TIFFField(new TIFFTag("Tag" + tag, tag, 1 << type), type, count, data));
	}

	TIFFField(com.github.jaiimageio.plugins.tiff.TIFFField field) {
		this.field = field;
	}

	/** The jai-imageio-core field, for the encoder. */
	public com.github.jaiimageio.plugins.tiff.TIFFField getImageIOField() {
		return field;
	}

	public long[] getAsRational(int index) {
		return field.getAsRational(index);
	}
}
