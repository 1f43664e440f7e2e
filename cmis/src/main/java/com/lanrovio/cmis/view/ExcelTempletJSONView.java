/*
 * Builds an empty import template as an .xls download: for each sheet of the configured
 * ExcelWorkbook it writes a hidden row 0 holding a descriptor string per column and a styled row 1
 * of column captions, with no data rows. render delegates to writeExcelByPOI, which assembles the
 * whole workbook in memory with Apache POI before writing it to the response, so a failure while
 * building leaves the response uncommitted and lets render answer with status 500. The model is
 * not read, and setExcelWorkbook must be called before rendering.
 */
package com.lanrovio.cmis.view;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.view.AbstractView;
import com.lanrovio.cmis.view.excel.ExcelColumn;
import com.lanrovio.cmis.view.excel.ExcelSheet;
import com.lanrovio.cmis.view.excel.ExcelWorkbook;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelTempletJSONView extends AbstractView {
	private String fileName;
	private short headFont = HSSFFont.BOLDWEIGHT_BOLD;
	private short bodyFont = 0;
	/**
	 * Upper bound on a column width, in POI's units of 1/256 of a character; getLength results at
	 * or above it are clamped to it.
	 */
	private int maxColSize = 8000;
	private ExcelWorkbook excelWorkbook;

	public void render(Map model, HttpServletRequest request,
			HttpServletResponse response, String rootPath) {
		try {

			// Any exception is logged and, while the response is not committed, answered with
			// status 500.
			writeExcelByPOI(request, response, rootPath);

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to return the excelView!", e);
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
							"Failed to send the error status!", ioe);
				}
			}
		}
	}

	public void writeExcelByPOI(HttpServletRequest request,
			HttpServletResponse response, String rootPath) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		// Sheets are produced in list order, one POI sheet per ExcelSheet; with no workbook set
		// this line throws and render takes its 500 path.
		List<?> excelSheets = excelWorkbook.getExcelSheets();
		for (int i = 0; i < excelSheets.size(); i++) {
			ExcelSheet excelSheet = (ExcelSheet) excelSheets.get(i);
			HSSFSheet sheet = workbook.createSheet(excelSheet.getName());
			// The font and title style are created afresh inside the loop, so each sheet's caption
			// row has its own style objects.
			HSSFFont fontHead = workbook.createFont();
			fontHead.setBoldweight(headFont);
			fontHead.setFontHeightInPoints((short) 11);
			fontHead.setColor((short) 9);
			HSSFCellStyle cellStyleTitle = workbook.createCellStyle();
			cellStyleTitle.setFont(fontHead);
			cellStyleTitle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			cellStyleTitle.setFillForegroundColor((short) 55);
			cellStyleTitle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			cellStyleTitle.setVerticalAlignment((short) 6);

			List<?> excelColumns = excelSheet.getExcelColumns();
			int[] columnsLen = new int[excelColumns.size()];
			boolean isTitle = excelSheet.isTitle();
			// Without the title flag the sheet is created but stays empty, because the descriptor
			// and caption rows are only written in this branch.
			if (isTitle) {
				HSSFRow row1 = sheet.createRow(0);
				HSSFRow row2 = sheet.createRow(1);
				row2.setHeight((short) 450);

				for (int k = 0; k < excelColumns.size(); k++) {
					ExcelColumn excelColumn = (ExcelColumn) excelColumns.get(k);

					HSSFCell cell1 = row1.createCell(k);
					HSSFCell cell2 = row2.createCell(k);

					// Descriptor text per column, e.g. {dataName='cus_id',name='客户号',dictName=''}.
					StringBuilder sb = new StringBuilder("{dataName='");
					sb.append(excelColumn.dataName + "',name='");
					sb.append(excelColumn.name + "',dictName='");
					sb.append((excelColumn.dictName == null ? "" : excelColumn.dictName) + "'}");
					String cell1Value = sb.toString();
					cell1.setCellType(HSSFCell.CELL_TYPE_STRING);
					cell1.setCellValue(cell1Value);

					cell2.setCellStyle(cellStyleTitle);
					cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
					cell2.setCellValue(excelColumn.name);

					// Width depends on the caption alone, e.g. "客户号" gives 3*300 + 3*500 = 2400
					// and is kept, while ten such characters give 8000 and take the cap.
					int relLen = getLength(excelColumn.name);

					if (relLen < maxColSize) {
						sheet.setColumnWidth(k, relLen);
						columnsLen[k] = relLen;
					} else {
						sheet.setColumnWidth(k, maxColSize);
						columnsLen[k] = maxColSize;
					}

				}
				// Row 0 stays in the file with its descriptor strings but is shown with zero
				// height, so users see only the captions.
				row1.setZeroHeight(true);
			}
		}

		// The download name comes from the workbook configuration, not from this view's fileName
		// property, and goes into the quoted header unchanged.
		String fileName = excelWorkbook.getFileName();
		// 定义参数
		String contentType = "application/msexcel";
		response.setContentType(contentType);
		response.addHeader("Content-Disposition", "attachment; filename=\""
				+ fileName + "\"");

		// 创建输出流
		ServletOutputStream servletOS = response.getOutputStream();
		workbook.write(servletOS);
		servletOS.flush();
		servletOS.close();
		response.flushBuffer();
	}

	/**
	 * Estimates a column width as 300 per char plus 500 more per char in U+4E00..U+9FBB, so
	 * "cus_id" gives 1800 and "客户" 1600; null gives 4 and an empty string 0.
	 */
	private final int getLength(String str) {
		int defAddLenA = 300;
		int defAddLenB = 500;
		if (str == null)
			return 4; // 如果没有内容，则默认长度
		int zhCount = 0;
		int retLength = 0;
		char[] charArray = str.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] >= 0x4e00 && charArray[i] <= 0x9fbb) {
				zhCount++;
			}
		}
		retLength = str.length() * defAddLenA + zhCount * defAddLenB;
		return retLength;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ExcelWorkbook getExcelWorkbook() {
		return excelWorkbook;
	}

	public void setExcelWorkbook(ExcelWorkbook excelWorkbook) {
		this.excelWorkbook = excelWorkbook;
	}

	public short getBodyFont() {
		return bodyFont;
	}

	public void setBodyFont(short bodyFont) {
		this.bodyFont = bodyFont;
	}

	public short getHeadFont() {
		return headFont;
	}

	public void setHeadFont(short headFont) {
		this.headFont = headFont;
	}
}
