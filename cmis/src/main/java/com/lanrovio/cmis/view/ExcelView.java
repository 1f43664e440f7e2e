/*
 * Exports data from the request context as an .xls download: for each sheet in the configured
 * ExcelWorkbook it reads the IndexedCollection named by the sheet, writes an optional styled
 * caption row, then one row per KeyedCollection with one cell per configured column. Values fall
 * back to the column default, are typed as numeric, formula or text, and text may be translated
 * through a cached dictionary by getDisplayName. Column widths grow with measured lengths from
 * getLength, capped at maxColSize, until maxCalColSize cells per sheet have been measured. The
 * workbook is built fully in memory, then streamed; any exception ends in render's 500 path.
 */
package com.lanrovio.cmis.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.view.AbstractView;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.view.excel.ExcelColumn;
import com.lanrovio.cmis.view.excel.ExcelSheet;
import com.lanrovio.cmis.view.excel.ExcelWorkbook;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelView extends AbstractView {
	private String fileName;
	private short headFont = HSSFFont.BOLDWEIGHT_BOLD;
	private short bodyFont = 0;
	private int maxColSize = 8000;
	/**
	 * Per-sheet budget of cells whose text is measured for column widths; caption cells count
	 * against it as well.
	 */
	private int maxCalColSize = 10000;
	private ExcelWorkbook excelWorkbook;

	public void render(Map model, HttpServletRequest request,
			HttpServletResponse response, String rootPath) {
		try {
			// The context must be stored in the model under ATTR_CONTEXT, since writeExcelByPOI
			// reads every sheet's rows and dictionaries through it.
			Context context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

			writeExcelByPOI(context, request, response, rootPath);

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

	/**
	 * 获得对应的数据字段内容
	 * 
	 * @param value
	 *            作为数据字段内容
	 * @param iCollName
	 *            数据集名称
	 * @param context
	 *            数据上下文
	 * @return 返回数据字段外表内容
	 */
	@SuppressWarnings("rawtypes")
	protected String getDisplayName(String value, String iCollName,
			Context context) {

		// A blank value or blank dictionary name skips the lookup, so empty cells pass through
		// unchanged.
		if (StringUtils.isBlank(value) || StringUtils.isBlank(iCollName)) {
			return value;
		}

		String decoratedValue = value;
		
		try {
			IndexedCollection iColl = CacheClient.getDictByType(context, iCollName);
			
			if (iColl == null) {
				EMPLog.log("CMIS", EMPLog.WARNING, 0,
						"使用字典修饰数据时出错！不存在名为"+iCollName+"的字典项！");
				return value;
			}
			
			KeyedCollection kColl = null;

			String enname = "";
			String cnname = "";

			// Linear scan for the first entry whose enname equals the value exactly; e.g. "1" is
			// replaced only when an entry has enname "1", otherwise the raw value is returned.
			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection) iColl.get(i);

				enname = (String) kColl.getDataValue("enname");

				if (value.equals(enname)) {
					cnname = (String) kColl.getDataValue("cnname");

					decoratedValue = cnname;
					break;
				}
			}

		} catch (Exception e) {
			// A lookup failure is logged, not rethrown, so one bad dictionary does not stop the
			// export; the value held at that point is returned.
			EMPLog.log("CMIS", EMPLog.WARNING, 0,
					"使用字典修饰数据时出错！", e);
		}

		return decoratedValue;
	}

	@SuppressWarnings("rawtypes")
	public void writeExcelByPOI(Context context, HttpServletRequest request,
			HttpServletResponse response, String rootPath) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		List excelSheets = excelWorkbook.getExcelSheets();
		// Both styles are created once per workbook and shared by all sheets; the setFont calls in
		// the loop repoint these same objects on each pass.
		HSSFCellStyle cellStyleTitle = workbook.createCellStyle();
		HSSFCellStyle cellStyle_body = workbook.createCellStyle();
		for (int i = 0; i < excelSheets.size(); i++) {
			ExcelSheet excelSheet = (ExcelSheet) excelSheets.get(i);
			String iCollName = excelSheet.getICollName();
			// iCollName must name an IndexedCollection in the context; otherwise the export stops
			// at the row loop and render logs the exception and sends status 500.
			IndexedCollection iColl = (IndexedCollection) context
					.getDataElement(iCollName);
			HSSFSheet sheet = workbook.createSheet(excelSheet.getName());
			HSSFFont fontHead = workbook.createFont();
			fontHead.setBoldweight(headFont);
			fontHead.setFontHeightInPoints((short) 11);
			fontHead.setColor((short) 9);

			cellStyleTitle.setFont(fontHead);
			cellStyleTitle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			cellStyleTitle.setFillForegroundColor((short) 55); // 背景色
			cellStyleTitle.setAlignment(HSSFCellStyle.ALIGN_CENTER);// 对齐方式
			cellStyleTitle.setVerticalAlignment((short) 6);

			List excelColumns = excelSheet.getExcelColumns();
			int[] columnsLen = new int[excelColumns.size()];
			// Counts cells measured for width in this sheet; it restarts at zero for every sheet.
			int calColLenSize = 0;
			boolean isTitle = excelSheet.isTitle();
			KeyedCollection kColl = null;
			if (isTitle) {
				HSSFRow row = sheet.createRow(0);
				row.setHeight((short) 450);

				for (int k = 0; k < excelColumns.size(); k++) {
					ExcelColumn excelColumn = (ExcelColumn) excelColumns.get(k);
					HSSFCell cell = row.createCell(k);
					cell.setCellStyle(cellStyleTitle);
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					cell.setCellValue(excelColumn.name);

					calColLenSize++;
					int relLen = getLength(excelColumn.name);

					if (relLen < maxColSize) {
						sheet.setColumnWidth(k, relLen);
						columnsLen[k] = relLen;
					} else {
						sheet.setColumnWidth(k, maxColSize);
						columnsLen[k] = maxColSize;
					}

				}
			}

			// 定义操作数据的单元格样式
			HSSFFont font_body = workbook.createFont();
			font_body.setBoldweight(bodyFont);

			cellStyle_body.setFont(font_body);
			cellStyle_body.setWrapText(true);

			for (int j = 0; j < iColl.size(); j++) {
				kColl = (KeyedCollection) iColl.get(j);
				HSSFRow row = null;
				// Data rows shift down by one when the caption occupies row 0.
				if (isTitle)
					row = sheet.createRow(j + 1);// 如果有标题则从第二行开始
				else
					row = sheet.createRow(j);// 没有标题则从第一行开始

				for (int k = 0; k < excelColumns.size(); k++) {
					ExcelColumn excelColumn = (ExcelColumn) excelColumns.get(k);
					String dataName = excelColumn.dataName;

					HSSFCell cell = row.createCell(k);
					String value = String.valueOf(kColl.getDataValue(dataName));// 解决value为null报空指针错误
					// A stored literal string "null" is treated like a missing value too, since
					// the comparison cannot tell the two apart.
					if (value == null || value.equals("null")) {
						value = excelColumn.defalutValue;// 若为空，加入默认值
					}
					
					if (value == null || value.equals("null")) {
						value = "";// 解决上面加入默认值后仍然为null时的处理
					}

					// 处理数值类型和公式类型数据
					String cellType = excelColumn.cellType;
					// cellType is compared case-sensitively; any other value, including null,
					// takes the text branch.
					if ("numeric".equals(cellType)) {
						// 数值型需转换格式
						cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);// 数值类型
						// An empty value leaves the cell blank; a non-numeric one throws and ends the
						// whole export.
						if (value.length() > 0)
							cell.setCellValue(new Double(value).doubleValue());// 添加double类型
					} else if ("formula".equals(cellType)) {
						// 公式型
						// Formula columns get neither the dictionary lookup nor the body style.
						cell.setCellFormula(value);// 公式类型
					} else {
						// 其他类型数据, 默认按照字符型处理
						String dictName = excelColumn.dictName;
						if (dictName != null) {
							value = getDisplayName(value, dictName, context);
						}

						cell.setCellStyle(cellStyle_body);
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);// 字符类型
						cell.setCellValue(value);
					}

					// With 10 columns and a caption row the counter enters the body at 10, so 9991
					// body cells are measured, roughly the first 999 rows, and later rows never
					// widen a column.
					if (calColLenSize <= maxCalColSize) {

						calColLenSize++;
						// Widths only grow: a value shorter than the cap and longer than the
						// current width is kept, one above the cap sets the cap, and one exactly
						// equal to maxColSize changes nothing.
						int relLen = getLength(value);
						// 待修改，应该先遍历第一次列得到最大长度后，第二次设置
						if (relLen < maxColSize && relLen > columnsLen[k]) {
							// 根据每列实际大小设置
							sheet.setColumnWidth(k, relLen);
							columnsLen[k] = relLen;
						} else if (relLen > maxColSize) {
							sheet.setColumnWidth(k, maxColSize);
							columnsLen[k] = maxColSize;
						}
					}
				}

			}

		}

		// Uses the name from the workbook configuration, not this view's fileName property.
		String fileName = excelWorkbook.getFileName();

		// 定义参数
		String contentType = "application/msexcel";
		response.setContentType(contentType);
		response.addHeader("Content-Disposition", "attachment; filename=\""
				+ fileName + "\"");

		// 创建输出流
		ServletOutputStream servletOS = response.getOutputStream();
		// Output starts only after all sheets are built, so a failure above leaves the response
		// uncommitted for the 500 status.
		workbook.write(servletOS);
		servletOS.flush();
		servletOS.close();
		response.flushBuffer();
	}

	/**
	 * Same estimate as the template view: 300 per char plus 500 per char in U+4E00..U+9FBB, e.g.
	 * "张三" gives 1600; null yields 4.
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
