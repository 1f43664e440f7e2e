/*
 * Checks the data model rules on small hand-built collections: dotted paths into nested
 * collections, how missing, duplicated and empty names are reported, deep cloning, append mode
 * creating missing elements, and a context looking values up through the context it is chained to.
 */
package com.obmerex.emp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.obmerex.emp.core.Context;

/**
 * The data model rules that flows, formats and the factory rest on.
 */
public class KeyedCollectionTest {

	private KeyedCollection sample() throws Exception {
		// The sample is settings{files{context=context.xml}, name=x}.
		KeyedCollection inner = new KeyedCollection("files");
		inner.addDataField("context", "context.xml");
		KeyedCollection outer = new KeyedCollection("settings");
		outer.addDataElement(inner);
		outer.addDataField("name", "x");
		return outer;
	}

	@Test
	public void dottedPathsReachNestedCollections() throws Exception {
		KeyedCollection kColl = sample();
		assertEquals("context.xml", kColl.getDataValue("files.context"));
		// A dotted path resolves the inner collection, and the set writes into the same DataField
		// that the element lookup returns.
		kColl.setDataValue("files.context", "other.xml");
		assertEquals("other.xml", ((DataField) kColl.getDataElement("files.context")).getValue());
	}

	@Test
	public void missingNames() throws Exception {
		KeyedCollection kColl = sample();
		// A missing top-level element gives null from getDataElement, while getDataValue on a
		// missing nested name throws.
		assertNull(kColl.getDataElement("nothing"));
		try {
			kColl.getDataValue("files.nothing");
			fail("a missing value must throw");
		} catch (ObjectNotFoundException expected) {
		}
		try {
			kColl.addDataField("name", "y");
			fail("a duplicated name must throw");
		} catch (DuplicatedDataNameException expected) {
		}
		try {
			kColl.getDataElement("");
			fail("an empty name must throw");
		} catch (InvalidArgumentException expected) {
		}
	}

	@Test
	public void cloneIsDeep() throws Exception {
		KeyedCollection kColl = sample();
		IndexedCollection rows = new IndexedCollection("rows");
		KeyedCollection row = new KeyedCollection("row");
		row.addDataField("c1", "a");
		rows.setDataElement(row);
		// The row set as the element is the template; only the added clone counts as a row, so the
		// copy's size is 1.
		rows.addDataElement(row.clone());
		kColl.addDataElement(rows);

		KeyedCollection copy = kColl.clone();
		// Changes made through the copy must leave the original's nested value and row unchanged,
		// and the copy's template must be a different object.
		copy.setDataValue("files.context", "changed");
		((KeyedCollection) ((IndexedCollection) copy.getDataElement("rows")).getElementAt(0)).setDataValue("c1", "b");

		assertEquals("context.xml", kColl.getDataValue("files.context"));
		assertEquals("a", ((KeyedCollection) rows.getElementAt(0)).getDataValue("c1"));
		assertEquals(1, ((IndexedCollection) copy.getDataElement("rows")).size());
		assertNotSame(rows.getDataElement(), ((IndexedCollection) copy.getDataElement("rows")).getDataElement());
	}

	@Test
	public void appendModeCreatesMissingElements() throws Exception {
		KeyedCollection kColl = new KeyedCollection("msg");
		kColl.setAppend(true);
		// In append mode a missing element is created with the given class and kept, so a later
		// plain lookup returns the same object.
		DataElement created = kColl.getDataElement("head", KeyedCollection.class);
		assertTrue(created instanceof KeyedCollection);
		assertSame(created, kColl.getDataElement("head"));

		KeyedCollection fixed = new KeyedCollection("msg");
		try {
			fixed.getDataElement("head", KeyedCollection.class);
			fail("without append mode a missing element must throw");
		} catch (ObjectNotFoundException expected) {
		}
	}

	@Test
	public void contextLooksUpThroughItsParent() throws Exception {
		Context root = new Context();
		root.setId("root");
		KeyedCollection rootData = new KeyedCollection("rootData");
		rootData.addDataField("appName", "demo");
		root.setDataElement(rootData);

		Context child = new Context();
		child.setId("child");
		child.setDataElement(sample());
		// Chaining lets the child find appName in the root's data and lets the root find the child
		// by its id. A name absent from both still throws.
		child.chainedTo(root);

		assertEquals("demo", child.getDataValue("appName"));
		assertSame(child, root.getContextNamed("child"));
		try {
			child.getDataValue("absent");
			fail("a missing value must throw");
		} catch (ObjectNotFoundException expected) {
		}
	}
}
