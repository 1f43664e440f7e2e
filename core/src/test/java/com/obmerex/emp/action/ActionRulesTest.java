/*
 * Builds the "flowsDemo" business logic once from the webapp's settings. Each test then runs
 * single actions of its operations on a fresh clone of the flow's context. The tests check the
 * return codes the actions give on bad or missing input and when their settings are unset. They
 * also check which destination a Transition picks for a return code or an exception under several
 * condition forms.
 */
package com.obmerex.emp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.flow.Action;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.Operation;
import com.obmerex.emp.flow.Transition;

/**
 * Return codes and errors of the demo flows' actions (webapp biz/flows.xml, built by the factory) on input with
 * mistakes, of actions with unset settings, and transition routing.
 */
public class ActionRulesTest {

	static EMPBusinessLogic biz;

	@BeforeClass
	public static void build() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("rulesFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("rulesFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		biz = (EMPBusinessLogic) factory.getEMPFlow("flowsDemo");
	}

	static Action action(String op, String id) {
		// Finds the operation by name, then the action by id inside that operation's flow.
		return ((Operation) biz.getOperations().get(op)).getFlow().getAction(id);
	}

	static String run(String op, String id, Context ctx) throws Exception {
		return action(op, id).execute(ctx);
	}

	static Context context() {
		// Cloning gives each test its own copy of the settings' data, so values set in one test do
		// not reach another.
		return (Context) biz.getContext().clone();
	}

	@Test
	public void iCollActionOps() throws Exception {
		Context ctx = context();
		// Running the whole "rows" operation first fills the collection that the single actions
		// below work on.
		biz.execute(ctx, "rows");
		// No row has id 9, so retrieve, update and delete each return "1". With id 1, delete
		// returns "0".
		ctx.setDataValue("id", "9");
		assertEquals("1", run("rows", "retrieve", ctx));
		assertEquals("1", run("rows", "update", ctx));
		assertEquals("1", run("rows", "delete", ctx));
		ctx.setDataValue("id", "1");
		assertEquals("0", run("rows", "delete", ctx));
		assertEquals("1", run("rows", "sizeOf", ctx));
		// Index 5 lies beyond the rows, so byIndex throws an EMPException instead of returning a
		// code.
		ctx.setDataValue("idx", "5");
		try {
			run("rows", "byIndex", ctx);
			fail("index out of bounds");
		} catch (EMPException expected) {
		}
		// An action with a collection name but no operation set throws rather than returning a
		// code.
		ICollAction noOp = new ICollAction();
		noOp.setICollName("rows");
		try {
			noOp.execute(ctx);
			fail("op not set");
		} catch (EMPException expected) {
		}
	}

	@Test
	public void mistakesInTheInputGiveTheActionsErrorCodes() throws Exception {
		Context ctx = context();
		ctx.setDataValue("pwd", "abc");
		assertEquals("1", run("route", "cmp", ctx));
		// cmp returns "1" for "abc" and "0" once pwd is null.
		ctx.setDataValue("pwd", null);
		assertEquals("0", run("route", "cmp", ctx));
		assertEquals("0", run("rows", "any", ctx));
		// Once the rows collection is removed, sizeOf, any and xmlOut all return "-1".
		ctx.removeDataElement("rows");
		assertEquals("-1", run("rows", "sizeOf", ctx));
		assertEquals("-1", run("rows", "any", ctx));
		assertEquals("-1", run("rows", "xmlOut", ctx));
		// Without the plain value that the zip test sets, zip returns "1".
		assertEquals("1", run("crypto", "zip", ctx));
		// These values are not output of the crypto actions, so dec and unzip return "1". The file
		// paths point to nothing under target, so zipF and unzipF also return "1".
		ctx.setDataValue("cipher", "bm90IGEgY2lwaGVy");
		assertEquals("1", run("crypto", "dec", ctx));
		ctx.setDataValue("zipped", "bm90IHppcHBlZA==");
		assertEquals("1", run("crypto", "unzip", ctx));
		ctx.setDataValue("file", new File("target/no-such-file.txt").getPath());
		assertEquals("1", run("crypto", "zipF", ctx));
		ctx.setDataValue("file", new File("target/no-such-file.zip").getPath());
		assertEquals("1", run("crypto", "unzipF", ctx));
	}

	@Test
	public void zipKeepsACompressedStreamEndingInZero() throws Exception {
		Context ctx = context();
		ctx.setDataValue("plain", "data-8");
		// zip writes the compressed value that unzip reads back into "unzipped". The round trip
		// must give "data-8" unchanged.
		assertEquals("0", run("crypto", "zip", ctx));
		assertEquals("0", run("crypto", "unzip", ctx));
		assertEquals("data-8", ctx.getDataValue("unzipped"));
	}

	@Test
	public void unsetSettingsGiveTheActionsErrorCodes() throws Exception {
		Context ctx = context();
		// Freshly created actions run with nothing set. A copy with no fields returns "1"; with
		// two sources joined by "|" and one target it returns "2".
		assertEquals("-1", new CompareStringAction().execute(ctx));
		CopyDataValueAction copy = new CopyDataValueAction();
		assertEquals("1", copy.execute(ctx));
		copy.setSourceDataField("pwd|pwd2");
		copy.setTargetDataField("result");
		assertEquals("2", copy.execute(ctx));
		assertEquals("1", new SetValueAction().execute(ctx));
		assertEquals("-1", new SetFieldErrorMsgAction().execute(ctx));
		assertEquals("-1", new FiltSubmitDataAction().execute(ctx));
		GenerateRandomStringAction random = new GenerateRandomStringAction();
		random.setDataName("randStr");
		// A length that is not a number makes the action return "1", as does a time format
		// containing the letter Q.
		random.setLength("six");
		assertEquals("1", random.execute(ctx));
		SetTimeAction time = new SetTimeAction();
		time.setTimeFieldName("now");
		time.setTimeFormat("yyyyMMddQ");
		assertEquals("1", time.execute(ctx));
	}

	@Test
	public void transitionsRouteByCodeExceptionAndFormula() throws Exception {
		Context ctx = context();
		ctx.setDataValue("kind", "vip");
		// With no condition, any return code goes to the destination, but an exception yields
		// null.
		assertEquals("a", transition(null, "a").getDest(ctx, "7"));
		assertEquals(null, transition(null, "a").getDest(ctx, new ObjectNotFoundException("x")));
		// A "$retValue" formula compares the return code, and "and" combines it with a context
		// value such as kind.
		assertEquals("a", transition("$retValue = '7'", "a").getDest(ctx, "7"));
		assertEquals(null, transition("$retValue = '7'", "a").getDest(ctx, "8"));
		assertEquals("a", transition("($kind = 'vip') and ($retValue = '8')", "a").getDest(ctx, "8"));
		// "exception" matches any exception, and "exception:" plus a simple or full class name
		// matches that class only. A plain code such as "0" never matches "exception".
		assertEquals("a", transition("exception", "a").getDest(ctx, new ObjectNotFoundException("x")));
		assertEquals("a", transition("exception:ObjectNotFoundException", "a").getDest(ctx, new ObjectNotFoundException("x")));
		assertEquals("a", transition("exception:com.obmerex.emp.data.ObjectNotFoundException", "a").getDest(ctx, new ObjectNotFoundException("x")));
		assertEquals(null, transition("exception:IllegalStateException", "a").getDest(ctx, new ObjectNotFoundException("x")));
		assertEquals(null, transition("exception", "a").getDest(ctx, "0"));
	}

	static Transition transition(String condition, String dest) {
		Transition t = new Transition();
		t.setCondition(condition);
		t.setDest(dest);
		return t;
	}
}
