/*
 * Runs operation "rows" of the demo flows built from the webapp's settings, serializes the
 * context's data to XML and parses it back. It checks the rows and the input error message that
 * the operation leaves. Parts of the parsed data are then written into a fresh context with
 * updateDataModel, and that context's data is copied into a smaller collection with copyData.
 */
package com.obmerex.emp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.flow.EMPFlow;

/**
 * The demo flows' data after operation "rows" goes to XML text and back, and is copied into another context.
 */
public class DataSerializerTest {

	@Test
	public void dataGoesToXmlAndBackWithItsRows() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("serialFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("serialFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		EMPFlow flow = factory.getEMPFlow("flowsDemo");
		Context ctx = (Context) flow.getContext().clone();
		flow.execute(ctx, "rows");

		String xml = DataElementSerializer.doSerialize(ctx.getDataElement());
		// The text must begin with this exact header and the root kColl id "flowsData".
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<kColl id=\"flowsData\""));
		KeyedCollection back = (KeyedCollection) DataElementSerializer.serializeFrom(xml);
		IndexedCollection rows = (IndexedCollection) back.getDataElement("rows");
		assertEquals(2, rows.size());
		assertEquals("apple", ((KeyedCollection) rows.getElementAt(0)).getDataValue("name"));
		assertEquals("55", ((KeyedCollection) rows.getElementAt(1)).getDataValue("amt"));
		// The operation leaves an error message for amt, reached by a dotted path.
		assertEquals("amount too big", back.getDataValue("_InputErrorMsg.amt"));

		Context other = (Context) flow.getContext().clone();
		// retValue, chosen and _InputErrorMsg are removed before the update; only label and rows
		// are checked afterwards.
		back.remove("retValue");
		back.remove("chosen");
		back.remove("_InputErrorMsg");
		back.setDataValue("label", "copied");
		// Writes the parsed values into the fresh context using the factory's data type
		// definitions.
		DataUtility.updateDataModel(other, back, factory.getDataTypeDefine());
		assertEquals("copied", other.getDataValue("label"));
		assertEquals(2, ((IndexedCollection) other.getDataElement("rows")).size());

		KeyedCollection part = new KeyedCollection("part");
		part.addDataField("label", null);
		// part starts with a clone of the two rows, and copyData adds the context's two rows to
		// them, giving 4.
		part.addDataElement((DataElement) ((IndexedCollection) other.getDataElement("rows")).clone());
		DataUtility.copyData(other, part);
		assertEquals("copied", part.getDataValue("label"));
		assertEquals(4, ((IndexedCollection) part.getDataElement("rows")).size());
	}
}
