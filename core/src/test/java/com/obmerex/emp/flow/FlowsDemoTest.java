/*
 * Runs the operations of the demo flow from the webapp settings. Class setup builds one factory
 * together with its parameter provider and loads the function definitions. Each test then clones
 * the flow's context, sets a few inputs, runs one operation by name and checks the values the
 * operation leaves in that clone. Tests that run twice reuse the same clone, so the second run
 * sees what the first one wrote.
 */
package com.obmerex.emp.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Runs the demo operations of the webapp's biz/flows.xml through the factory built from the webapp's settings.
 */
public class FlowsDemoTest {

	/**
	 * This path is relative to the working directory, so the tests expect to be started in the
	 * core module.
	 */
	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	/**
	 * The factory is built once in build and only read by the tests.
	 */
	static EMPFlowComponentFactory factory;

	/**
	 * The parameter provider is set up from the same settings file before the components are
	 * built, and the function file is read last. The params test later uses both, through
	 * parameter values and formula functions.
	 */
	@BeforeClass
	public static void build() {
		factory = new EMPFlowComponentFactory();
		factory.setName("flowsFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeParamProvider(SETTINGS);
		factory.initializeComponentFactory("flowsFactory", SETTINGS);
		loadFunctions();
	}

	/** Reads the webapp's function file as StartupListener.initializeFunctionDef does. */
	public static void loadFunctions() {
		// The factory is removed from the static registry right after it is initialised. The local
		// reference still serves getComponent("Functions"), whose result is not kept.
		try {
			ComponentFactory functions = new ComponentFactory();
			functions.setComponentParser(new GeneralComponentParser());
			functions.initializeComponentFactory("functions", "../webapp/src/main/webapp/WEB-INF/conf/emp/functions.xml");
			ComponentFactory.removeComponentFactory("functions");
			functions.getComponent("Functions");
		} catch (Exception e) {
			// Any failure is wrapped unchecked, so it fails this @BeforeClass method and, with it,
			// every test of the class.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call returns a new clone of the flow's context, and the tests set their inputs on that
	 * clone.
	 */
	static Context context() throws Exception {
		return (Context) factory.getEMPFlow("flowsDemo").getContext().clone();
	}

	/**
	 * Returns the operation's result code as text, which is "0" on the normal paths checked here.
	 */
	static String run(Context ctx, String op) throws Exception {
		return factory.getEMPFlow("flowsDemo").execute(ctx, op);
	}

	/**
	 * The first run has equal passwords, since pwd2 differs only by surrounding spaces, and kind
	 * plain, so it returns "0". The second run has differing passwords and kind vip, so it returns
	 * "9" and leaves errorCode and errorMsg set.
	 */
	@Test
	public void routesByReturnCodeExceptionAndFormula() throws Exception {
		Context ctx = context();
		ctx.setDataValue("pwd", "abc");
		ctx.setDataValue("pwd2", " abc ");
		ctx.setDataValue("kind", "plain");
		assertEquals("0", run(ctx, "route"));
		assertEquals("same", ctx.getDataValue("result"));
		assertEquals("small", ctx.getDataValue("size"));

		ctx = context();
		ctx.setDataValue("pwd", "abc");
		ctx.setDataValue("pwd2", "xyz");
		ctx.setDataValue("kind", "vip");
		assertEquals("9", run(ctx, "route"));
		assertEquals("differ", ctx.getDataValue("result"));
		assertEquals("big", ctx.getDataValue("size"));
		assertEquals("E100", ctx.getDataValue("errorCode"));
		assertEquals("passwords differ", ctx.getDataValue("errorMsg"));
	}

	/**
	 * One run must set both traces, trace2 coming from the operations extension.
	 */
	@Test
	public void commonFlowRunsWithTheOperationsExtension() throws Exception {
		Context ctx = context();
		assertEquals("0", run(ctx, "common"));
		assertEquals("common", ctx.getDataValue("trace"));
		assertEquals("extended", ctx.getDataValue("trace2"));
	}

	/**
	 * The call runs the common flow, which sets trace, but trace2 stays null there. The other
	 * business logic doubles amount 21 to 42, compared as a double with no tolerance.
	 */
	@Test
	public void callsCommonFlowAndAnotherBusinessLogic() throws Exception {
		Context ctx = context();
		ctx.setDataValue("amount", "21");
		run(ctx, "call");
		assertEquals("common", ctx.getDataValue("trace"));
		assertEquals(null, ctx.getDataValue("trace2"));
		assertEquals(42.0, Double.parseDouble((String) ctx.getDataValue("doubled")), 0.0);
	}

	/**
	 * Clones the row template held by the rows collection, so each new row carries the template's
	 * fields, then fills it and appends it.
	 */
	static void addRow(Context ctx, String id, String name, String amt) throws Exception {
		IndexedCollection rows = (IndexedCollection) ctx.getDataElement("rows");
		KeyedCollection row = (KeyedCollection) rows.getDataElement().clone();
		row.setDataValue("id", id);
		row.setDataValue("name", name);
		row.setDataValue("amt", amt);
		rows.addDataElement(row);
	}

	/**
	 * With amounts 40 and 70 the loop totals 110, name ends as the last row's "b", and the switch
	 * picks "many" for two rows. A single row gives "one".
	 */
	@Test
	public void forLoopAndSwitch() throws Exception {
		Context ctx = context();
		addRow(ctx, "1", "a", "40");
		addRow(ctx, "2", "b", "70");
		run(ctx, "loop");
		assertEquals(110.0, Double.parseDouble((String) ctx.getDataValue("total")), 0.0);
		assertEquals("b", ctx.getDataValue("name"));
		assertEquals("many", ctx.getDataValue("grade"));

		ctx = context();
		addRow(ctx, "1", "a", "40");
		run(ctx, "loop");
		assertEquals("one", ctx.getDataValue("grade"));
	}

	/**
	 * One picked id "2" is added before the run. The rows operation must leave two rows with the
	 * second amt at "55", count "2", hasRows "1", an input error message for amt, XML text that
	 * opens with the rows element, and exactly one chosen row, pear.
	 */
	@Test
	public void dataActionsOnRows() throws Exception {
		Context ctx = context();
		IndexedCollection picked = (IndexedCollection) ctx.getDataElement("picked");
		KeyedCollection p = (KeyedCollection) picked.getDataElement().clone();
		p.setDataValue("id", "2");
		picked.addDataElement(p);
		run(ctx, "rows");
		IndexedCollection rows = (IndexedCollection) ctx.getDataElement("rows");
		assertEquals(2, rows.size());
		assertEquals("apple", ctx.getDataValue("result"));
		assertEquals("55", ((KeyedCollection) rows.getElementAt(1)).getDataValue("amt"));
		assertEquals("pear", ctx.getDataValue("name"));
		assertEquals("2", ctx.getDataValue("count"));
		assertEquals("1", ctx.getDataValue("hasRows"));
		assertEquals("amount too big", ctx.getDataValue("_InputErrorMsg.amt"));
		String xml = (String) ctx.getDataValue("xml");
		assertTrue(xml, xml.startsWith("<XMLRetPack>\n<rows>\n") && xml.contains("apple") && xml.contains("pear"));
		IndexedCollection chosen = (IndexedCollection) ctx.getDataElement("chosen");
		assertEquals(1, chosen.size());
		assertEquals("pear", ((KeyedCollection) chosen.getElementAt(0)).getDataValue("name"));
	}

	/**
	 * now is compared with the date taken after the run. tranNo is eight digits and must grow by
	 * exactly one on the second run on the same context, and randStr is six digits.
	 */
	@Test
	public void timeNumbersRandomAndCtpRouting() throws Exception {
		Context ctx = context();
		run(ctx, "misc");
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), ctx.getDataValue("now"));
		String first = (String) ctx.getDataValue("tranNo");
		assertTrue(first, first.matches("\\d{8}"));
		run(ctx, "misc");
		assertEquals(Long.parseLong(first) + 1, Long.parseLong((String) ctx.getDataValue("tranNo")));
		assertTrue(((String) ctx.getDataValue("randStr")).matches("[0-9]{6}"));
		assertEquals("ok", ctx.getDataValue("ctpResult"));
	}

	@Test
	public void parameterValuesAndFormulaFunctions() throws Exception {
		// On the same context, amount 12.5 makes the formula true and 12.6 makes it false, so the
		// second run overwrites result.
		Context ctx = context();
		ctx.setDataValue("amount", "12.5");
		run(ctx, "params");
		assertTrue(ctx.getService("fileService") != null);
		assertEquals("formula true", ctx.getDataValue("result"));
		ctx.setDataValue("amount", "12.6");
		run(ctx, "params");
		assertEquals("formula false", ctx.getDataValue("result"));
	}

	/**
	 * A small file is written in a fresh temp directory. The crypto operation must encrypt plain
	 * to a different cipher and decrypt it back, zip and unzip the text, replace file with the
	 * path plus ".zip", and leave one other data*.txt file. The text mixes ASCII and Chinese, so
	 * multi-byte characters must survive each round trip.
	 */
	@Test
	public void cryptoAndZipRoundTrips() throws Exception {
		File dir = Files.createTempDirectory("flows").toFile();
		File file = new File(dir, "data.txt");
		FileWriter w = new FileWriter(file);
		w.write("file content 123");
		w.close();
		Context ctx = context();
		ctx.setDataValue("plain", "data-8 测试");
		ctx.setDataValue("file", file.getPath());
		assertEquals("0", run(ctx, "crypto"));
		assertNotEquals("data-8 测试", ctx.getDataValue("cipher"));
		assertEquals("data-8 测试", ctx.getDataValue("plain2"));
		assertEquals("data-8 测试", ctx.getDataValue("unzipped"));
		assertEquals(file.getPath() + ".zip", ctx.getDataValue("file"));
		// The filter leaves out the input file by name. The single match must hold the original
		// content, read back with the platform charset.
		File[] out = dir.listFiles((d, n) -> n.startsWith("data") && n.endsWith(".txt") && !n.equals("data.txt"));
		assertEquals(1, out.length);
		assertEquals("file content 123", new String(Files.readAllBytes(out[0].toPath())));
	}
}
