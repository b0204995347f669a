// Stands in for JAI's com.sun.media.jai.codec.TIFFDecodeParam: TIFF decoding options (none used).
package com.sun.media.jai.codec;

public class TIFFDecodeParam implements ImageDecodeParam {
}
