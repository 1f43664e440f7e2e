/*
 * Checks how EMPModelUpdater and ADModelUpdater copy posted request parameters into a Context.
 * setUp builds a context holding one KeyedCollection with name, an age typed "Int", and city, and
 * registers IntegerType under "Int" in the type map passed to each update. The tests post
 * name/value pairs through request(), expect InvalidInputException when a value fails, and read
 * the per-field messages that error() fetches from the context's error collection.
 */
package com.obmerex.emp.web.servlet.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obmerex.emp.ad.mvc.ADModelUpdater;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.datatype.IntegerType;
import com.obmerex.emp.web.servlet.RequestStub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

public class EMPModelUpdaterTest {

	private Context context;
	/**
	 * Maps a data type name to its type object; the key "Int" is the one that setUp gives the age
	 * field.
	 */
	private Map<String, Object> dataTypes = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		KeyedCollection data = new KeyedCollection("data");
		data.addDataField("name", null);
		DataField age = new DataField("age");
		age.setDataType("Int");
		data.addDataElement(age);
		data.addDataField("city", null);
		context = new Context();
		context.setDataElement(data);
		dataTypes.put("Int", new IntegerType());
	}

	/**
	 * Builds a request for /emp/x.do from alternating parameter names and values, with Locale.US
	 * under ATTR_LOCALE.
	 */
	private HttpServletRequest request(String... nameValues) {
		HttpServletRequest request = RequestStub.create("/emp", "/emp/x.do", nameValues);
		request.setAttribute(EMPConstance.ATTR_LOCALE, Locale.US);
		return request;
	}

	/**
	 * Returns the message the updater stored for the field in the context's error KeyedCollection,
	 * or null when none was stored.
	 */
	private String error(String field) throws Exception {
		return (String) ((KeyedCollection) context.getDataElement(EMPConstance.ERROR_MSG_KCOLL)).getDataValue(field);
	}

	@Test
	public void declaredFieldsAreCheckedAllTogetherAndRenamed() throws Exception {
		EMPModelUpdater updater = new EMPModelUpdater();
		KeyedCollection input = new KeyedCollection("input");
		ViewField name = new ViewField();
		name.setId("name");
		name.setRequired(true);
		input.addDataElement(name);
		ViewField age = new ViewField();
		age.setId("age");
		input.addDataElement(age);
		ViewField town = new ViewField();
		town.setId("town");
		town.setDstDataName("city");
		input.addDataElement(town);
		updater.setKeyedCollection(input);
		try {
			// name is empty though required, and "x1" is no integer, so both fail; town is posted
			// under its view id and goes to city through its dstDataName.
			updater.updateModel(request("name", "", "age", "x1", "town", "Rome"), context, dataTypes);
			fail("invalid input not reported");
		} catch (InvalidInputException e) {
		}
		// Both failures are reported in the one exception, and the valid town value is still
		// written, so a bad field does not stop the others.
		assertEquals("Required field ", error("name"));
		assertFalse(error("age") == null);
		assertEquals("Rome", context.getDataValue("city"));

		// With valid input, "42" is converted by the IntegerType registered under "Int" and stored
		// as an Integer.
		updater.updateModel(request("name", "Ann", "age", "42"), context, dataTypes);
		assertEquals(Integer.valueOf(42), context.getDataValue("age"));
	}

	@Test
	public void postedNamesBindToContextFieldsAndBadValuesDoNotStopTheRest() throws Exception {
		EMPModelUpdater updater = new EMPModelUpdater();
		try {
			// No KeyedCollection of view fields is set, so posted names are matched directly
			// against fields already in the context.
			updater.updateModel(request("age", "old", "name", "Bob", "other", "x"), context, dataTypes);
			fail("invalid input not reported");
		} catch (InvalidInputException e) {
		}
		assertFalse(error("age") == null);
		assertEquals("Bob", context.getDataValue("name"));
		// "other" has no field in the context and is dropped.
		assertFalse(context.containsKey("other"));

		// With the extra true argument, a name with no field is added to the context.
		updater.updateModel(request("other", "x"), context, dataTypes, true);
		assertEquals("x", context.getDataValue("other"));
	}

	@Test
	public void structuredNamesMakeKCollsAndICollRows() throws Exception {
		// A dotted name creates a KeyedCollection, and a bracketed index creates an
		// IndexedCollection row at that index, whatever order the parameters come in.
		new ADModelUpdater().updateModel(request("customer.name", "Ann", "lines[1].item", "ink", "lines[0].qty", "2"),
				context, null, null, dataTypes, false);
		assertEquals("Ann", ((KeyedCollection) context.getDataElement("customer")).getDataValue("name"));
		IndexedCollection lines = (IndexedCollection) context.getDataElement("lines");
		// Indexes 0 and 1 give two rows; row 0 holds only qty, and "2" stays a string because no
		// type is declared for it.
		assertEquals(2, lines.size());
		KeyedCollection first = (KeyedCollection) lines.getElementAt(0);
		assertEquals("2", first.getDataValue("qty"));
		assertNull(first.getDataValue("item"));
		assertEquals("ink", ((KeyedCollection) lines.getElementAt(1)).getDataValue("item"));
	}
}
