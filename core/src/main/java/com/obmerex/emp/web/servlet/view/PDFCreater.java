/*
 * The constructor does all the work and leaves nothing to call afterwards. It builds an iText
 * Document of the named size, rotated unless pageType is "1", attaches a PdfWriter to the stream,
 * and sets the optional header. It then opens the document, adds the title and each content map,
 * and closes it. A map whose "type" is "table" becomes a PdfPTable from "headers" and "rows"; any
 * other map becomes a paragraph of its "text".
 */
package com.obmerex.emp.web.servlet.view;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a whole PDF into the stream while it is constructed: a page header of pdfHeader and
 * dateHeader, the title, then the content maps of the PDFContentCreater items in order.
 */
public class PDFCreater {

	/**
	 * @param pageSize A4, A2 ...
	 * @param pageType "1" portrait, any other value landscape
	 */
	public PDFCreater(String pageSize, String pageType, String pdfHeader, String dateHeader, String title,
			ArrayList data, OutputStream os) throws Exception {
		Rectangle size = PageSize.getRectangle(pageSize);
		if (!"1".equals(pageType))
			size = size.rotate();
		Document document = new Document(size);
		// The writer must be attached before open so the content streams into os.
		PdfWriter.getInstance(document, os);

		StringBuilder header = new StringBuilder();
		// Example: pdfHeader "Report" with no dateHeader gives "Report" followed by four spaces.
		if (pdfHeader != null)
			header.append(pdfHeader).append("    ");
		if (dateHeader != null)
			header.append(dateHeader);
		if (header.length() > 0) {
			HeaderFooter headerFooter = new HeaderFooter(new Phrase(header.toString(),
					FontFactory.getFont(FontFactory.HELVETICA, 9)), false);
			headerFooter.setAlignment(Element.ALIGN_RIGHT);
			// Set before document.open() so the header applies from the first page.
			document.setHeader(headerFooter);
		}
		document.open();
		if (title != null) {
			Paragraph p = new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16));
			p.setAlignment(Element.ALIGN_CENTER);
			p.setSpacingAfter(12);
			document.add(p);
		}
		Font font = FontFactory.getFont(FontFactory.HELVETICA, 10);
		Font headFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
		for (int i = 0; i < data.size(); i++) {
			HashMap content = (HashMap) data.get(i);
			if ("table".equals(content.get("type"))) {
				String[] headers = (String[]) content.get("headers");
				// Cells fill left to right; a row whose length differs from headers.length shifts
				// later cells into other table rows.
				PdfPTable table = new PdfPTable(headers.length);
				table.setWidthPercentage(100);
				table.setSpacingBefore(6);
				table.setSpacingAfter(6);
				// Marks the first row as header, so it repeats on each page the table spans.
				table.setHeaderRows(1);
				for (int k = 0; k < headers.length; k++)
					table.addCell(new Phrase(headers[k], headFont));
				List rows = (List) content.get("rows");
				for (int r = 0; r < rows.size(); r++) {
					String[] row = (String[]) rows.get(r);
					for (int k = 0; k < row.length; k++)
						table.addCell(new Phrase(row[k], font));
				}
				document.add(table);
			} else {
				document.add(new Paragraph((String) content.get("text"), font));
			}
		}
		// Closing finishes the PDF in the stream; the document cannot be added to afterwards.
		document.close();
	}
}
