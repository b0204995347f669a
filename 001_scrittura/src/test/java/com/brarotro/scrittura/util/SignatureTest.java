/*
 * Stamps a signature onto a trade's TIFF and PDF documents through ImageAnnotationProcessor and
 * checks the results stored in the document manager. save uploads bytes as a document of the
 * trade. annotation builds the request that places user ops's image at (100, 300) on page 0 of a
 * given resource. current requires that stamping added exactly one version and returns version 2.
 * Both documents belong to trade SIGN1, so the second stamping adds to the trade values left by
 * the first.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.remote.DocmgrScritturaProxy;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signatures stamped onto the TIFF and PDF documents of a trade, saved as new versions. */
public class SignatureTest {
	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	static Integer save(ProductInstanceLocal pi, String title, byte[] doc, String extension) throws Exception {
		DocmgrScritturaProxy proxy = IpiScritturaFactoryUtil.getFactory().getDocmgrScritturaProxyHome().create();
		return proxy.saveDoc(pi, title, doc, extension, false, false);
	}

	/**
	 * The declared viewer size of 850 by 1100 matches the size of the TIFF page built in the test.
	 */
	static String annotation(Integer resource) {
		return "<annotations><user>ops</user><minIsBlack>true</minIsBlack><viewerWidth>850</viewerWidth><viewerHeight>1100</viewerHeight>"
			+ "<annotation><resourceId>" + resource + "</resourceId><position><x>100</x><y>300</y><page>0</page></position>"
			+ "<image>http://scrittura.example/scrittura/images/ops.gif</image></annotation></annotations>";
	}

	static FileData current(Integer resource) throws Exception {
		ResourceLocal doc = DocMgrFactoryInternal.getInstance().getLocalHome().findByPrimaryKey(resource);
		// Version 1 is the upload from save, so any other current version means the stamp was not
		// saved exactly once.
		assertEquals(2, doc.getCurrentVersion());
		return doc.getFileVersion(2, false);
	}

	@Test
	public void tiffAndPdfAreSigned() throws Exception {
		ProductInstanceLocal pi = WorkflowToolsTest.trade("SIGN1");
		BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.dispose();
		// a fax page: bilevel, 100 dpi
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
		IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
		// 0.254 mm per pixel gives 25.4 / 0.254 = 100 pixels per inch in both directions, merged
		// into the standard metadata tree.
		for (String size : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
			IIOMetadataNode mm = new IIOMetadataNode(size);
			mm.setAttribute("value", "0.254");
			dimension.appendChild(mm);
		}
		IIOMetadataNode standard = new IIOMetadataNode("javax_imageio_1.0");
		standard.appendChild(dimension);
		meta.mergeTree("javax_imageio_1.0", standard);
		ImageOutputStream out = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(out);
		writer.write(null, new IIOImage(page, null, meta), param);
		// Closing the image stream flushes the written TIFF into the byte array before it is
		// saved.
		out.close();
		Integer fax = save(pi, "Fax", tiff.toByteArray(), ".tif");

		new ImageAnnotationProcessor("SIGN1", annotation(fax)).annotate();
		FileData signed = current(fax);
		assertEquals(".tif", signed.extension);
		BufferedImage stamped = ImageIO.read(new ByteArrayInputStream(signed.data));
		// The page was filled white, so each black pixel counted here comes from the stamp. The
		// alpha byte is masked off before the comparison with 0.
		int black = 0;
		for (int x = 0; x < 850; x++)
			for (int y = 0; y < 1100; y++)
				if ((stamped.getRGB(x, y) & 0xffffff) == 0) black++;
		// the 300 dpi signature (413 black pixels) at a third of its size
		assertTrue(black > 50);

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, pdf);
		doc.open();
		doc.add(new Paragraph("Confirmation SIGN1"));
		// Setting A5 after the first page changes only the pages that follow, so page 1 keeps the
		// default size and page 2 is A5.
		doc.setPageSize(PageSize.A5);
		doc.newPage();
		doc.add(new Paragraph("Schedule"));
		doc.close();
		Integer confirmation = save(pi, "Confirmation", pdf.toByteArray(), ".pdf");

		ImageAnnotationProcessor pdfSigner = new ImageAnnotationProcessor("SIGN1", annotation(confirmation));
		pdfSigner.annotate();
		signed = current(confirmation);
		assertEquals(".pdf", signed.extension);
		// ISO-8859-1 maps every byte to one character, so the binary PDF can be searched as text
		// for the image the stamp adds.
		assertTrue(new String(signed.data, "ISO-8859-1").contains("/Image"));
		// the second page keeps its own size
		Rectangle second = new PdfReader(signed.data).getPageSize(2);
		// A5 is 420 by 595 points, so the stamped file kept the second page's own size instead of
		// taking the first page's.
		assertEquals("420x595", Math.round(second.width()) + "x" + Math.round(second.height()));
		// Each stamping appends its user and document title with "|". The two runs on SIGN1
		// therefore leave ops|ops and Fax|Confirmation, in that order.
		assertEquals("ops|ops", pdfSigner.getProductInstance().getValue("SignatureUsers"));
		assertEquals("Fax|Confirmation", pdfSigner.getProductInstance().getValue("SignatureDoc"));
	}
}
