// Stands in for Sun's com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi: jai-imageio-core's.
package com.sun.media.imageioimpl.plugins.tiff;

public class TIFFImageReaderSpi extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi {
}
