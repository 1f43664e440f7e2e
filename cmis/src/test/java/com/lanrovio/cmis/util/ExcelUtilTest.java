/*
 * Checks conversion of an in-memory import sheet into CMISDomain objects. Dictionary names are
 * mapped back to codes, and a names row that differs from the descriptors is rejected.
 */
package com.lanrovio.cmis.util;

import static org.junit.Assert.assertEquals;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.pub.exception.ExcelReadException;
import com.lanrovio.pub.utils.excel.ExcelReader;
import com.lanrovio.pub.utils.excel.model.ExcelVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * An import sheet in the layout of ExcelTempletJSONView: hidden descriptors, names, then data rows.
 */
public class ExcelUtilTest {

	/**
	 * Builds a three-row workbook in memory: field descriptors, display names and one data row.
	 * secondName replaces the second display name so a test can make the names row disagree with
	 * the descriptors.
	 */
	private ExcelVO sheet(String secondName, String... row) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("Sheet1");
		String[][] rows = { { "{dataName='loan_id',name='借据号',dictName=''}", "{dataName='cur_type',name='币种',dictName='CUR_TYPE'}" },
				{ "借据号", secondName }, row };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow hssfRow = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				hssfRow.createCell(c).setCellValue(rows[r][c]);
		}
		// The workbook goes through the real byte format and ExcelReader, so the test covers the
		// reader as well.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return ExcelReader.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void rowsBecomeDomainsWithDictionaryCodes() throws Exception {
		// The sheet holds the dictionary name 美元, and the CUR_TYPE dictionary maps it back to the
		// code USD.
		List<? extends CMISDomain> list = ExcelUtil.getPojoFromExcelVo(CMISTestSupport.root(), sheet("币种", "L1", "美元"), new CMISDomain());
		assertEquals(1, list.size());
		assertEquals("L1", list.get(0).getDataMap().get("loan_id"));
		assertEquals("USD", list.get(0).getDataMap().get("cur_type"));
	}

	@Test
	public void namesRowMustRepeatTheTemplate() throws Exception {
		try {
			// The second name 金额 does not match the descriptor's 币种, which should raise error code
			// REP0000021.
			ExcelUtil.getPojoFromExcelVo(CMISTestSupport.root(), sheet("金额", "L1", "美元"), new CMISDomain());
		} catch (ExcelReadException e) {
			assertEquals("REP0000021", e.getErrorCode());
			return;
		}
		// Reached only when no ExcelReadException was thrown.
		throw new AssertionError("no ExcelReadException");
	}
}
