// Stands in for JAI's com.sun.media.jai.codec.ImageDecodeParam: the type of a decoder's options.
package com.sun.media.jai.codec;

public interface ImageDecodeParam {
}
