// Stands in for Sun's com.sun.media.imageioimpl.plugins.tiff.TIFFImageReader: jai-imageio-core's
// TIFF reader, the same class renamed.
package com.sun.media.imageioimpl.plugins.tiff;

import javax.imageio.spi.ImageReaderSpi;

public class TIFFImageReader extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader {

	public TIFFImageReader(ImageReaderSpi spi) {
		super(spi);
	}
}
