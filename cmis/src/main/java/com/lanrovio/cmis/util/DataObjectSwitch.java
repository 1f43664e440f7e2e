/*
 * Static helpers copy field values one entry at a time between CMISDomain objects, Maps and the
 * framework's KeyedCollection and IndexedCollection containers. They also fill display-name fields
 * from a data dictionary. The list converters loop over elements and hand each one to the matching
 * single-object converter. The four transEnname2Cnname overloads share one rule for choosing the
 * target key, and each calls getCnnameByEnname, which scans the entries CacheClient.getDictByType
 * returns for the dictionary type.
 */
package com.lanrovio.cmis.util;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.pub.dic.CMISDataDicService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObjectSwitch {

	/**
	 * 将list<domain>转换为iColl
	 * @param list domain的list传入
	 * @param iCollName 要转换成的iColl的name
	 * @return IndexedCollection
	 * @throws Exception
	 */
	public static IndexedCollection domain2IColl(List<? extends CMISDomain> list, String iCollName) throws Exception {
		IndexedCollection retIColl = new IndexedCollection();
		retIColl.setName(iCollName);
		// There is no null check here, unlike map2IColl, so list must not be null; a null element
		// still yields an empty keyed collection through domain2KColl.
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			CMISDomain domain = (CMISDomain) iterator.next();
			// Elements get an empty name, so they are distinguished only by position.
			retIColl.addDataElement(domain2KColl(domain, ""));
		}
		return retIColl;
	}

	/**
	 * 将domain转换为kColl
	 * @param domain 传入的domain
	 * @param kCollName kColl的name
	 * @return	KeyedCollection
	 * @throws Exception
	 */
	public static KeyedCollection domain2KColl(CMISDomain domain, String kCollName) throws Exception {
		KeyedCollection retKColl = new KeyedCollection(kCollName);
		// A null domain yields an empty collection named kCollName rather than null.
		if (domain != null) {
			Map map = domain.getDataMap();
			Iterator iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				retKColl.put(key, map.get(key));
			}
			return retKColl;
		} else {
			return retKColl;
		}
	}

	/**
	 * 将iColl转换为List<Domain>
	 * @param iColl
	 * @param domain
	 * @return List<CMISDomain>
	 * @throws Exception
	 */
	public static List<CMISDomain> iColl2Domain(IndexedCollection iColl, CMISDomain domain) throws Exception {
		List<CMISDomain> retList = new ArrayList<CMISDomain>();
		// Null input yields an empty list, and elements that are not KeyedCollections are skipped,
		// so the result can be shorter than iColl.
		if (iColl == null || domain == null) {
			return retList;
		}
		Iterator iterator = iColl.iterator();
		while (iterator.hasNext()) {
			DataElement de = (DataElement) iterator.next();
			if (!(de instanceof KeyedCollection)) {
				continue;
			}
			KeyedCollection kColl = (KeyedCollection) de;
			retList.add(kColl2Domain(kColl, domain));
		}
		return retList;
	}
	
	/**
	 * 将kColl转换为domain
	 * @param kColl
	 * @param domain
	 * @return CMISDomain
	 * @throws Exception
	 */
	public static CMISDomain kColl2Domain(KeyedCollection kColl, CMISDomain domain) throws Exception {
		if (kColl == null || domain == null) {
			return null;
		}
		// The template's class needs an accessible no-argument constructor, otherwise newInstance
		// throws.
		CMISDomain domain2 = domain.getClass().newInstance();
		// The template's values seed the new instance; the template itself is left unchanged.
		domain2.putData(domain.getDataMap());
		// Keys from kColl overwrite seeded values of the same name: template {a:1} with kColl
		// {a:2,b:3} gives {a:2,b:3}. Non-String keys are skipped.
		Iterator iterator = kColl.keySet().iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (!(obj instanceof String)) {
				continue;
			}
			String key = (String) obj;
			Object value = kColl.getDataValue(key);
			domain2.getDataMap().put(key, value);
		}
		return domain2;
	}
	
	/**
	 * 将map转换为kColl
	 * @param map
	 * @param kCollName
	 * @return KeyedCollection
	 * @throws Exception
	 */
	public static KeyedCollection map2KColl(Map map,String kCollName) throws Exception {
		KeyedCollection retKColl = new KeyedCollection(kCollName);
		if (map == null) {
			// The empty collection built above is discarded, so a null map returns null, unlike
			// domain2KColl and map2IColl, which return empty collections.
			return null;
		}
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object value = map.get(key);
			retKColl.put(key, value);
		}
		return retKColl;
	}

	/**
	 * 将list<map>转换为iColl
	 * @param list
	 * @param iCollName
	 * @return IndexedCollection
	 * @throws Exception
	 */
	public static IndexedCollection map2IColl(List<Map> list,String iCollName) throws Exception {
		IndexedCollection retIColl = new IndexedCollection(iCollName);
		if (list == null) {
			return retIColl;
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Map map = (Map) iterator.next();
			// Each map becomes an unnamed KeyedCollection; a null map in the list makes map2KColl
			// return null, and that null is passed to add.
			retIColl.add(map2KColl(map, ""));
		}
		return retIColl;
	}

	/**
	 * 将iColl转换为List<Map>
	 * @param iColl
	 * @return List<Map>
	 * @throws Exception
	 */
	public static List<Map> iColl2Map(IndexedCollection iColl) throws Exception {
		List<Map> retList = new ArrayList<Map>();
		// iColl must not be null; non-keyed elements are skipped, as in iColl2Domain.
		Iterator iterator = iColl.iterator();
		while (iterator.hasNext()) {
			DataElement df = (DataElement) iterator.next();
			if (!(df instanceof KeyedCollection)) {
				continue;
			}
			KeyedCollection kColl = (KeyedCollection) df;
			retList.add(kColl2Map(kColl));
		}
		return retList;
	}

	/**
	 * 将kcoll转换为map
	 * @param kColl
	 * @return Map
	 * @throws Exception
	 */
	public static Map kColl2Map(KeyedCollection kColl) throws Exception {
		Map retMap = new HashMap();
		Iterator iterator = kColl.keySet().iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (!(obj instanceof String)) {
				continue;
			}
			String key = (String) obj;
			Object value = kColl.getDataValue(key);
			retMap.put(key, value);
		}
		return retMap;
	}
	
	/**
	 * 批量封装
	 * 根据数据字典将list封装的域对象中某字段的值信息英名转为中文名并给封装到另一个属性里面
	 * @param context
	 * @param list
	 * @param dicTyp
	 * @param columnEnname
	 * @param columnCnname
	 * @throws Exception
	 */
	public static void transEnname2Cnname(Context context,List<? extends CMISDomain> list, 
			String dicTyp,String columnEnname,String columnCnname) throws Exception {
		if(list == null || list.size() <=0){
			return ;
		}
		for(CMISDomain dom : list){
			Map data = dom.getDataMap();
			// Only domains whose data map contains columnEnname are changed. With a null or empty
			// columnCnname, the result goes under columnEnname plus _dispalyname, so column status
			// writes status_dispalyname. String.valueOf turns a null value into the text null,
			// which is looked up like any other code.
			if(data.containsKey(columnEnname)){
				if(columnCnname == null || "".equals(columnCnname)){
					data.put(columnEnname+"_dispalyname", getCnnameByEnname(context,dicTyp,String.valueOf(data.get(columnEnname))));
				}else{
					data.put(columnCnname, getCnnameByEnname(context,dicTyp,String.valueOf(data.get(columnEnname))));
				}
			}
		}
	}
	
	/**
	 * 单个封装
	 * 根据数据字典将单个domain对象中某字段的值信息英名转为中文名并给封装到另一个属性里面
	 * @param context
	 * @param domain
	 * @param dicTyp
	 * @param columnEnname
	 * @param columnCnname
	 * @throws Exception
	 */
	public static void transEnname2Cnname(Context context,CMISDomain domain,
			String dicTyp,String columnEnname,String columnCnname) throws Exception {
		// domain must not be null; the target-key rule is the same as in the list overload.
		Map data = domain.getDataMap();
		if(data.containsKey(columnEnname)){
			if(columnCnname == null || "".equals(columnCnname)){
				data.put(columnEnname+"_dispalyname", getCnnameByEnname(context,dicTyp,String.valueOf(data.get(columnEnname))));
			}else{
				data.put(columnCnname, getCnnameByEnname(context,dicTyp,String.valueOf(data.get(columnEnname))));
			}
		}
	}

	
	/**
	 * 根据数据字典将iColl中某字段的值信息英名转为中文名并给封装到另一个字段里面
	 * 
	 * @param context
	 * @param iColl
	 * @param dicTyp
	 * @param columnEnname
	 * @param columnCnname
	 * @throws Exception
	 */
	public static void transEnname2Cnname(Context context,
			IndexedCollection iColl, String dicTyp, String columnEnname,
			String columnCnname) throws Exception {

		if (iColl == null || iColl.size() <= 0) {
			return;
		}
		for (int i = 0; i < iColl.size(); i++) {
			// Each element is cast to KeyedCollection, so a non-keyed element throws here instead
			// of being skipped as in iColl2Domain.
			KeyedCollection kColl = (KeyedCollection) iColl.get(i);
			if (kColl.containsKey(columnEnname)) {
				if (columnCnname == null || "".equals(columnCnname)) {
					kColl.put(columnEnname + "_dispalyname",
							getCnnameByEnname(context, dicTyp, String
									.valueOf(kColl.getDataValue(columnEnname))));
				} else {
					kColl.put(columnCnname, getCnnameByEnname(context, dicTyp,
							String.valueOf(kColl.getDataValue(columnEnname))));
				}
			}
		}

	}

	/**
	 * 单个封装
	 * 
	 * @param context
	 * @param kColl
	 * @param dicTyp
	 * @param columnEnname
	 * @param columnCnname
	 * @throws Exception
	 */
	public static void transEnname2Cnname(Context context,
			KeyedCollection kColl, String dicTyp, String columnEnname,
			String columnCnname) throws Exception {

		// kColl must not be null; the target key is chosen as in the other overloads.
		if (kColl.containsKey(columnEnname)) {
			if (columnCnname == null || "".equals(columnCnname)) {
				kColl.put(columnEnname + "_dispalyname",
						getCnnameByEnname(context, dicTyp, String.valueOf(kColl
								.getDataValue(columnEnname))));
			} else {
				kColl.put(columnCnname, getCnnameByEnname(context, dicTyp,
						String.valueOf(kColl.getDataValue(columnEnname))));
			}
		}

	}

	
	/**
	 * 封装辅助方法
	 * @param context
	 * @param dicTyp
	 * @param enname
	 * @return
	 * @throws Exception
	 */
	public static String getCnnameByEnname(Context context, String dicTyp,
			String enname) throws Exception {

		// The result depends on the case: null for a null code or when the context has no
		// dictColl, the CNNAME of the first matching entry when one exists, and an empty string
		// when the type has no entries or none match.
		String cnname = "";
		if (enname == null)return null;
		KeyedCollection dictColl = null;
		
		try {
			// dictColl is not read afterwards; this lookup only acts as a guard, because a throw
			// here makes the method return null.
			dictColl = (KeyedCollection) context.getDataElement("dictColl");
		} catch (Exception e) {
			return null;
		}

		IndexedCollection iColl = CacheClient.getDictByType(context, dicTyp);
		if (iColl != null) {
			for (int i = 0; i < iColl.size(); i++) {
				KeyedCollection kColl = (KeyedCollection) iColl.get(i);
				// Matching is exact and case-sensitive, and the scan stops at the first entry
				// whose ENNAME equals the code.
				if (enname.equals((String)(kColl
						.getDataValue(CMISDataDicService.ATTR_ENNAME)))) {
					cnname = (String) kColl
							.getDataValue(CMISDataDicService.ATTR_CNNAME);
					break;
				}
			}
		}
		
		return cnname;
	}
}
