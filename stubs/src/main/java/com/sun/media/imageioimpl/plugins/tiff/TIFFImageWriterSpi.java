// Stands in for Sun's com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi: jai-imageio-core's.
package com.sun.media.imageioimpl.plugins.tiff;

public class TIFFImageWriterSpi extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi {
}
