/*
 * Tests the dictionary service of the shared root context by loading dictionaries into fresh
 * contexts. load borrows a connection from the dataSource service, runs loadDicData into the given
 * context's dictColl and releases the connection in finally. dict reads one type's
 * IndexedCollection back. Tests change settings in static maps and put them back in finally
 * blocks, because every test shares the root context.
 */
package com.lanrovio.cmis.pub.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.cache.util.CMISDaoPropertyManager;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.lanrovio.cmis.util.DataObjectSwitch;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.ConnectionManager;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * The dictionary service of the webapp's settings (S_DIC with institution codes, S_ORG mapped as ORG).
 */
public class CMISDataDicServiceTest {

	private Context load(Context ctx) throws Exception {
		Context root = CMISTestSupport.root();
		DataSource ds = (DataSource) root.getService("dataSource");
		Connection conn = ConnectionManager.getConnection(ds);
		try {
			((CMISDataDicService) root.getService("dicService")).loadDicData(ctx, conn);
		} finally {
			ConnectionManager.releaseConnection(ds, conn);
		}
		return ctx;
	}

	private IndexedCollection dict(Context ctx, String type) throws Exception {
		return (IndexedCollection) ((KeyedCollection) ctx.getDataElement("dictColl")).getDataElement(type);
	}

	@Test
	public void typesAreKeyedWithoutDotsAndPerInstitutionAndCapped() throws Exception {
		Context ctx = load(new Context());
		assertEquals("个人", ((KeyedCollection) dict(ctx, "cus_type").get(0)).getDataValue("cnname"));
		// A type with an institution code is keyed as TYPE@code, so no plain LOAN_KIND entry
		// exists.
		assertEquals(1, dict(ctx, "LOAN_KIND@9001").size());
		assertNull(dict(ctx, "LOAN_KIND"));

		// With dic.max.number set to 1, CUR_TYPE is expected to hold one item although two exist.
		// The finally block restores 999999 and loads once more.
		CMISPropertyManager.cfgsMap.put("dic.max.number", "1");
		try {
			assertEquals(1, dict(load(new Context()), "CUR_TYPE").size());
		} finally {
			CMISPropertyManager.cfgsMap.put("dic.max.number", "999999");
			load(new Context());
		}
	}

	@Test
	public void singleItemsAndMappedTypesReload() throws Exception {
		Context ctx = load(new Context());
		CMISDataDicService service = (CMISDataDicService) CMISTestSupport.root().getService("dicService");
		// OP_UPDATE on an existing item changes its cnname and keeps the count at two. Updating an
		// unknown type creates that type with one item, and OP_DELETE removes CNY, leaving one
		// item.
		service.reloadSingleDic(CMISDataDicService.OP_UPDATE, "CUR_TYPE", "USD", "美金", ctx);
		assertEquals(2, dict(ctx, "CUR_TYPE").size());
		assertEquals("美金", ((KeyedCollection) dict(ctx, "CUR_TYPE").get(1)).getDataValue("cnname"));
		service.reloadSingleDic(CMISDataDicService.OP_UPDATE, "NEW_TYPE", "A", "甲", ctx);
		assertEquals(1, dict(ctx, "NEW_TYPE").size());
		service.reloadSingleDic(CMISDataDicService.OP_DELETE, "CUR_TYPE", "CNY", null, ctx);
		assertEquals(1, dict(ctx, "CUR_TYPE").size());

		DataSource ds = (DataSource) CMISTestSupport.root().getService("dataSource");
		Connection conn = ConnectionManager.getConnection(ds);
		try {
			// reloadDicByType reads ORG from the database into this context again, giving its two
			// items.
			service.reloadDicByType("ORG", ctx, conn);
		} finally {
			ConnectionManager.releaseConnection(ds, conn);
		}
		assertEquals(2, dict(ctx, "ORG").size());
	}

	@Test
	public void cacheModeKeepsDictionariesInRedis() throws Exception {
		CMISDaoPropertyManager.getInstance();
		CMISDaoPropertyManager.cfgsMap.put("cachedb.dict.enabled", "1");
		try {
			// With the cache switch on, loading twice leaves dictColl empty. Lookups go through
			// CacheClient, which gives null for an unknown type, and DataObjectSwitch maps USD to
			// its name.
			Context ctx = load(load(new Context()));
			assertTrue(((KeyedCollection) ctx.getDataElement("dictColl")).isEmpty());
			IndexedCollection cur = CacheClient.getDictByType(ctx, "CUR_TYPE");
			assertEquals(2, cur.size());
			assertEquals("人民币", ((KeyedCollection) cur.get(0)).getDataValue("cnname"));
			assertEquals(2, CacheClient.getDictByType(ctx, "ORG").size());
			assertNull(CacheClient.getDictByType(ctx, "NO_SUCH_TYPE"));
			assertEquals("美元", DataObjectSwitch.getCnnameByEnname(ctx, "CUR_TYPE", "USD"));
		} finally {
			CMISDaoPropertyManager.cfgsMap.put("cachedb.dict.enabled", "0");
		}
	}
}
