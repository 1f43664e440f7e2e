/*
 * Fetches pages from several tag families through WebappServer and asserts that fixed fragments
 * appear in the HTML. Most pages are requested as "<action>.do?locale=<locale>", and the locale
 * chooses the labels and messages. One test signs on with a fresh cookie manager, so its three
 * requests share a session. The fragments cover values and labels in two locales, URLs, form
 * checks, a paged table, WML and J2ME output, YUI widgets and Ext field markup.
 */
package com.obmerex.emp.web.jsptags;

import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obmerex.emp.web.WebappServer;

/**
 * The JSP tag families on pages (WEB-INF/jsp/tags) shown after the flow tagsDemo ran: its context
 * has fields, a typed amount, a status code with descriptions, a three-row iColl, a dictionary
 * and an error message.
 */
public class TagPagesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own client.
	 */
	private final WebappServer server = new WebappServer();

	/**
	 * GET only; the locale is sent as a request parameter.
	 */
	private String page(String action, String locale) throws Exception {
		return server.http("GET", action + ".do?locale=" + locale, null, null);
	}

	private static void has(String page, String... parts) {
		for (String part : parts)
			assertTrue(part + " in\n" + page, page.contains(part));
	}

	@Test
	public void valuesLabelsAndErrorsInTwoLocales() throws Exception {
		// In en_US the label, error message, grouped amount and status description are in English.
		has(page("tagsCtp", "en_US"), "<h3>Customer name: Alice</h3>", "<p id=\"error\">Name too short</p>",
				"<p id=\"amount\">1,234.50</p>", "<p id=\"status\">Active</p>");
		// The same page in zh_CN gives the Chinese label, error and status, while the data value
		// stays Alice.
		has(page("tagsCtp", "zh_CN"), "<h3>客户名称: Alice</h3>", "<p id=\"error\">名称太短</p>", "<p id=\"status\">有效</p>");
	}

	@Test
	public void urlsAndLinks() throws Exception {
		String page = page("tagsCtp", "en_US");
		// Resource URLs and links are prefixed with the /emp context path.
		has(page, "/emp/css/emp.css", "<img src=\"/emp/images/logo.gif\" alt=\"logo\"", "/emp/tags/ctp.jsp",
				"/emp/tagsCtp.do", "?custId=C001", "detail.do", ">Customer name</a>");
	}

	@Test
	public void formsCheckRequiredFields() throws Exception {
		String page = page("tagsCtp", "en_US");
		// The generated check function names the form and alerts on a missing required field.
		// Select and radio inputs show the status description for the code.
		has(page, "function validateForm_custForm(formObj)", "alert('Customer name is required');",
				"<option value=\"2\" >Closed</option>", "value=\"1\"  checked=\"true\"  type=\"radio\" >Active",
				"<textarea name=\"custName\"");
		// the fields inside the serial-number form (named snForm<n>) register with it too
		assertTrue(page, Pattern.compile("validateForm_snForm\\d+\\(formObj\\)\\s*\\{\\s*var curField;\\s*curField = formObj.custName;").matcher(page).find());
	}

	@Test
	public void tableWithLinksAndPaging() throws Exception {
		String page = page("tagsCtp", "en_US");
		// Table cells link to detail.do with the row's account number and show code descriptions.
		has(page, "<td>Account</td>", "<a href=\"/emp/detail.do", "?acctNo=A-100\" >A-100</a>", "<td >Closed</td>");
		// two lines a page, target page 1 (the second): rows 2 to 2; links back to page 0
		has(page, "<p id=\"range\">2-2</p>", "recordSize=3", "targetPage=0");
	}

	@Test
	public void dataIntoRequestAndSoftKeyboard() throws Exception {
		// The row data reaches the request, and the password field opens the soft keyboard with
		// the PIN settings.
		has(page("tagsCtp", "en_US"), "<p id=\"rows\">A-200</p>", "TYPE=\"PASSWORD\" onfocus=\"showKeyboard();\"",
				"dynPassword.do", "type=num", "cmd=verifyPin&length=4");
	}

	@Test
	public void wmlAndJ2meDialects() throws Exception {
		// The WML page shows the context value as a label, posts the field as a variable and lays
		// the rows out in a two-column table.
		has(page("tagsWml", "en_US"), "<label text=\"Alice\"/>", "<postfield name=\"custName\" value=\"$(custName)\"/>",
				"<table  columns=\"2\">", "<td>A-300</td>");
	}

	@Test
	public void wmlTaskTagsFromTheSessionsTaskProvider() throws Exception {
		// A fresh cookie manager so the sign-on, the task request and the page below share one
		// session.
		CookieHandler.setDefault(new CookieManager());
		server.http("POST", "signOn.do", "application/x-www-form-urlencoded", "userName=wap");
		// The task request runs after sign-on and before tagsTask.do, all on the same session.
		server.http("GET", "taskWML.do?cmd=task", null, null);
		// The links carry the previous node and the _TSKID of each task, with & escaped as &amp;.
		has(server.http("GET", "tagsTask.do?_TSKID=calc", null, null), "<a href=\"/emp/taskWML.do?cmd=task&amp;pNodeID=daily\">Prev</a>",
				"<a href=\"/emp/pie.do?rows.k=A&amp;rows.v=1&amp;_TSKID=pie\">Pie chart</a>", "_TSKID=report\">PDF report</a>");
	}

	@Test
	public void yuiWidgets() throws Exception {
		// The YUI page loads the calendar script and sets up the calendar, combo box, menu and
		// panel widgets.
		has(page("tagsYui", "en_US"), "/emp/scripts/yui/calendar/calendar.js", "new EMP.widget.EMPCalendar(\"birth\"",
				"comboxGrp.registCombobox(document.getElementById('province'));", "new EMP.widget.EMPMenu('mainMenu')",
				"<div id=\"news\" class=\"empPanel\">", "label:'Balance'");
	}

	@Test
	public void extFieldsTableTabsAndPageObjects() throws Exception {
		// Ext fields carry their class, label and required flag. The table header names the
		// column, and the page script lists the data tables, related select groups and tabs.
		String page = page("tagsExt", "en_US");
		has(page, "<div empClass=\"EMP.field.Text\" id=\"custName\" label=\"Customer name\" required=\"true\"",
				"value='1' checked='true'/>Active", "<th id='emp_table_accounts_th_acctNo' columnName='acctNo' hidden='false'>Account</th>",
				"value=\"A-300\"", "<span dataName='balance' dataType='Money'", "<div id=\"t2_div\" label=\"Balance\"",
				"page.objectsDefine = {dataTables:['accounts'],relatedSelectGroups:[{", "relatedTabs:['tg.t1','tg.t2']");
	}
}
