/*
 * Wraps a lazily built Jedis pool used for dictionary caching. getDictByType reads a type's list
 * back into an IndexedCollection, deleteByKey clears one key or a whole prefix, and setMultiList
 * appends lists. Each method borrows one connection and closes it in finally.
 */
package com.lanrovio.cmis.cache;

import com.lanrovio.cmis.cache.util.CMISDaoPropertyManager;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis缓存客户端(Jedis连接池)。字典缓存键为 dictColl:&lt;type&gt;，值为 {"enname":..,"cnname":..} 的列表
 */
public class CacheClient {

	private static final String DICT_CACHE_COLL = "dictColl:";

	private static JedisPool pool = null;

	private static synchronized JedisPool getPool() {
		if (pool == null) {
			CMISDaoPropertyManager pm = CMISDaoPropertyManager.getInstance();
			String host = pm.getPropertyValue("cachedb.host");
			String port = pm.getPropertyValue("cachedb.port");
			pool = new JedisPool(new JedisPoolConfig(), host == null ? "127.0.0.1" : host,
					port == null ? 6379 : Integer.parseInt(port));
		}
		return pool;
	}

	/**
	 * 取一个连接，用完由调用者close(归还连接池)
	 */
	public static Object getConnection() {
		return getPool().getResource();
	}

	/**
	 * 取某类字典：启用缓存(cachedb.dict.enabled=1)时从Redis取，否则取上下文的dictColl；字典不存在时返回null
	 * @throws ObjectNotFoundException 上下文中没有dictColl
	 */
	public static IndexedCollection getDictByType(Context context, String type) throws Exception {
		// Only the exact value "1" enables the Redis path; a missing property or any other value
		// reads from the context.
		if ("1".equals(CMISDaoPropertyManager.getInstance().getPropertyValue("cachedb.dict.enabled"))) {
			List<String> items;
			Jedis jedis = (Jedis) getConnection();
			try {
				// The range 0 to -1 returns the whole list, and each item is a JSON object whose
				// enname and cnname become one entry.
				items = jedis.lrange(DICT_CACHE_COLL + type, 0, -1);
			} finally {
				jedis.close();
			}
			if (items == null || items.isEmpty())
				return null;
			IndexedCollection iColl = new IndexedCollection(type);
			for (String item : items) {
				JSONObject json = JSONObject.fromObject(item);
				KeyedCollection kColl = new KeyedCollection();
				kColl.addDataField("enname", json.getString("enname"));
				kColl.addDataField("cnname", json.getString("cnname"));
				iColl.addDataElement(kColl);
			}
			return iColl;
		}
		KeyedCollection dictColl = (KeyedCollection) context.getDataElement("dictColl");
		return (IndexedCollection) dictColl.getDataElement(type);
	}

	/**
	 * 删除一个键；以":"结尾的键名是命名空间，删除其下所有键(如"dictColl:")
	 */
	public static void deleteByKey(String key) {
		Jedis jedis = (Jedis) getConnection();
		try {
			// KEYS with a pattern scans the whole keyspace. For example, "dictColl:" removes
			// dictColl:A and dictColl:B, while "dictColl:A" deletes only that key.
			Set<String> keys = key.endsWith(":") ? jedis.keys(key + "*") : Collections.singleton(key);
			if (!keys.isEmpty())
				jedis.del(keys.toArray(new String[keys.size()]));
		} finally {
			jedis.close();
		}
	}

	/**
	 * 每个键的列表依次追加到Redis列表中
	 */
	public static void setMultiList(Map<String, List<String>> lists) {
		Jedis jedis = (Jedis) getConnection();
		try {
			for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
				// rpush appends, so old entries remain unless the caller deleted the key first.
				// Empty lists are skipped.
				if (!entry.getValue().isEmpty())
					jedis.rpush(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
			}
		} finally {
			jedis.close();
		}
	}
}
