// Stands in for Sun's com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter: jai-imageio-core's
// TIFF writer, the same class renamed.
package com.sun.media.imageioimpl.plugins.tiff;

import javax.imageio.spi.ImageWriterSpi;

public class TIFFImageWriter extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter {

	public TIFFImageWriter(ImageWriterSpi spi) {
		super(spi);
	}
}
