package com.lanrovio.cmis.util;

import static org.junit.Assert.assertEquals;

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

		DataObjectSwitch.transEnname2Cnname(CMISTestSupport.root(), list, "CUR_TYPE", "cur_type", null);
		IndexedCollection iColl = DataObjectSwitch.domain2IColl(list, "LoanList");
		KeyedCollection kColl = (KeyedCollection) iColl.get(0);
		assertEquals("美元", kColl.getDataValue("cur_type_dispalyname"));

		CMISDomain back = DataObjectSwitch.iColl2Domain(iColl, new CMISDomain()).get(0);
		assertEquals("L1", back.getDataMap().get("loan_id"));
		assertEquals("美元", back.getDataMap().get("cur_type_dispalyname"));
	}
}
