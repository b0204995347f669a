// Stands in for JAI's com.sun.media.jai.codec.TIFFEncodeParam: how JAI.create("encode") writes a
// TIFF (compression, pages after the first, strip height, extra tags).
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam {

	private int compression = 1;
	private Iterator extraImages;
	private int tileHeight = -1;
	private TIFFField[] extraFields = new TIFFField[0];

	public void setCompression(int compression) { this.compression = compression; }
	public int getCompression() { return compression; }
	public void setExtraImages(Iterator extraImages) { this.extraImages = extraImages; }
	public Iterator getExtraImages() { return extraImages; }

	/** The encoder always writes strips. */
	public void setWriteTiled(boolean writeTiled) { }

	/**
	 * tileWidth is dropped here, while JAI keeps both tile sizes.
	 */
	public void setTileSize(int tileWidth, int tileHeight) {
		this.tileHeight = tileHeight;
	}

	public int getTileHeight() { return tileHeight; }
	public void setExtraFields(TIFFField[] extraFields) { this.extraFields = extraFields; }
	public TIFFField[] getExtraFields() { return extraFields; }
}
