// Stands in for inetsoft.report.pdf.PDF4Printer of the InetSoft Style Report renderer: a java.awt.PrintJob
// whose pages are drawn into a PDF through iText's PdfGraphics2D (letter portrait unless set otherwise).
package inetsoft.report.pdf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

public class PDF4Printer
{
	private final OutputStream out;
	private boolean compressImage, compressText, landscape;
	private double width = 8.5, height = 11;
	private Document document;

	public PDF4Printer(OutputStream out)
	{
		this.out = out;
	}

	/** Images are stored as JPEG. */
	public void setCompressImage(boolean compress)
	{
		compressImage = compress;
	}

	/** The PDF's objects are stored compressed too (PDF 1.5 object streams), not only the page contents. */
	public void setCompressText(boolean compress)
	{
		compressText = compress;
	}

	/** 0 is landscape: the longer side across. */
	public void setOrientation(int orientation)
	{
		landscape = orientation == 0;
	}

	/** In inches. */
	public void setPageSize(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public PrintJob getPrintJob()
	{
		boolean turn = landscape && width < height;
		float w = (float) (turn ? height : width) * 72, h = (float) (turn ? width : height) * 72;
		document = new Document(new Rectangle(w, h));
		PdfWriter writer;
		try
		{
			writer = PdfWriter.getInstance(document, out);
		}
		catch (DocumentException e)
		{
			throw new IllegalStateException(e);
		}
		if (compressText)
			writer.setFullCompression();
		document.open();
		return new PrintJob()
		{
			private boolean started;

			/** Each call starts a page; it is written when the Graphics is disposed. */
			public Graphics getGraphics()
			{
				if (started)
					document.newPage();
				started = true;
				return writer.getDirectContent().createGraphics(w, h, compressImage, 0.9f);
			}

			public Dimension getPageDimension()
			{
				return new Dimension((int) w, (int) h);
			}

			public int getPageResolution()
			{
				return 72;
			}

			public boolean lastPageFirst()
			{
				return false;
			}

			public void end()
			{
			}
		};
	}

	public void close()
	{
		document.close();
	}
}
