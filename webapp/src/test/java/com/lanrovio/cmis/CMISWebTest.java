/*
 * Drives the CMIS actions over real HTTP against the embedded Jetty that WebappServer starts. The
 * http helper sends a GET, or a POST when given a form, without following redirects. It keeps the
 * last status code in a field and returns the raw body, which the tests read as text, JSON, an
 * .xls workbook or bytes. A new default cookie manager before each test means a session only lasts
 * within one test, so the sign-on and the menu calls in one test share it.
 */
package com.lanrovio.cmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.util.ExcelUtil;
import com.lanrovio.pub.utils.excel.ExcelReader;
import com.lanrovio.cmis.pub.dic.CMISDataDicService;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.web.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

/**
 * The CMIS jobs of the HTTP path, from an HTTP client against the webapp in the embedded Jetty:
 * start-up by the initClass on H2, permission menu, .xls export and import template, JSON view.
 */
public class CMISWebTest {

	/**
	 * Status of the most recent response, set by http and read by the tests right after a call.
	 */
	private int status;

	@Before
	public void newClient() {
		// HttpURLConnection uses the JVM-wide default cookie handler, so a new manager per test
		// throws away earlier session cookies.
		CookieHandler.setDefault(new CookieManager());
	}

	/** GET, or POST of a form; the body as bytes (an .xls) */
	private byte[] http(String uri, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebappServer.base() + uri).openConnection();
		// Redirects are not followed, so the 302 answer to sign-on stays visible.
		con.setInstanceFollowRedirects(false);
		if (form != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = con.getResponseCode();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// For status 400 and above the body is read from the error stream, because getInputStream
		// throws for those. The error stream can be null, hence the check.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null)
				in.transferTo(buf);
		}
		return buf.toByteArray();
	}

	private String text(String uri, String form) throws Exception {
		return new String(http(uri, form), StandardCharsets.UTF_8);
	}

	@Test
	public void permissionMenuOfTheSignedOnUser() throws Exception {
		// Before sign-on the permission action answers with this plain message.
		assertEquals("You have not signOned!", text("cmisPermission.do", null));
		http("cmisSignOn.do", "currentUserId=admin&instuCde=0001");
		assertEquals(302, status);
		String menu = text("cmisPermission.do", null);
		assertTrue(menu, menu.startsWith("[{id:'kjcd',label:'快捷菜单',children:[{id:'cus',label:'客户查询'"));
		assertTrue(menu, menu.contains("贷款申请"));
		// The menu action gives exactly the same text as the permission action for this user.
		assertEquals(menu, text("cmisMenu.do", null));
	}

	@Test
	public void loansExportToXlsAndTheTemplateReadsBack() throws Exception {
		// The exported sheet "Loans" is checked at row 0 (header), row 1 (currency text) and row 2
		// (amount 2500.5 and a formula on C3).
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(http("cmisLoanExcel.do", null))).getSheet("Loans");
		assertEquals("借据号", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("人民币", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals(2500.5, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
		assertEquals("C3*0.01", sheet.getRow(2).getCell(3).getCellFormula());

		HSSFWorkbook template = new HSSFWorkbook(new ByteArrayInputStream(http("cmisLoanTemplate.do", null)));
		// Row index 2 is filled with a loan id and a currency name and then re-serialised for the
		// import.
		HSSFRow row = template.getSheet("Loans").createRow(2);
		row.createCell(0).setCellValue("L009");
		row.createCell(1).setCellValue("美元");
		ByteArrayOutputStream filled = new ByteArrayOutputStream();
		template.write(filled);
		// the import runs in business code: here on a context with the dictionaries of the webapp's database
		Context ctx = new Context();
		// Names the same in-memory H2 database the webapp uses. DB_CLOSE_DELAY=-1 keeps an
		// in-memory H2 database open after its last connection closes, so the dictionaries are
		// still there.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:cmis;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "")) {
			new CMISDataDicService().loadDicData(ctx, conn);
		}
		// The import maps the columns to loan_id and cur_type, and the dictionary turns the
		// currency name "美元" into "USD".
		List<? extends CMISDomain> loans = ExcelUtil.getPojoFromExcelVo(ctx,
				ExcelReader.read(new ByteArrayInputStream(filled.toByteArray())), new CMISDomain());
		assertEquals(1, loans.size());
		assertEquals("L009", loans.get(0).getDataMap().get("loan_id"));
		assertEquals("USD", loans.get(0).getDataMap().get("cur_type"));
	}

	@Test
	public void jsonViewWritesLongAndDateValues() throws Exception {
		// The form values go in as POST parameters; term comes back as the string "12", and the
		// date keeps its year.
		JSONObject json = JSONObject.fromObject(text("cmisLoanJson.do", "term=12&issueDate=2024-01-02"));
		assertEquals("12", json.get("term"));
		assertTrue(json.toString(), json.getString("issueDate").contains("2024"));
		assertEquals("L002", json.get("loan_id"));
	}

	@Test
	public void jsonViewWritesOnlyItsOutputList() throws Exception {
		// Only the view's output list is written, so the whole body is this one-field object.
		assertEquals("{\"loan_id\":\"L002\"}", text("cmisLoanJsonOutput.do", null));
	}

	@Test
	public void imageViewSendsTheBytesOfTheContext() throws Exception {
		// Only the first four bytes of the returned image are checked.
		byte[] image = http("cmisImage.do", null);
		assertEquals(200, status);
		assertEquals("0210", new String(image, 0, 4, "Cp1047")); // the EBCDIC ISO 8583 package of the flow
	}

	@Test
	public void treeViewWritesTheRowsField() throws Exception {
		// The tree view writes the rows field alone, as one JSON string.
		assertEquals("\"农业\"", text("cmisTreeNode.do", "treeType=INDUSTRY&nodeId=A01"));
	}
}
