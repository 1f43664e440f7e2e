/*
 * Numeric cells are held as Double, formula cells as their formula text rather than their result,
 * and every other cell type is read through getStringCellValue; a row that POI lacks becomes an
 * empty array.
 */
package com.lanrovio.pub.utils.excel;

import com.lanrovio.pub.utils.excel.model.CellVO;
import com.lanrovio.pub.utils.excel.model.ExcelVO;
import com.lanrovio.pub.utils.excel.model.SheetVO;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Stand-in for the product's Excel reading library (com.lanrovio.pub.utils.excel, not in the
 * repository): reads an .xls file (POI HSSF) into ExcelVO/SheetVO/CellVO, one CellVO per cell,
 * null for a missing cell.
 */
public class ExcelReader {

	public static ExcelVO read(InputStream in) throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook(in);
		ExcelVO excelVO = new ExcelVO();
		excelVO.sheets = new SheetVO[workbook.getNumberOfSheets()];
		for (int s = 0; s < excelVO.sheets.length; s++) {
			HSSFSheet sheet = workbook.getSheetAt(s);
			SheetVO sheetVO = new SheetVO();
			sheetVO.name = sheet.getSheetName();
			sheetVO.cells = new CellVO[sheet.getLastRowNum() + 1][];
			for (int r = 0; r < sheetVO.cells.length; r++) {
				HSSFRow row = sheet.getRow(r);
				sheetVO.cells[r] = new CellVO[row == null ? 0 : Math.max(row.getLastCellNum(), 0)];
				for (int c = 0; c < sheetVO.cells[r].length; c++) {
					HSSFCell cell = row.getCell(c);
					if (cell == null)
						continue;
					CellVO cellVO = new CellVO();
					cellVO.celltype = cell.getCellType();
					switch (cell.getCellType()) {
					case HSSFCell.CELL_TYPE_NUMERIC: cellVO.cellvalue = cell.getNumericCellValue(); break;
					case HSSFCell.CELL_TYPE_BOOLEAN: cellVO.cellvalue = cell.getBooleanCellValue(); break;
					case HSSFCell.CELL_TYPE_FORMULA: cellVO.cellvalue = cell.getCellFormula(); break;
					default: cellVO.cellvalue = cell.getStringCellValue();
					}
					sheetVO.cells[r][c] = cellVO;
				}
			}
			excelVO.sheets[s] = sheetVO;
		}
		return excelVO;
	}
}
