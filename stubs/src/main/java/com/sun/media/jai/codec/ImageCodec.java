// Stands in for JAI's com.sun.media.jai.codec.ImageCodec: finds the decoder of an image format
// ("gif", "tiff", ...) among ImageIO's readers (TIFF through jai-imageio-core or the JDK's).
package com.sun.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public abstract class ImageCodec {

	/**
	 * param is ignored in this stub, while JAI hands it to the decoder it creates.
	 */
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
		if (!readers.hasNext())
			throw new IllegalArgumentException("No decoder for " + name);
		ImageReader reader = readers.next();
		reader.setInput(src.imageInput());
		return new ImageDecoder(reader);
	}
}
