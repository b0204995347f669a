// Stands in for JAI's javax.media.jai.JAI operation factory, for the operations the project runs:
// "scale" (AffineTransformOp), "lookup" (a colour table applied to each pixel) and "encode" (TIFF
// through jai-imageio-core's writer, pages as a sequence, with the extra tags in each page's metadata).
package javax.media.jai;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;
import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFTag;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.ImageIO;

public final class JAI {

	public static RenderedImage create(String op, ParameterBlock pb) {
		return create(op, pb, null);
	}

	public static RenderedImage create(String op, RenderedImage source, Object param) {
		return create(op, new ParameterBlock().addSource(source).add(param), null);
	}

	/**
	 * The hints argument is ignored in this stub, unlike JAI, which applies rendering hints such
	 * as a border extender.
	 */
	public static RenderedImage create(String op, ParameterBlock pb, RenderingHints hints) {
		RenderedImage source = pb.getRenderedSource(0);
		try {
			if (op.equalsIgnoreCase("scale"))
				return scale(source, pb.getFloatParameter(0), pb.getFloatParameter(1), pb.getFloatParameter(2),
						pb.getFloatParameter(3), (Interpolation) pb.getObjectParameter(4));
			if (op.equalsIgnoreCase("lookup"))
				return lookup(source, (LookupTableJAI) pb.getObjectParameter(0));
			if (op.equalsIgnoreCase("encode")) {
				// Parameter 1, the format name, is never read: this stub always writes TIFF, while
				// JAI's encode picks its codec by that name.
				encode(source, (OutputStream) pb.getObjectParameter(0), (TIFFEncodeParam) pb.getObjectParameter(2));
				return source;
			}
		} catch (IOException e) {
			throw new RuntimeException(op + ": " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("Unsupported operation " + op);
	}

	private static BufferedImage buffered(RenderedImage image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		WritableRaster raster = image.getColorModel().createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		image.copyData(raster);
		return new BufferedImage(image.getColorModel(), raster, image.getColorModel().isAlphaPremultiplied(), null);
	}

	private static RenderedImage scale(RenderedImage source, float xScale, float yScale, float xTrans, float yTrans,
			Interpolation interpolation) {
		AffineTransform t = new AffineTransform(xScale, 0, 0, yScale, xTrans, yTrans);
		// AffineTransformOp numbers nearest, bilinear and bicubic one above JAI's 0, 1, 2.
		return new AffineTransformOp(t, interpolation.type + 1).filter(buffered(source), null);
	}

	private static RenderedImage lookup(RenderedImage source, LookupTableJAI table) {
		Raster in = source.getData();
		int bands = table.data.length;
		BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(),
				bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		int[] pixel = new int[bands];
		for (int y = 0; y < in.getHeight(); y++)
			for (int x = 0; x < in.getWidth(); x++) {
				// Only band 0 of the source is looked up, in every table band; JAI looks up each
				// band of a multi-band source in its own table.
				int index = in.getSample(in.getMinX() + x, in.getMinY() + y, 0);
				for (int b = 0; b < bands; b++)
					pixel[b] = table.data[b][index] & 0xff;
				out.getRaster().setPixel(x, y, pixel);
			}
		return out;
	}

	private static void encode(RenderedImage first, OutputStream out, TIFFEncodeParam param) throws IOException {
		List<RenderedImage> pages = new ArrayList<RenderedImage>();
		pages.add(first);
		if (param.getExtraImages() != null)
			param.getExtraImages().forEachRemaining(page -> pages.add((RenderedImage) page));
		TIFFImageWriter writer = new TIFFImageWriter(new TIFFImageWriterSpi());
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		// Only PackBits is passed on; any other compression in the encode param leaves the
		// writer's defaults, whereas JAI's TIFF encoder also honours deflate and JPEG.
		if (param.getCompression() == BaselineTIFFTagSet.COMPRESSION_PACKBITS) {
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionType("PackBits");
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.prepareWriteSequence(null);
		for (RenderedImage page : pages) {
			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), writeParam);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
			for (com.sun.media.jai.codec.TIFFField field : param.getExtraFields())
				dir.addTIFFField(field.getImageIOField());
			if (param.getTileHeight() > 0)
				dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP),
						TIFFTag.TIFF_LONG, 1, new long[] { param.getTileHeight() }));
			writer.writeToSequence(new IIOImage(page, null, dir.getAsMetadata()), writeParam);
		}
		writer.endWriteSequence();
		ios.close();
	}
}
