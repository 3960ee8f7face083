/*
 * Draws a footer on every PDF page: at the left, the date taken when the document opens; at the
 * right, the page text plus a shared template. The template is placed on each page as that page
 * ends but is only written when the document closes, so every page shows the same final page
 * number. onOpenDocument must run first, since it creates the template and font that the other
 * handlers use.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.itextpdf.text.Document;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

public class OurItextPdfPageEventHelper extends PdfPageEventHelper {

	private static final int FSIZE = 8;

	private String now;
	public PdfTemplate tpl;
	public BaseFont helv;
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	public void onOpenDocument(PdfWriter writer, Document document) {
		try {
			now = Util.getCurrentDateString();
			tpl = writer.getDirectContent().createTemplate(100, 100);
			tpl.setBoundingBox(new Rectangle(-20, -20, 100, 100));
			helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		} catch (Exception e) {
			// ExceptionConverter rethrows the checked font or template failure as an unchecked
			// exception, because the overridden method cannot declare it.
			throw new ExceptionConverter(e);
		}
	}

	public void onEndPage(PdfWriter writer, Document document) {

		PdfContentByte cb = writer.getDirectContent();
		cb.saveState();
		String pgText = dialogMessageResource.getMessage("PageNumber", new Integer[] { writer.getPageNumber() });
		float textSize = helv.getWidthPoint(pgText, FSIZE);
		float textBase = document.bottom() - 20;
		cb.beginText();
		cb.setFontAndSize(helv, FSIZE);
		cb.setTextMatrix(document.left(), textBase);
		cb.showText(now);
		cb.endText();
		cb.beginText();
		// The width of one 0 digit is left between the page text and the right margin, and the
		// template holding the total is drawn there.
		float adjust = helv.getWidthPoint("0", FSIZE);
		cb.setTextMatrix(document.right() - textSize - adjust, textBase);
		cb.showText(pgText);
		cb.endText();
		cb.addTemplate(tpl, document.right() - adjust, textBase);
		cb.restoreState();
	}

	public void onStartPage(PdfWriter writer, Document document) {
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
		tpl.beginText();
		tpl.setFontAndSize(helv, FSIZE);
		tpl.setTextMatrix(0, 0);
		tpl.showText("" + writer.getPageNumber()); // iText 5.5: the last page's number here
		tpl.endText();
	}
}
