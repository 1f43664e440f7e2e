/*
 * Checks that a registered default-value processor makes json-lib write a null Integer bean
 * property as JSON null, while non-null properties keep their values.
 */
package com.lanrovio.cmis.pub.json;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.junit.Test;

public class ObjectDefaultVProcessorTest {

	public static class Loan {
		public Integer getTerm() { return null; }
		public String getName() { return "L1"; }
	}

	@Test
	public void nullWrappersBecomeJsonNull() {
		JsonConfig config = new JsonConfig();
		// The processor is registered only for Integer, so getTerm's null is the only value it
		// handles here.
		config.registerDefaultValueProcessor(Integer.class, new ObjectDefaultVProcessor());
		assertEquals("{\"name\":\"L1\",\"term\":null}", JSONObject.fromObject(new Loan(), config).toString());
	}
}
