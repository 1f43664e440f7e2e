/*
 * Maps names to DataElements in insertion order, and dotted names are resolved step by step
 * through nested KeyedCollections. getDataElement(String) returns null for a missing name.
 * getDataElement(name, type) and setDataValue create missing elements only when isAppend is true
 * and throw ObjectNotFoundException otherwise. The Map methods work on the raw keys with no path
 * resolution, and put wraps plain values in DataFields.
 */
package com.obmerex.emp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 有名数据容器：按插入顺序保存 名称 -> DataElement。
 * 名称可以是以'.'分隔的路径(如"files.context")，逐级进入嵌套的KeyedCollection。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class KeyedCollection extends DataElement implements Map {

	private static final long serialVersionUID = 1L;

	// Keys come from element names when added through addDataElement. put can store an element
	// under a key that differs from its name.
	private LinkedHashMap elements = new LinkedHashMap();

	public KeyedCollection() {
		super();
	}

	public KeyedCollection(String name) {
		super();
		setName(name);
	}

	/**
	 * 按名称(可为路径)查找数据元素，不存在时返回null
	 * @throws InvalidArgumentException 名称为null或空
	 */
	public DataElement getDataElement(String name) throws InvalidArgumentException {
		if (name == null || name.length() == 0)
			throw new InvalidArgumentException("Invalid data name [" + name + "] in KeyedCollection [" + getName() + "]!");
		// The literal key is tried first, so a key that itself contains a dot wins over path
		// lookup. For "files.context" with no such key, the name splits at the first dot into
		// "files" and "context", and the rest is resolved recursively.
		DataElement element = (DataElement) elements.get(name);
		if (element == null) {
			int idx = name.indexOf('.');
			if (idx != -1) {
				Object head = elements.get(name.substring(0, idx));
				// If the head is missing or is not a KeyedCollection, the method falls through and
				// returns null.
				if (head instanceof KeyedCollection)
					return ((KeyedCollection) head).getDataElement(name.substring(idx + 1));
			}
		}
		return element;
	}

	/**
	 * 按插入顺序取第index个数据元素
	 */
	public DataElement getDataElement(int index) {
		// A fresh list is built on each call, so each lookup takes time linear in the size. An
		// index out of range throws IndexOutOfBoundsException.
		return (DataElement) new ArrayList(elements.values()).get(index);
	}

	/**
	 * 按名称查找数据元素；不存在时，追加模式下以type创建并加入(新建元素也处于追加模式)，否则抛出ObjectNotFoundException
	 */
	public DataElement getDataElement(String name, Class type) throws ObjectNotFoundException, InvalidArgumentException {
		DataElement element = getDataElement(name);
		if (element != null)
			return element;
		if (!isAppend())
			throw new ObjectNotFoundException("DataElement [" + name + "] not found in KeyedCollection [" + getName() + "]!");

		int idx = name.indexOf('.');
		if (idx != -1) {
			// The recursive call creates a missing head as an appendable KeyedCollection. In an
			// empty appendable collection, "a.b" creates KeyedCollection "a" and then an element
			// "b" of the given type inside it. A head that exists but is a field fails here.
			DataElement head = getDataElement(name.substring(0, idx), KeyedCollection.class);
			if (!(head instanceof KeyedCollection))
				throw new ObjectNotFoundException("DataElement [" + name + "] not found in KeyedCollection [" + getName() + "]!");
			return ((KeyedCollection) head).getDataElement(name.substring(idx + 1), type);
		}
		try {
			// type needs an accessible no-argument constructor. Any failure is rethrown as
			// InvalidArgumentException.
			element = (DataElement) type.newInstance();
		} catch (Exception e) {
			throw new InvalidArgumentException("Can not create DataElement [" + name + "] of " + type + ": " + e);
		}
		element.setName(name);
		// New elements are appendable, so later paths below them can also be created.
		element.setAppend(true);
		elements.put(name, element);
		return element;
	}

	/**
	 * DataField返回其值，集合返回其本身
	 * @throws ObjectNotFoundException 数据元素不存在
	 */
	public Object getDataValue(String name) throws ObjectNotFoundException, InvalidArgumentException {
		DataElement element = getDataElement(name);
		if (element == null)
			throw new ObjectNotFoundException("DataElement [" + name + "] not found in KeyedCollection [" + getName() + "]!");
		if (element instanceof DataField)
			return ((DataField) element).getValue();
		// Collections are returned themselves, so changes to the result change this collection.
		return element;
	}

	/**
	 * 按名称取值，不存在或出错时返回null
	 */
	public Object getValueAt(String name) {
		try {
			return getDataValue(name);
		} catch (Exception e) {
			// Both a missing name and a null or empty name end here as null.
			return null;
		}
	}

	/**
	 * 设置DataField的值；不存在时，追加模式下新建DataField，否则抛出ObjectNotFoundException
	 * @throws InvalidArgumentException 名称无效或该名称不是DataField
	 */
	public void setDataValue(String name, Object value) throws ObjectNotFoundException, InvalidArgumentException {
		DataElement element = getDataElement(name);
		if (element == null) {
			if (!isAppend())
				throw new ObjectNotFoundException("DataElement [" + name + "] not found in KeyedCollection [" + getName() + "]!");
			// The missing field is created along the whole path in append mode. A name that
			// resolves to a collection is rejected below.
			element = getDataElement(name, DataField.class);
		}
		if (!(element instanceof DataField))
			throw new InvalidArgumentException("DataElement [" + name + "] in KeyedCollection [" + getName() + "] is not a DataField!");
		((DataField) element).setValue(value);
	}

	public void addDataField(String name, Object value) throws InvalidArgumentException, DuplicatedDataNameException {
		DataField field = new DataField(name);
		field.setValue(value);
		addDataElement(field);
	}

	/**
	 * 加入数据元素，以其名称为键
	 * @throws InvalidArgumentException 元素或其名称为空
	 * @throws DuplicatedDataNameException 已有同名元素
	 */
	public void addDataElement(DataElement element) throws InvalidArgumentException, DuplicatedDataNameException {
		if (element == null || element.getName() == null || element.getName().length() == 0)
			throw new InvalidArgumentException("DataElement without name can not be added to KeyedCollection [" + getName() + "]!");
		// The duplicate check uses only the literal name. Unlike put, it never replaces an
		// existing entry.
		if (elements.containsKey(element.getName()))
			throw new DuplicatedDataNameException("Duplicated DataElement [" + element.getName() + "] in KeyedCollection [" + getName() + "]!");
		elements.put(element.getName(), element);
	}

	public void addKeyedCollection(KeyedCollection kColl) throws InvalidArgumentException, DuplicatedDataNameException {
		addDataElement(kColl);
	}

	public void addIndexedCollection(IndexedCollection iColl) throws InvalidArgumentException, DuplicatedDataNameException {
		addDataElement(iColl);
	}

	public KeyedCollection clone() {
		// The element map is rebuilt so the copy does not share it. Each DataElement value is
		// cloned, and any other value is copied by reference.
		KeyedCollection kColl = (KeyedCollection) super.clone();
		kColl.elements = new LinkedHashMap();
		for (Iterator it = elements.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			kColl.elements.put(entry.getKey(), value instanceof DataElement ? ((DataElement) value).clone() : value);
		}
		return kColl;
	}

	/**
	 * 得到字符串形式的EMP配置：&lt;kColl id="..."&gt;子元素&lt;/kColl&gt;
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		appendTabs(buf, tabCount);
		buf.append("<kColl");
		appendAttr(buf, "id", getName());
		buf.append(">\n");
		for (Iterator it = elements.values().iterator(); it.hasNext();) {
			buf.append(((DataElement) it.next()).toString(tabCount + 1));
			buf.append("\n");
		}
		appendTabs(buf, tabCount);
		buf.append("</kColl>");
		return buf.toString();
	}

	// ---- Map：键为数据名，值为DataElement ----

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public boolean containsKey(Object key) {
		return elements.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return elements.containsValue(value);
	}

	public Object get(Object key) {
		return elements.get(key);
	}

	/**
	 * 非DataElement的值包装为以key为名的DataField
	 */
	public Object put(Object key, Object value) {
		DataElement element;
		if (value instanceof DataElement) {
			element = (DataElement) value;
		} else {
			// A non-DataElement value becomes a DataField named after the key, so the key must be
			// a String.
			element = new DataField((String) key);
			((DataField) element).setValue(value);
		}
		// An existing entry is replaced without error, and the previous element is returned, not
		// its value.
		return elements.put(key, element);
	}

	public Object remove(Object key) {
		return elements.remove(key);
	}

	public void putAll(Map map) {
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Each entry goes through put, so the same wrapping of plain values applies.
			put(entry.getKey(), entry.getValue());
		}
	}

	public void clear() {
		elements.clear();
	}

	public Set keySet() {
		return elements.keySet();
	}

	public Collection values() {
		return elements.values();
	}

	public Set entrySet() {
		return elements.entrySet();
	}
}
