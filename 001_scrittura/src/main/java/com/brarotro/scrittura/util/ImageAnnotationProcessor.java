package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.LocalIpiDocmgrFactory;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.DocmgrScritturaProxy;
import com.brarotro.scrittura.remote.DocmgrScritturaProxyHome;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.dom.AbstractDomParserObject;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.brarotro.workflow.remote.WorkflowClientLocal;
import com.brarotro.workflow.remote.WorkitemLocal;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageReader;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;
import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.MemoryCacheSeekableStream;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ImageAnnotationProcessor {
	private static Category log = Category
			.getInstance(ImageAnnotationProcessor.class);

	private RenderedImage signatureImage;
	private RenderedImage[] pages;
	private float averageIntensity = 0.2f;
	private ArrayList signaturePoints = new ArrayList();
	private AffineTransform inverseTransform;
	private int noPages;
	private Vector extraImages;
	private float scaleX;
	private float scaleY;
	private int docResX = 300; // default resolution
	private int docResY = 300;
	private int imageResX = 300;
	private int imageResY = 300;
	private float viewerWidth;
	private float viewerHeight;
	private Integer resourceId;
	private boolean setdefault = false;
	private ResourceLocalHome resHome;
	public String item;
	public String dest;
	private String user;
	private String signature;
	private String sigFileExtension;
	private boolean isTif = true;
	private ProductInstanceLocal pi;
	private String minIsBlack = "false";

	public ImageAnnotationProcessor(String defaultCRID, String annotationXML)
			throws Exception{
		LocalIpiDocmgrFactory dmf = IpiDocmgrFactoryUtil.getFactory();
		resHome = dmf.getResourceLocalHome();

		getXMLTagValue(annotationXML);
		WorkflowClientLocal client = IpiWorkflowFactoryUtil.getFactory()
				.getWorkflowClientLocalHome().create();
		ActivityItemLocal acti = null;
		WorkitemLocal wi = null;
		// format should be like WorkflowCRID.activityPK
		if (item != null && !item.equals("")) { // if passed get the pi
			if (item.indexOf(".") > 0) {
				acti = client.getActivityItemLocal(item);
				wi = acti.getWorkitemLocal();
				pi = (ProductInstanceLocal) wi.getRemoteItem();

			} else {
				pi = IpiScritturaFactoryUtil.getFactory()
						.getProductInstanceLocalHome().findByCommonRefId(item);
			}
		} else {
			item = defaultCRID;
			pi = IpiScritturaFactoryUtil.getFactory()
					.getProductInstanceLocalHome().findByCommonRefId(item);
		}
	}

	public ProductInstanceLocal getProductInstance() {
		return pi;
	}

	public void annotate() throws Exception {
		try {
			int version = -1;

			URL sigUrl = null;
			log.debug(" user = " + user);
			log.debug(" viewerWidth = " + viewerWidth + " viewerHeight = "
					+ viewerHeight);

			// signature
			log.debug(" signature = " + signature);
			try {
				Class sslProvider = Class
						.forName("com.sun.net.ssl.internal.ssl.Provider");
				if (null != sslProvider)
					Security.addProvider((Provider) sslProvider.newInstance());
			} catch (Exception exc) {
				if (!(exc instanceof ClassNotFoundException))
					log.error("Cannot instantiate com.sun.net.ssl.internal.ssl.Provider ", exc);
			}

			URL tmpUrl = new URL(signature);
			String port = ScritturaConfig.getInstance().getLocalPort();
			String path = tmpUrl.getPath();
			sigUrl = new URL("http://localhost:" + port + path);

			if (signature.endsWith("gif"))
				sigFileExtension = "gif";
			else if (signature.endsWith("tif"))
				sigFileExtension = "tif";
			else
				log.error("Problem with signature file extension! "
						+ sigFileExtension);
			long time = System.currentTimeMillis(); // profiling

			// Read signature image into memory.
			InputStream sigUrlInputStream = sigUrl.openStream();
			SeekableStream sigFile = new MemoryCacheSeekableStream(
					sigUrlInputStream);

			ImageDecoder sigDecoder;
			if (sigFileExtension.equals("gif"))
				sigDecoder = ImageCodec.createImageDecoder("gif", sigFile, null);
			else
				sigDecoder = ImageCodec
						.createImageDecoder("tiff", sigFile, null);
			signatureImage = sigDecoder.decodeAsRenderedImage(0);

			// doc
			// copy image data into memory
			ResourceLocal srcDocRes = resHome.findByPrimaryKey(resourceId);
			version = srcDocRes.getCurrentVersion();
			log.debug(" version = " + version);
			FileData fd = srcDocRes.getFileVersion(version, false);
			byte[] imageData = fd.getData();

			// now decide by doctype - if it starts with pdf, then do pdf way
			// otherwise decode as tif
			String check = new String(imageData, 0, 4);
			log.debug("check = " + check);

			if (check.equalsIgnoreCase("%PDF"))
				isTif = false;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			if (isTif) {
				SeekableStream docFile = new ByteArraySeekableStream(imageData);

				TIFFDecodeParam decodeParam = null;
				ImageDecoder docDecoder = ImageCodec.createImageDecoder("tiff",
						docFile, decodeParam);
				noPages = docDecoder.getNumPages();
				pages = new RenderedImage[noPages];

				int pageNo = 0;
				if (signaturePoints.size() > 0) {
					pageNo = ((SignaturePoint) signaturePoints.get(0)).pageNo;
					if ((signaturePoints.size() > 1 && System.getProperty("scrittura.allowMultipleSigns") == null)
							|| (signaturePoints.size() > 1 && System.getProperty("scrittura.allowMultipleSigns") != null && System
									.getProperty("scrittura.allowMultipleSigns")
									.length() == 0))
						throw new IllegalArgumentException(
								"Too many signature points: "
										+ signaturePoints.size());
				}

				// read all pages from source tif, even if not necessary, in
				// order to
				// keep them in destination tiff
				RenderedImage image = null;
				TIFFDirectory dir = new TIFFDirectory(docFile, pageNo);
				if (!"".equals(minIsBlack)) {
					log
							.debug("minIsBlack forced to " + minIsBlack);
				} else {
					minIsBlack = (0L != dir
							.getFieldAsLong(262)) ? "true"
							: "false";
					log
							.debug("TIFF dictionary says minIsBlack is "
									+ minIsBlack);
				}
				boolean checkUnit = true;
				if (null != dir.getField(282)) {
					long a = dir.getField(
							282)
							.getAsRational(0)[0];
					long b = dir.getField(
							282)
							.getAsRational(0)[1];
					docResX = (int) (a / b);
				} else {
					checkUnit = false;
					log.debug("TIFF_X_RESOLUTION not set in image");
				}
				if (null != dir.getField(283)) {
					long a = dir.getField(
							283)
							.getAsRational(0)[0];
					long b = dir.getField(
							283)
							.getAsRational(0)[1];
					docResY = (int) (a / b);
				} else {
					checkUnit = false;
					log.debug("TIFF_Y_RESOLUTION not set in image");
				}
				if (docResX < 1 || docResX > 3000 || docResY < 1
						|| docResY > 3000) {
					log
							.debug("Read out-of-bounds TIFF_X/Y_RESOLUTION = "
									+ docResX + "x" + docResY
									+ ", using 300x300 dpi");
					docResX = 300;
					docResY = 300;
					checkUnit = false;
				}
				if (checkUnit) { // need to check the RESOLUTION_UNIT
					int resUnit = 2; // 2 = DPI
					if (null != dir.getField(296))
						resUnit = (int) (dir
								.getFieldAsLong(296));
					switch (resUnit) {
					case 2:
						break;
					case 3: // pixels per centimetre
						docResX = (int) (docResX * 2.54);
						docResY = (int) (docResY * 2.54);
						break;
					default:
						throw new Error(
								"TIFF RESOLUTION_UNIT not 2 or 3: " + resUnit);
					}
				}
				log
						.debug("doc resolution: " + docResX + "x" + docResY
								+ " dpi");
				log.debug("image resolution: " + imageResX + "x"
						+ imageResY + " dpi");
				for (int i = 0; i < noPages; i++) {
					try {
						image = docDecoder.decodeAsRenderedImage(i);
						pages[i] = image;
					} catch (Exception e) {
						log.error(
								"Exception occurred reading page " + i, e);
					}
				}
				log.debug("Reading images time = "
						+ (System.currentTimeMillis() - time)); // profiling
				time = System.currentTimeMillis();

				scaleX = viewerWidth / pages[pageNo].getWidth();
				scaleY = viewerHeight / pages[pageNo].getHeight();

				// If the TIFF's resolution is not the same as that passed in
				// the annotation, rescale the signature image accordingly
				if (docResX != imageResX || docResY != imageResY) {
					float sigScaleX = ((float) docResX) / imageResX;
					float sigScaleY = ((float) docResY) / imageResY;
					Interpolation interp = Interpolation.getInstance(javax.media.jai.Interpolation.INTERP_BILINEAR);
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(signatureImage);
					pb.add(sigScaleX);
					pb.add(sigScaleY);
					pb.add(0.0F);
					pb.add(0.0F);
					pb.add(interp);
					signatureImage = JAI.create("scale", pb, null);
				}

				signatureImage = convertToRGB(signatureImage);
				getAverageIntensity();
				applySignatureToTif();

				log.debug("Applying signature time = "
						+ (System.currentTimeMillis() - time)); // profiling
				time = System.currentTimeMillis();

				try {
					// use the new (rather experimental) TIFFWriter and encoder
					// with "multiresolution" TIFFs (each page has multiple
					// resolutions)
					TIFFImageReader reader = new TIFFImageReader(new TIFFImageReaderSpi());
					MemoryCacheImageInputStream memoryCacheInputStream = new MemoryCacheImageInputStream(
					new ByteArrayInputStream(imageData));

					reader.setInput(memoryCacheInputStream, false, false);

					ImageOutputStream ios = ImageIO
							.createImageOutputStream(bos);
					TIFFImageWriter writer = new TIFFImageWriter(new TIFFImageWriterSpi());
					writer.setOutput(ios);

					IIOMetadata firstMetadata = reader.getImageMetadata(0);
					IIOImage firstIIOImage = new IIOImage(pages[0], null, firstMetadata);
					writer.prepareWriteSequence(null);
					writer.writeToSequence(firstIIOImage, null);

					for (int i = 1; i < pages.length; i++) {
						IIOMetadata metaData = reader.getImageMetadata(i);
						RenderedImage bim = pages[i];
						IIOImage iioImage = new IIOImage(bim, null, metaData);
					
						writer.writeToSequence(iioImage, null);
					}
				
					writer.endWriteSequence();

					ios.close();
					bos.close();
				} catch (Exception exc) {
					log
							.info("Cannot use multi-resolution TIFFWriter - using old single resolution variant: "
									+ exc);
					RenderedImage first = (RenderedImage) extraImages.remove(0);
					TIFFEncodeParam encodeParam = new TIFFEncodeParam();
					encodeParam
							.setCompression(32773);
					encodeParam.setExtraImages(extraImages.iterator());
					encodeParam.setWriteTiled(false); // set Strip size = all
														// lines.
					encodeParam.setTileSize(-1, first.getHeight());
					TIFFField extras[] = new TIFFField[3];
					// resolution tags, in dots per inch
					extras[0] = new TIFFField(
							282, 5, 1, new long[][] { { docResX,
									1 }, { 0, 0 } });
					extras[1] = new TIFFField(
							283, 5, 1, new long[][] { { docResY,
									1 }, { 0, 0 } });
					extras[2] = new TIFFField(
							296, 3, 1, new char[] { '\u0002' });
					encodeParam.setExtraFields(extras);
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(first);
					pb.add(bos);
					pb.add("TIFF");
					pb.add(encodeParam);
					JAI.create("encode", pb);
				}
			} else {
				if (System.getProperty("scrittura.signature.useAnnotation") != null
						&& System.getProperty("scrittura.signature.useAnnotation")
								.equals("true"))
					bos = applySignatureToPdfAsAnnotation(imageData, sigUrl);
				else
					bos = applySignatureToPdf(imageData, sigUrl);
			}
			log.debug("Encoding time = "
					+ (System.currentTimeMillis() - time)); // profiling
			time = System.currentTimeMillis();
			// start saving
			if (dest == null || dest.trim().equals(""))
				dest = srcDocRes.getIndex(0);

			String template = (isTif) ? "image.tif" : "image.pdf";

			DocmgrScritturaProxyHome saveHome = IpiScritturaFactoryUtil
					.getFactory().getDocmgrScritturaProxyHome();
			DocmgrScritturaProxy saver = saveHome.create();

			saver.saveDoc(pi, dest, bos.toByteArray(), template, setdefault,
					false, false, user);
			log.debug("Saving time = "
					+ (System.currentTimeMillis() - time)); // profiling
			time = System.currentTimeMillis();
			try {
				if (pi != null) {
					String signatureUsers = (String) pi
							.getValue("SignatureUsers");
					if (signatureUsers == null
							|| signatureUsers.trim().equals("")
							|| signatureUsers.equals("null")) {
						pi.setValue("SignatureUsers", user);
						log
								.debug("Set SignatureUsers pi variable to  = "
										+ user);

					} else {
						pi
								.setValue("SignatureUsers", signatureUsers + "|"
										+ user);
						log.debug("Set SignatureUsers pi variable to  = "
								+ signatureUsers + "|" + user);

					}

					String signatureTime = (String) pi
							.getValue("SignatureTime");
					if (signatureTime == null
							|| signatureTime.trim().equals("")) {
						pi.setValue("SignatureTime", ""
								+ System.currentTimeMillis() + "");
						log.debug("Set SignatureTime pi variable to  = "
								+ System.currentTimeMillis() + "");
					} else {
						pi.setValue("SignatureTime", signatureTime + "|"
								+ System.currentTimeMillis());
						log.debug("Set SignatureTime pi variable to  = "
								+ signatureTime + "|"
								+ System.currentTimeMillis());
					}

					String signatureDoc = (String) pi.getValue("SignatureDoc");
					if (signatureDoc == null
							|| signatureDoc.trim().equals("")) {

						pi.setValue("SignatureDoc", resHome.findByPrimaryKey(
								resourceId).getIndex(0));
						log
								.debug("Set SignatureDoc pi variable to  = "
										+ resHome.findByPrimaryKey(resourceId)
												.getIndex(0));
					} else {
						pi.setValue("SignatureDoc", signatureDoc + "|"
								+ resHome.findByPrimaryKey(resourceId)
										.getIndex(0));
						log.debug("Set SignatureDoc pi variable to  = "
								+ signatureDoc + "|"
								+ resHome.findByPrimaryKey(resourceId)
										.getIndex(0));
					}
				}
				log.debug("Save OK!");

			} catch (Exception e) {
				log.error(
						"Error trying to set the PI variables" + e.getMessage(), e);
				throw new Exception("Error trying to set the PI variables");
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Throwable exc) {
			log.error("Caught unexpected exception", exc);
			throw new Exception("unexpected exception in ImageAnnotationProcessor.apply(). (see log)");
		}
	}
	/**
	 * returns an RGB image based on the source image if it is IndexColorModel.
	 */
	private RenderedImage convertToRGB(RenderedImage image) {
		RenderedImage convertedImage = image;
		if (image.getColorModel() instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) image.getColorModel();
			byte[][] data = new byte[3][icm.getMapSize()];
			icm.getReds(data[0]);
			icm.getGreens(data[1]);
			icm.getBlues(data[2]);
			LookupTableJAI lut = new LookupTableJAI(data);
			convertedImage = JAI.create("lookup", image, lut);
		}
		return convertedImage;
	}

	private void applySignatureToTif() throws Exception {
		int width = signatureImage.getWidth(); // get the signature image dim
		int height = signatureImage.getHeight();
		int counter = width * height;
		float sigPixelValue[] = new float[4]; // Use 4 band arrays to avoid
		// problem when source image has 4
		// bands
		float fArray[] = new float[4];
		float[] blackPixel = new float[3];
		
		ColorModel colourModel = pages[0].getColorModel(); //primary page color like ARGB
		ColorModel sigColourModel = signatureImage.getColorModel(); //signature image color like GRAY
		log.debug("colour models: doc:"
				+ colourModel + " sig:" + sigColourModel);
		Raster signatureRaster = signatureImage.getData();

		int docHeight = 0;
		int docWidth = 0;
		int xCoord = 0;
		int yCoord = 0;
		int X = 0;
		int Y = 0;
		try {
			Method getMinValue = ColorSpace.class.getMethod("getMinValue",
					new Class[] { int.class });
			Method getMaxValue = ColorSpace.class.getMethod("getMaxValue",
					new Class[] { int.class });
			Method getNumComponents = ColorSpace.class.getMethod(
					"getNumComponents", (Class[]) null);
			int num = ((Integer) getNumComponents.invoke(colourModel
					.getColorSpace(), (Object[]) null)).intValue();
			if ("true".equals(minIsBlack))
				for (int i = 0; i < 3 && i < num; i++)
					blackPixel[i] = ((Float) getMinValue.invoke(colourModel
							.getColorSpace(), new Integer(i))).floatValue();
			else
				for (int i = 0; i < 3 && i < num; i++)
					blackPixel[i] = ((Float) getMaxValue.invoke(colourModel
							.getColorSpace(), new Integer(i))).floatValue();
		} catch (Exception exc) {
			log.debug("Cannot use ColorSpace.getMin/MaxValue()", exc);
			// we have na RGB color model or so
			if ("true".equals(minIsBlack)) {
				blackPixel[0] = 0.0f;
				blackPixel[1] = 0.0f;
				blackPixel[2] = 0.0f;
			} else {
				blackPixel[0] = 1.0f;
				blackPixel[1] = 1.0f;
				blackPixel[2] = 1.0f;
			}
		}

		try {
			// go through each point on the signature, transfer the signature to
			// the page image
			for (int i = 0; i < signaturePoints.size(); i++) {
				SignaturePoint signaturePoint = (SignaturePoint) signaturePoints
						.get(i);

				Point2D scaledPos = new Point2D.Float(signaturePoint.xCoord,
						signaturePoint.yCoord);
				Point2D pos = new Point2D.Float(0, 0);

				AffineTransform transform = new AffineTransform();
				transform.scale(scaleX, scaleY);
				inverseTransform = transform.createInverse();

				// reverse the transform to obtain offset values in the page
				// image
				inverseTransform.transform(scaledPos, pos);
				X = Math.round((float) pos.getX());
				// get integer pixel coordinates for X and y
				Y = Math.round((float) pos.getY());

				// shift up by the signature height so that the given point is
				// the lower-left corner of the signature
				Y -= signatureImage.getHeight();

				RenderedImage thePage = pages[signaturePoint.pageNo];
				WritableRaster docRaster = thePage.getData()
						.createCompatibleWritableRaster();
				thePage.copyData(docRaster);

				docHeight = docRaster.getHeight();
				docWidth = docRaster.getWidth();
				float sigColorSpaceMin;
				float sigColorSpaceMax;
				try {
					Method getMinValue = ColorSpace.class.getMethod(
							"getMinValue", new Class[] { int.class });
					Method getMaxValue = ColorSpace.class.getMethod(
							"getMaxValue", new Class[] { int.class });
					sigColorSpaceMin = ((Float) getMinValue.invoke(
							sigColourModel.getColorSpace(), new Integer(0)))
							.floatValue();
					sigColorSpaceMax = ((Float) getMaxValue.invoke(
							sigColourModel.getColorSpace(), new Integer(0)))
							.floatValue();
				} catch (Exception exc) {
					sigColorSpaceMin = 0.0f;
					sigColorSpaceMax = 1.0f;
				}

				for (int x = 0; x < width; x++) {
					for (int y = 0; y < height; y++) {
						counter++;
						sigPixelValue = signatureRaster
								.getPixel(x, y, fArray);

						yCoord = Y + y;
						xCoord = X + x;
						if ((xCoord < docWidth) && (yCoord < docHeight)) {
							if (isBlack(sigColorSpaceMin, sigColorSpaceMax,
									sigPixelValue)) { // pixel
								// is dark
								try {

									docRaster.setPixel(X + x, Y
											+ y, blackPixel);
								} catch (ArrayIndexOutOfBoundsException e) {
									log
											.warn("Signature out of bounds");
									// the signature may reach past the
									// top or left edge of the page
								}
							}
						}
					}
				}
				RenderedImage image = new BufferedImage(colourModel, docRaster,
						false, null);
				pages[signaturePoint.pageNo] = image;
			}

		} catch (Exception e) {
			log.error(
							"Failed to sign document successfully "
									+ e.getMessage(), e);
			throw new Exception("Failed to sign document successfully");
		}

		// extraImages is a Vector containing RenderedImage objects
		extraImages = new Vector();
		for (int i = 0; i < noPages; i++)
			extraImages.addElement(pages[i]);

	}

	private ByteArrayOutputStream applySignatureToPdfAsAnnotation(
			byte[] imageData, URL sigUrl) throws Exception {
		int X = 0;
		int Y = 0;
		PdfReader reader = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {

			try {
				reader = new PdfReader(imageData);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			int n = reader.getNumberOfPages(); // get page count
			Rectangle psize = reader.getPageSize(1);

			float width = psize.width();
			float height = psize.height();

			log.debug("There are " + n + " pages in the document.");
			log.debug("pdf page width =: " + width);
			log.debug("pdf page height =: " + height);

			PdfStamper writer = new PdfStamper(reader, bos);

			for (int i = 1; i <= n; i++) {
				PdfContentByte over = writer.getOverContent(i);

				Iterator li = signaturePoints.listIterator();
				while (li.hasNext()) {
					SignaturePoint signaturePoint = (SignaturePoint) li.next();
					log.debug("value of sigPage is = "
							+ signaturePoint.pageNo);
					if (i == signaturePoint.pageNo + 1) {

						log.debug("The sigUrl is " + sigUrl);

						if (sigFileExtension.equals("gif")) {
							log
									.debug("The sigFileExtension is "
											+ sigFileExtension);
							Image img = Image.getInstance(sigUrl);
							Point2D scaledPos = new Point2D.Float(
									signaturePoint.xCoord,
									viewerHeight - signaturePoint.yCoord);

							Point2D pos = new Point2D.Float(0, 0);

							AffineTransform transform = new AffineTransform();

							// prepare pdf cropping
							float cropXY[] = { 0, 0 };
							float scaleXY[] = { viewerWidth / width,
									viewerHeight / height };
							if (!"true".equals(System.getProperty("scrittura.signature.crop.disabled")))
								computeCropping(reader, cropXY, scaleXY, i,
										viewerWidth, viewerHeight);

							transform.scale(scaleXY[0], scaleXY[1]);
							inverseTransform = transform.createInverse();

							// reverse the transform to obtain offset values in
							// pdf
							inverseTransform.transform(scaledPos, pos);
							X = Math.round((float) pos.getX());
							// get integer pixel coordinates for X and y
							Y = Math.round((float) pos.getY());

							log.debug("X,Y value :" + X + " " + Y);

							img.scalePercent(12.454951f);
							img.setAbsolutePosition(X + cropXY[0], Y + cropXY[1]);
							over.addImage(img);
						} else if (sigFileExtension.equals("tif"))
							// To Do
							;
						else
							log.debug("Error with the image file"
									+ sigFileExtension + " extension!");

					}
				}
				log.debug("Processed page " + i);
			}
			writer.close();
		} catch (Exception e) {
			log.error(
							"Failed to sign document successfully "
									+ e.getMessage(), e);
			throw new Exception("Failed to sign document successfully");
		}
		return bos;
	}
	
	/**
	 * Try to figure out and return a crop box parameters
	 * 
	 * @param reader
	 * @param cropXY
	 * @param scaleXY
	 * @param i
	 *            page index
	 * @param viewerWidth
	 *            The width of the image showed for user
	 * @param viewerHeight
	 *            The height of the image showed for user
	 * 
	 */
	private static final void computeCropping(PdfReader reader, float cropXY[],
			float scaleXY[], int i, float viewerWidth, float viewerHeight) {
		if (reader.getCropBox(i) != null) {
			float cropHeight = reader.getCropBox(i).height();
			float cropWidth = reader.getCropBox(i).width();

			if (handleRotationInfo()) {
				int pgRotation = reader.getPageRotation(i);
				if (pgRotation == 90 || pgRotation == 270) {
					float tmplen = cropHeight;
					cropHeight = cropWidth;
					cropWidth = tmplen;
				}
			}
			cropXY[0] = reader.getCropBox(i).left();
			cropXY[1] = reader.getCropBox(i).bottom();

			if (cropWidth > 0.0F)
				scaleXY[0] = viewerWidth / cropWidth;
			if (cropHeight > 0.0F)
				scaleXY[1] = viewerHeight / cropHeight;

		}
	}

	private ByteArrayOutputStream applySignatureToPdf(byte[] imageData,
			URL sigUrl) throws Exception {
		int X = 0;
		int Y = 0;
		PdfReader reader = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {

			try {
				reader = new PdfReader(imageData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int n = reader.getNumberOfPages(); // get page count
			Rectangle psize = reader.getPageSize(1);

			float width = psize.width();
			float height = psize.height();

			log.debug("pdf page width =: " + width);
			log.debug("pdf page height =: " + height);

			Document document;
			if (handleRotationInfo()) {
				// use rectangle with rotation info
				document = new Document(reader.getPageSizeWithRotation(1));
			} else {
				document = new Document(psize, 0, 0, 0, 0);
			}

			PdfWriter writer = PdfWriter.getInstance(document, bos);
			if (handleRotationInfo()) {
				writer.setCropBoxSize(reader.getCropBox(1));
			}

			document.open();

			PdfContentByte cb = writer.getDirectContent();
			log.debug("There are " + n + " pages in the document.");

			for (int i = 1; i <= n; i++) {
				if (handleRotationInfo()) {
					document.setPageSize(reader.getPageSizeWithRotation(i));
				}
				document.newPage();
				PdfImportedPage currentPage = writer.getImportedPage(reader, i);

				int pgRotation = reader.getPageRotation(i); // rotation, if any
				if (handleRotationInfo()) {
					if (pgRotation == 90)
						cb.addTemplate(currentPage, 0, -1f, 1f, 0,
								0, reader.getPageSizeWithRotation(i)
										.height());
					else if (pgRotation == 270)
						cb.addTemplate(currentPage, 0, 1f, -1f, 0,
								reader.getPageSizeWithRotation(i).width(), 0);
					else if (pgRotation == 180)
						cb.addTemplate(currentPage, -1f, 0, 0, -1f,
								reader.getPageSizeWithRotation(i).width(),
								reader.getPageSizeWithRotation(i).height());
					else
						// normal page
						cb.addTemplate(currentPage, 0, (float) 0.00);
				} else
					cb.addTemplate(currentPage, 0, (float) 0.00);

				log.debug("value of i = " + i);

				Iterator li = signaturePoints.listIterator();
				while (li.hasNext()) {
					SignaturePoint signaturePoint = (SignaturePoint) li.next();
					log.debug("value of sigPage is = "
							+ signaturePoint.pageNo);
					if (i == signaturePoint.pageNo + 1) {

						log.debug("The sigUrl is " + sigUrl);

						if (sigFileExtension.equals("gif")) {
							log
									.debug("The sigFileExtension is "
											+ sigFileExtension);
							Image img = Image.getInstance(sigUrl);
							Point2D scaledPos = new Point2D.Float(
									signaturePoint.xCoord,
									viewerHeight - signaturePoint.yCoord);

							Point2D pos = new Point2D.Float(0, 0);

							AffineTransform transform = new AffineTransform();

							// prepare pdf cropping
							float cropXY[] = { 0, 0 };
							float scaleXY[] = { viewerWidth / width,
									viewerHeight / height };
							if (!"true".equals(System.getProperty("scrittura.signature.crop.disabled")))
								computeCropping(reader, cropXY, scaleXY, i,
										viewerWidth, viewerHeight);

							transform.scale(scaleXY[0], scaleXY[1]);
							inverseTransform = transform.createInverse();

							// reverse the transform to obtain offset values in
							// pdf
							inverseTransform.transform(scaledPos, pos);
							X = Math.round((float) pos.getX());
							// get integer pixel coordinates for X and y
							Y = Math.round((float) pos.getY());

							log.debug("X,Y value :" + X + " " + Y);

							img.scalePercent(20.571428f);
							img.setAbsolutePosition(X + cropXY[0], Y + cropXY[1]);
							cb.addImage(img);
						} else if (sigFileExtension.equals("tif"))
							// To Do
							;
						else
							log.debug("Error with the image file"
									+ sigFileExtension + " extension!");

					}
				}
				log.debug("Processed page " + i);
			}

			document.close();
			if (document != null)
				document = null;
			if (cb != null)
				cb = null;
			if (reader != null)
				reader = null;
			if (writer != null)
				writer = null;
		} catch (Exception e) {
			log.error(
							"Failed to sign document successfully "
									+ e.getMessage(), e);
			throw new Exception("Failed to sign document successfully");
		}
		return bos;
	}

	/**
	 * Returns true unless the system property
	 * scrittura.signature.handleRotationInfo is set to "true".
	 * 
	 * If handleRotationInfo() is true, then rotation information is
	 * maintained.
	 * 
	 * If handleRotationInfo() is false, then rotation information is
	 * removed from the documents.
	 * 
	 * @return boolean
	 */
	private static final boolean handleRotationInfo() {
		return System.getProperty("scrittura.signature.handleRotationInfo") == null || !System
				.getProperty("scrittura.signature.handleRotationInfo").equals(
						"true");
	}

	private void getAverageIntensity() {
		Raster signatureRaster = signatureImage.getData();
		int width = signatureRaster.getWidth();
		int height = signatureRaster.getHeight();
		float fArray[] = new float[4];
		float sigPixelValue[] = new float[4];
		float noPixels = (float) width * (float) height;
		float totalIntensity = 0;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				sigPixelValue = (float[]) signatureRaster
						.getPixel(x, y, fArray);
				totalIntensity += ((0.212671f * sigPixelValue[0] + 0.715160f
						* sigPixelValue[1] + 0.071169f * sigPixelValue[2])
						/ 254.745f);
			}
		}
		averageIntensity = totalIntensity / noPixels;
	}

	public boolean isBlack(float colorSpaceMin, float colorSpaceMax,
			float pixel[]) {
		float intensity = ((0.212671f * pixel[0] + 0.715160f * pixel[1] + 0.071169f * pixel[2]) / 254.745f);
		// if the colour space is white==0xFFFF and black==0x0000 (if
		// highIsWhite==false)
		float mean = (colorSpaceMin + colorSpaceMax) / 2f;
		if (colorSpaceMin < mean)
			return (intensity < averageIntensity);
		return (intensity > averageIntensity);
			}

	public class SignaturePoint {
		public int pageNo;
		public int xCoord;
		public int yCoord;

		public SignaturePoint(int x, int y, int page) {
			xCoord = x;
			yCoord = y;
			pageNo = page;
		}
	}

	
	public void getXMLTagValue(String section) throws Exception {
		int xPos = 0;
		int yPos = 0;

		DOMParser parser = new DOMParser();
		StringReader reader = new StringReader(section);

		parser.setFeature(
				"http://apache.org/xml/features/dom/defer-node-expansion",
				false);
		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		// do not resolve external entities
		parser.setFeature(
				"http://xml.org/sax/features/external-general-entities",
				false);
		parser.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);

		parser.parse(new InputSource(reader));
		org.w3c.dom.Document doc = parser.getDocument();

		if (doc == null) {
			log.error("Doc is null! Parsing failed!");
			return;
		}

		Element top = doc.getDocumentElement();
		NodeList annotationsNodeList = top.getChildNodes();

		if (annotationsNodeList != null && annotationsNodeList.getLength() > 0) {

			// annotation
			for (int i = 0; i < annotationsNodeList.getLength(); i++) {

				Node annotationsNode = annotationsNodeList.item(i);

				if (annotationsNode.getNodeName().equals("minIsBlack")) {
					minIsBlack = AbstractDomParserObject
							.getNodeText(annotationsNode);
					log.debug("minIsBlack=" + minIsBlack);

				} else if (annotationsNode.getNodeName().equals("dest")) {
					dest = AbstractDomParserObject
							.getNodeText(annotationsNode);
					log.debug("dest=" + dest);

				} else if (annotationsNode.getNodeName().equals("setdefault")) {
					setdefault = new Boolean(AbstractDomParserObject
							.getNodeText(annotationsNode)).booleanValue();
					log.debug("setdefault=" + setdefault);

				} else if (annotationsNode.getNodeName().equals("user")) {
					user = AbstractDomParserObject.getNodeText(annotationsNode);
					log.debug("user=" + user);

				} else if (annotationsNode.getNodeName().equals("viewerWidth")) {
					viewerWidth = Float.parseFloat(AbstractDomParserObject
							.getNodeText(annotationsNode));
					log.debug("viewerWidth=" + viewerWidth);

				} else if (annotationsNode.getNodeName()
						.equals("viewerHeight")) {
					viewerHeight = Float.parseFloat(AbstractDomParserObject
							.getNodeText(annotationsNode));
					log.debug("viewerHeight=" + viewerHeight);

				} else if (annotationsNode.getNodeName().equals("annotation")) {
					NodeList annotationNodeList = annotationsNode
							.getChildNodes();
					if (annotationNodeList != null
							&& annotationNodeList.getLength() > 0) {

						for (int j = 0; j < annotationNodeList.getLength(); j++) {
							Node annotationNode = annotationNodeList.item(j);

							if (annotationNode.getNodeName().equals(
									"resourceId")) {
								resourceId = new Integer(
										Integer
												.parseInt(AbstractDomParserObject
														.getNodeText(annotationNode)));
								log.debug("resourceId=" + resourceId);

							} else if (annotationNode.getNodeName().equals("i")) {
								item = AbstractDomParserObject
										.getNodeText(annotationNode);
								log.debug("item=" + item);

							} else if (annotationNode.getNodeName().equals(
									"position")) {
								NodeList sigPointList = annotationNode
										.getChildNodes();
								if (sigPointList != null
										&& sigPointList.getLength() > 0) {
									for (int k = 0; k < sigPointList
											.getLength(); k++) {
										Node sigPointNode = sigPointList
												.item(k);

										if (sigPointNode.getNodeName().equals(
												"x")) {
											xPos = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("xPos=" + xPos);

										} else if (sigPointNode.getNodeName()
												.equals("y")) {
											yPos = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("yPos=" + yPos);

										} else if (sigPointNode.getNodeName()
												.equals("docResX")) {
											docResX = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("docResX=" + docResX);

										} else if (sigPointNode.getNodeName()
												.equals("docResY")) {
											docResY = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("docResY=" + docResY);

										} else if (sigPointNode.getNodeName()
												.equals("imageResX")) {
											imageResX = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("imageResX="
													+ imageResX);

										} else if (sigPointNode.getNodeName()
												.equals("imageResY")) {
											imageResY = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("imageResY="
													+ imageResY);

										} else if (sigPointNode.getNodeName()
												.equals("page")) {
											int pageNo = Integer
													.parseInt(AbstractDomParserObject
															.getNodeText(sigPointNode));
											log.debug("pageNo=" + pageNo);
											SignaturePoint s = new SignaturePoint(
													xPos, yPos, pageNo);
											signaturePoints.add(s);
										}
									}
								}
							} else if (annotationNode.getNodeName().equals(
									"image")) {
								signature = AbstractDomParserObject
										.getNodeText(annotationNode);
								log.debug("signature=" + signature);
							}
						}
					}
				}
			}
		}
	}
}
