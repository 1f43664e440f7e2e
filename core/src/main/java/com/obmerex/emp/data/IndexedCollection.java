/*
 * Keeps an ordered list of row elements plus a separate row template that is set only through
 * setDataElement. Every List method delegates to the row list, so size, indexing and iteration see
 * rows only and never the template. addDataElement and add append rows without touching the
 * template, and removeAll() empties the rows while the template stays. clone gives independent
 * copies of the template and of each row.
 */
package com.obmerex.emp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 无名数据容器：按序保存的行(DataElement)，并带有一个行模板(getDataElement)
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class IndexedCollection extends DataElement implements List {

	private static final long serialVersionUID = 1L;

	/**
	 * 行模板，XML定义中iColl的第一个子元素
	 */
	private DataElement dataElement;

	// Rows are appended in call order. getElementAt and toString cast each entry to DataElement,
	// so entries added through the raw List methods must be DataElements for those two to work.
	private ArrayList rows = new ArrayList();

	public IndexedCollection() {
		super();
	}

	public IndexedCollection(String name) {
		super();
		setName(name);
	}

	public DataElement getDataElement() {
		return dataElement;
	}

	public void setDataElement(DataElement dataElement) {
		this.dataElement = dataElement;
	}

	/**
	 * 追加一行
	 */
	public void addDataElement(DataElement element) {
		rows.add(element);
	}

	public DataElement getElementAt(int index) {
		return (DataElement) rows.get(index);
	}

	public void removeElementAt(int index) {
		rows.remove(index);
	}

	/**
	 * 删除所有行，模板保留
	 */
	public void removeAll() {
		rows.clear();
	}

	public IndexedCollection clone() {
		// super.clone copies fields shallowly, so the copy would share this rows list and
		// template; both are replaced below so that changes to the copy leave this collection
		// untouched.
		IndexedCollection iColl = (IndexedCollection) super.clone();
		if (dataElement != null)
			iColl.dataElement = (DataElement) dataElement.clone();
		iColl.rows = new ArrayList(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			// DataElement rows are cloned one by one; any other object is copied by reference.
			iColl.rows.add(row instanceof DataElement ? ((DataElement) row).clone() : row);
		}
		return iColl;
	}

	/**
	 * 得到字符串形式的EMP配置：&lt;iColl id="..."&gt;各行&lt;/iColl&gt;(只输出行，不输出模板)
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		appendTabs(buf, tabCount);
		buf.append("<iColl");
		appendAttr(buf, "id", getName());
		buf.append(">\n");
		for (int i = 0; i < rows.size(); i++) {
			// Each row prints one tab level deeper than the iColl tag. An empty collection gives
			// just the opening and closing tags.
			buf.append(((DataElement) rows.get(i)).toString(tabCount + 1));
			buf.append("\n");
		}
		appendTabs(buf, tabCount);
		buf.append("</iColl>");
		return buf.toString();
	}

	// ---- List：各行 ----

	public int size() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public boolean contains(Object o) {
		return rows.contains(o);
	}

	public Iterator iterator() {
		return rows.iterator();
	}

	public Object[] toArray() {
		return rows.toArray();
	}

	public Object[] toArray(Object[] a) {
		return rows.toArray(a);
	}

	public boolean add(Object o) {
		return rows.add(o);
	}

	public boolean remove(Object o) {
		return rows.remove(o);
	}

	public boolean containsAll(Collection c) {
		return rows.containsAll(c);
	}

	public boolean addAll(Collection c) {
		return rows.addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		return rows.addAll(index, c);
	}

	public boolean removeAll(Collection c) {
		return rows.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return rows.retainAll(c);
	}

	public void clear() {
		rows.clear();
	}

	public Object get(int index) {
		return rows.get(index);
	}

	public Object set(int index, Object element) {
		return rows.set(index, element);
	}

	public void add(int index, Object element) {
		rows.add(index, element);
	}

	public Object remove(int index) {
		return rows.remove(index);
	}

	public int indexOf(Object o) {
		return rows.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return rows.lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return rows.listIterator();
	}

	public ListIterator listIterator(int index) {
		return rows.listIterator(index);
	}

	public List subList(int fromIndex, int toIndex) {
		return rows.subList(fromIndex, toIndex);
	}
}
