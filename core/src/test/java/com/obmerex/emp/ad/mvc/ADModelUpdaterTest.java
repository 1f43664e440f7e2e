/*
 * Builds an input definition made of a customer collection with home and work address collections,
 * a required zip in work, and an indexed lines collection. It then posts request parameters named
 * by dotted paths and indices through a stub request. The test checks that each value lands in the
 * context under its full name, and that an empty required nested field raises
 * InvalidInputException.
 */
package com.obmerex.emp.ad.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.web.servlet.RequestStub;
import com.obmerex.emp.web.servlet.mvc.InvalidInputException;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ADModelUpdaterTest {

	private static HttpServletRequest request(String... nameValues) {
		// Names and values alternate in the arguments. The locale attribute gives the updater
		// Locale.US.
		HttpServletRequest request = RequestStub.create("/emp", "/emp/x.do", nameValues);
		request.setAttribute(EMPConstance.ATTR_LOCALE, Locale.US);
		return request;
	}

	private static KeyedCollection address(String name) throws Exception {
		KeyedCollection kColl = new KeyedCollection(name);
		// The city field starts out null.
		kColl.addDataField("city", null);
		return kColl;
	}

	@Test
	public void declaredNestedCollectionsBindByTheirFullNames() throws Exception {
		KeyedCollection customer = new KeyedCollection("customer");
		customer.addDataElement(address("home"));
		customer.addDataElement(address("work"));
		DataField zip = new DataField("zip");
		zip.setRequired(true);
		((KeyedCollection) customer.getDataElement("work")).addDataElement(zip);
		IndexedCollection lines = new IndexedCollection("lines");
		// The "line" collection is the row template of lines, which "lines[0].city" fills as the
		// first row.
		lines.setDataElement(address("line"));
		KeyedCollection input = new KeyedCollection("input");
		input.addDataElement(customer);
		input.addDataElement(lines);
		Context context = new Context();
		context.setDataElement(new KeyedCollection("data"));
		ADModelUpdater updater = new ADModelUpdater();
		updater.setKeyedCollection(input);

		updater.updateModel(request("customer.home.city", "Rome", "customer.work.city", "Milan",
				"customer.work.zip", "20100", "lines[0].city", "Pisa"), context, new HashMap());
		// The updated collections are read from the context itself, where the updater places them.
		KeyedCollection got = (KeyedCollection) context.getDataElement("customer");
		assertEquals("Rome", ((KeyedCollection) got.getDataElement("home")).getDataValue("city"));
		assertEquals("Milan", ((KeyedCollection) got.getDataElement("work")).getDataValue("city"));
		IndexedCollection rows = (IndexedCollection) context.getDataElement("lines");
		assertEquals("Pisa", ((KeyedCollection) rows.getElementAt(0)).getDataValue("city"));

		try { // the required zip of a nested collection left empty
			// An empty string counts as a missing required value.
			updater.updateModel(request("customer.work.city", "Milan", "customer.work.zip", ""), context, new HashMap());
			fail("missing required field not reported");
		} catch (InvalidInputException e) {
		}
	}
}
