// Stand-in for the maker's image helper (com.brarotro.tools.image): an AWT image as PNG bytes.
package com.brarotro.tools.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

	public static byte[] imageToByteArray(Image image) throws IOException {
		BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		buffered.getGraphics().drawImage(image, 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(buffered, "png", out);
		return out.toByteArray();
	}
}
