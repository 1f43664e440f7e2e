/*
 * Checks the HTML that the EasyUI tags and the message tag produce on the page shown by
 * tagsEui.do. @BeforeClass fetches the page once and requires status 200. Each test then asserts
 * that fixed fragments appear in it, and some assert that others are missing. The fragments cover
 * the collected field and dictionary script, the form and field layouts, grids, dictionary-driven
 * inputs, buttons, steps and messages.
 */
package com.obmerex.emp.ext.tag.eui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.web.WebappServer;

/**
 * The EasyUI tags and the message tag on WEB-INF/jsp/tags/eui.jsp, shown by tagsEui.do after the
 * flow tagsDemo ran (fields, a dictionary STATUS, the menu m01 with the permission m01-add).
 */
public class EuiPageTest {

	/**
	 * Fetched once for the whole class and only read by the tests.
	 */
	private static String page;

	@BeforeClass
	public static void showPage() throws Exception {
		WebappServer server = new WebappServer();
		page = server.http("GET", "tagsEui.do", null, null);
		// The page is the failure message, so a wrong status shows what was rendered.
		assertEquals(page, 200, server.status);
	}

	/**
	 * Each missing fragment fails with the fragment and the whole page in the message.
	 */
	private static void has(String... parts) {
		for (String part : parts)
			assertTrue(part + " in\n" + page, page.contains(part));
	}

	@Test
	public void pageCollectsFieldsAndDictionaries() throws Exception {
		// The page script lists the context's fields, the STATUS entries and the menu id m01.
		has("<!DOCTYPE html>", "dataFields : ['status','amount','custName','custId','flags'",
				"'STATUS' :[ {enname:'1',cnname:'Active'}, {enname:'2',cnname:'Closed'}]", "page.menuId = 'm01';");
	}

	@Test
	public void formLayoutRowsAndFieldLayout() throws Exception {
		// two cells a row: the fifth field opens the third row, padded by one empty cell and closed
		has("<table class='formlayout' ><tr>\n  <td class='formFieldLayout'><span id=\"field_status\" >",
				"</td>\n  </tr><tr><td class='formFieldLayout'><span id=\"field_custName\" >",
				"<td class='formFieldLayout'></td></tr></table></div>",
				"dType=\"FieldLayout\"/><span id=\"field_period\" >");
		// the last row of three cells is full: closed without padding
		has("</td>\n</tr></table></div>\n     </div>");
		// Panels keep their id and title, and a data panel gets the easyui-datapanel class.
		has("<div id=\"p2\"  title=\"P2\"", "class=\"easyui-datapanel\" title=\"Panel\"");
	}

	@Test
	public void gridsTakeColumnsFromNestedFields() throws Exception {
		// Grid columns come from nested fields. A frozen field (balance) goes to frozenColumns,
		// and defaultValues holds a blank for each field. A data table lists rows as
		// name/value/field, and a tree grid names its tree field.
		has("class=\"easyui-edatagrid\"", "columns: [[{field:'openDate',title:'Opened',dType:'Date',editor:{type:'datebox'",
				"{field:'logo',title:'Logo',width:100,dType:'Text'}", "frozenColumns: [[{field:'balance',title:'Balance'",
				"defaultValues:{'openDate':'','status':'','logo':'',balance:''}",
				"class=\"easyui-datatable\" data-options=", "rows:[{name:'Amount',value:'1234.5',field:'amount'",
				"treeField:'acctNo'", "columns: [{field:'pic',title:'Pic',width:100,dType:'Text'}");
	}

	@Test
	public void fieldsFromDictionaries() throws Exception {
		// The select marks the context value 1 as selected. The amount gets money formatting with
		// '.' and ',' separators, and each date, rate, linkage, rich-text and image tag gets its
		// own class or attribute.
		has("<option value=\"1\" selected>Active</option><option value=\"2\">Closed</option></select>",
				"value=\"1234.5\"  data-options=\"decimalSeparator:'.',groupSeparator:',',formatter:$.transMoney4C",
				"multiline:true,height:60\">Alice</textarea>",
				// dict?filter keeps the listed entries only
				"<label><input type=\"radio\" name=\"custId\" value=\"2\" checked/>Closed</label></span>",
				"value=\"1\" checked/>Active</label><label><input type=\"checkbox\" name=\"flags\" value=\"2\" checked/>",
				"class=\"easyui-datebox\"", "class=\"easyui-datetimebox\"", "class=\"easyui-dateymbox\"", "class=\"easyui-my97\"",
				"formatter:$.transRate4C", "class=\"easyui-linkage\"", "class=\"easyui-richtext richtext\"",
				"<img id=\"logoImg\" src=\"/emp/images/logo.png\" alt=\"logo\" width=\"100\"");
		// a combo grid outside a form closes its select
		has("idField:'acctNo',textField:'acctNo',columns: [[{field:'acctNo',title:'Account no',dType:'Text'}\n]],frozenColumns: [[]]\">\n     </select></span>");
	}

	@Test
	public void buttonsByPermission() throws Exception {
		// The add button exists because the menu carries the permission m01-add.
		has("class=\"easyui-linkbutton\" id=\"add\"", "onclick=\"doAdd(this)\" >Add </a>", "class=\"easyui-splitbutton\" id=\"moreMenu\"");
		// No button with id "remove" appears on the page.
		assertFalse(page, page.contains("id=\"remove\""));
	}

	@Test
	public void stepsKeepTheirState() throws Exception {
		// Each step keeps its own state: the first is done and the second is undealt.
		has("steps:[{cache:true,title:'One',state:'done'},{cache:true,title:'Two',state:'undealt'}]");
	}

	@Test
	public void messageScriptForChosenCodes() throws Exception {
		// The message script holds the chosen codes with level, need flag and description.
		has("{code:'M0001',level:'ERROR',isneed:'true',desc:'客户{0}不存在'}", "{code:'M0002',level:'INFO',isneed:'true',desc:'保存成功'}");
		// M0003 was not chosen, so it must not appear.
		assertFalse(page, page.contains("M0003"));
	}
}
