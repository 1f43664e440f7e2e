/*
 * Checks the conversions between CMISDomain lists and EMP collections. It also checks that
 * dictionary display names are added under the field name plus "_dispalyname", in both lists and
 * single keyed collections.
 */
package com.lanrovio.cmis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.lanrovio.cmis.pub.CMISDomain;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataObjectSwitchTest {

	@Test
	public void domainsBecomeCollectionsAndGetDictionaryNames() throws Exception {
		CMISDomain loan = new CMISDomain();
		loan.getDataMap().put("loan_id", "L1");
		loan.getDataMap().put("cur_type", "USD");
		List<CMISDomain> list = new ArrayList<CMISDomain>();
		list.add(loan);

		// The display name for cur_type is looked up in the CUR_TYPE dictionary and added to each
		// domain's data map before the conversion. With null as the last argument, the default key
		// cur_type_dispalyname is used.
		DataObjectSwitch.transEnname2Cnname(CMISTestSupport.root(), list, "CUR_TYPE", "cur_type", null);
		IndexedCollection iColl = DataObjectSwitch.domain2IColl(list, "LoanList");
		KeyedCollection kColl = (KeyedCollection) iColl.get(0);
		assertEquals("美元", kColl.getDataValue("cur_type_dispalyname"));

		// Converting back shows that the added display name is kept alongside the original fields.
		CMISDomain back = DataObjectSwitch.iColl2Domain(iColl, new CMISDomain()).get(0);
		assertEquals("L1", back.getDataMap().get("loan_id"));
		assertEquals("美元", back.getDataMap().get("cur_type_dispalyname"));

		// one keyed collection, the display name under the default key
		KeyedCollection one = new KeyedCollection();
		one.addDataField("cur_type", "USD");
		// An empty last argument gives the same default key as null.
		DataObjectSwitch.transEnname2Cnname(CMISTestSupport.root(), one, "CUR_TYPE", "cur_type", "");
		assertEquals("美元", one.getDataValue("cur_type_dispalyname"));
	}

	/**
	 * Checks that every row gets its own domain object, built from the same template.
	 */
	@Test
	public void rowsConvertWithOneTemplateKeepTheirOwnValues() throws Exception {
		IndexedCollection iColl = new IndexedCollection("LoanList");
		KeyedCollection first = new KeyedCollection();
		first.addDataField("loan_id", "L1");
		first.addDataField("cur_type", "USD");
		iColl.add(first);
		KeyedCollection second = new KeyedCollection();
		second.addDataField("loan_id", "L2");
		iColl.add(second);

		CMISDomain template = new CMISDomain();
		// If the template's map were shared or filled in, the first row's cur_type would show up
		// in the second row or in the template. The three assertions below rule out both.
		List<CMISDomain> back = DataObjectSwitch.iColl2Domain(iColl, template);
		assertEquals("USD", back.get(0).getDataMap().get("cur_type"));
		assertNull(back.get(1).getDataMap().get("cur_type"));
		assertTrue(template.getDataMap().isEmpty());
	}
}
