/*
 * Each context is one node of a tree, holding its own data collection, service map, format map and
 * attribute map, plus a parent link and a child list. Reads of data, services and formats walk
 * from this context up through its ancestors, and the first hit wins, so a child's entry hides a
 * same-named one higher up. New data always goes into this context's own collection, created on
 * demand. setDataValue, by contrast, updates whichever ancestor already owns the name. chainedTo
 * and unChain keep the parent pointer and the parent's child list in step. Parent, children,
 * services, formats and attributes are transient, so serialization carries only the name, settings
 * and data.
 */
package com.obmerex.emp.core;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.DuplicatedDataNameException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 上下文：上下文树中的一个有名节点，持有一个数据KeyedCollection、服务表及父上下文。
 * 数据、服务及格式的查找先在本上下文中进行，找不到时沿父链向上。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Context implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	// Set through setId; also used as the name of the data collection ownData creates.
	private String name;

	/**
	 * 父上下文名(XML属性parent)，由组件工厂据此关联父上下文
	 */
	private String parentContextName;

	/**
	 * 取格式定义的组件工厂名(XML属性factoryName)，上下文及其父链中都没有所需格式时使用
	 */
	private String factoryName;

	private KeyedCollection data;

	/**
	 * 克隆出的上下文与原型共享服务，终止时不终止服务
	 */
	private boolean cloned = false;

	// Changed only by chainedTo and unChain.
	private transient Context parent;

	// Created on demand as a synchronized list; multi-step operations on it also lock the list
	// itself.
	private transient List children;

	private transient Map services;

	private transient Map formats;

	private transient Map attributes;

	public Context() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.name = id;
	}

	public void setParent(String parentContextName) {
		this.parentContextName = parentContextName;
	}

	public String getParentContextName() {
		return parentContextName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	// ---- 数据 ----

	public DataElement getDataElement() {
		return data;
	}

	public void setDataElement(KeyedCollection data) {
		this.data = data;
	}

	// Returns null when no level has the name. An InvalidArgumentException at any level stops the
	// walk and becomes ObjectNotFoundException. Example: "a" only in the parent's data, so the
	// child's lookup gives null and the parent's element is returned.
	private DataElement findDataElement(String name) throws ObjectNotFoundException {
		try {
			for (Context ctx = this; ctx != null; ctx = ctx.parent) {
				if (ctx.data != null) {
					DataElement element = ctx.data.getDataElement(name);
					if (element != null)
						return element;
				}
			}
		} catch (InvalidArgumentException e) {
			throw new ObjectNotFoundException(e.getMessage());
		}
		return null;
	}

	/**
	 * 本上下文及父链中查找数据元素(名称可为路径)
	 * @throws ObjectNotFoundException 不存在
	 */
	public DataElement getDataElement(String name) throws ObjectNotFoundException {
		DataElement element = findDataElement(name);
		if (element == null)
			throw new ObjectNotFoundException("DataElement [" + name + "] not found in context [" + this.name + "]!");
		return element;
	}

	/**
	 * 同getDataElement(String)；都不存在时交给本上下文的数据(追加模式下以type创建)
	 */
	public DataElement getDataElement(String name, Class type) throws ObjectNotFoundException, InvalidArgumentException {
		DataElement element = findDataElement(name);
		if (element != null)
			return element;
		if (data == null)
			throw new ObjectNotFoundException("DataElement [" + name + "] not found in context [" + this.name + "]!");
		// Only this context's own collection is asked to create the element; ancestors are never
		// extended here.
		return data.getDataElement(name, type);
	}

	/**
	 * DataField返回其值，集合返回其本身
	 * @throws ObjectNotFoundException 不存在
	 */
	public Object getDataValue(String name) throws ObjectNotFoundException {
		DataElement element = getDataElement(name);
		// A field holding null yields null, whereas a missing name throws, so callers can tell the
		// two apart.
		if (element instanceof DataField)
			return ((DataField) element).getValue();
		return element;
	}

	/**
	 * 设置本上下文或父链中第一个同名DataField的值
	 */
	public void setDataValue(String name, Object value) throws ObjectNotFoundException, InvalidArgumentException {
		for (Context ctx = this; ctx != null; ctx = ctx.parent) {
			// The value is written where the name lives, e.g. in the parent, so every descendant
			// sees the change.
			if (ctx.data != null && ctx.data.getDataElement(name) != null) {
				ctx.data.setDataValue(name, value);
				return;
			}
		}
		if (data == null)
			throw new ObjectNotFoundException("DataElement [" + name + "] not found in context [" + this.name + "]!");
		// No level has the name, so what happens is up to this context's
		// KeyedCollection.setDataValue.
		data.setDataValue(name, value);
	}

	public void addDataField(String name, Object value) throws InvalidArgumentException, DuplicatedDataNameException {
		// ownData creates this context's collection if absent; ancestors' data is never touched by
		// additions.
		ownData().addDataField(name, value);
	}

	public void addDataElement(DataElement element) throws InvalidArgumentException, DuplicatedDataNameException {
		ownData().addDataElement(element);
	}

	/**
	 * 从本上下文的数据中删除，不存在时不做处理
	 */
	public void removeDataElement(String name) throws InvalidArgumentException {
		if (name == null || name.length() == 0)
			throw new InvalidArgumentException("Invalid data name [" + name + "] in context [" + this.name + "]!");
		// Only this context's data is affected; a same-named element in an ancestor stays visible
		// afterwards.
		if (data != null)
			data.remove(name);
	}

	public boolean containsKey(String name) {
		try {
			// A lookup error is swallowed, so an invalid path reads as "not present".
			return findDataElement(name) != null;
		} catch (ObjectNotFoundException e) {
			return false;
		}
	}

	private KeyedCollection ownData() {
		if (data == null)
			data = new KeyedCollection(name);
		return data;
	}

	// ---- 服务 ----

	public void addService(String alias, Object service) {
		if (services == null)
			services = new HashMap();
		// A second service under the same alias replaces the first.
		services.put(alias, service);
	}

	/**
	 * 本上下文及父链中查找服务，不存在时返回null
	 */
	public Object getService(String name) {
		for (Context ctx = this; ctx != null; ctx = ctx.parent) {
			if (ctx.services != null) {
				Object service = ctx.services.get(name);
				// A null entry counts as missing, so the walk continues to the parent.
				if (service != null)
					return service;
			}
		}
		return null;
	}

	// ---- 格式 ----

	public void addFormat(String name, FormatElement format) {
		if (formats == null)
			formats = new HashMap();
		formats.put(name, format);
	}

	/**
	 * 本上下文及父链中查找格式定义；都没有时，向factoryName所指的组件工厂取；仍没有返回null
	 */
	public FormatElement getFormat(String name) {
		String fName = null;
		for (Context ctx = this; ctx != null; ctx = ctx.parent) {
			if (ctx.formats != null) {
				FormatElement format = (FormatElement) ctx.formats.get(name);
				if (format != null)
					return format;
			}
			// Keeps the factoryName nearest to this context. Example: a child without one and a
			// parent with "f1" makes f1 the fallback once no level has the format.
			if (fName == null)
				fName = ctx.factoryName;
		}
		if (fName != null) {
			ComponentFactory factory = ComponentFactory.getComponentFactory(fName);
			// A factory of any other type, or a failing lookup, gives null; the failure is only
			// logged.
			if (factory instanceof EMPFlowComponentFactory) {
				try {
					return ((EMPFlowComponentFactory) factory).getFormatElement(null, name);
				} catch (Exception e) {
					EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "Format [" + name + "] not found in factory [" + fName + "]!", e);
				}
			}
		}
		return null;
	}

	// ---- 上下文树 ----

	public Context getParent() {
		return parent;
	}

	public synchronized List getChilds() {
		// Synchronized so two threads cannot each create a list and lose children.
		if (children == null)
			children = Collections.synchronizedList(new ArrayList());
		return children;
	}

	public int getChildCount() {
		// Reads the size without creating the list.
		return children == null ? 0 : children.size();
	}

	/**
	 * 挂接到父上下文下(先从原父上下文脱离)
	 */
	public void chainedTo(Context parentContext) {
		// Reattaching to the same parent skips unChain; the identity check below keeps repeated
		// calls from adding a duplicate.
		if (this.parent != null && this.parent != parentContext)
			unChain();
		this.parent = parentContext;
		if (parentContext != null) {
			List list = parentContext.getChilds();
			synchronized (list) {
				if (!containsSame(list, this))
					list.add(this);
			}
		}
	}

	/**
	 * 从父上下文脱离
	 */
	public void unChain() {
		Context p = this.parent;
		// The parent pointer is cleared before the list is touched, so the context is detached
		// even if the parent has no child list.
		this.parent = null;
		if (p != null && p.children != null) {
			synchronized (p.children) {
				for (Iterator it = p.children.iterator(); it.hasNext();) {
					// Identity comparison; every occurrence of this object is removed.
					if (it.next() == this)
						it.remove();
				}
			}
		}
	}

	/**
	 * XML中嵌套的context子元素
	 */
	public void addContext(Context child) {
		child.chainedTo(this);
	}

	/**
	 * 在子树中按名称查找上下文(不含本身)，没有返回null
	 */
	public Context getContextNamed(String name) {
		if (children == null)
			return null;
		// Iterates a snapshot array, so concurrent chaining or unchaining cannot disturb the walk.
		// The search is depth-first: a child is checked before its descendants, and an earlier
		// sibling's subtree before later siblings.
		Object[] childs = children.toArray();
		for (int i = 0; i < childs.length; i++) {
			Context child = (Context) childs[i];
			if (name != null && name.equals(child.getName()))
				return child;
			Context found = child.getContextNamed(name);
			if (found != null)
				return found;
		}
		return null;
	}

	// Uses == rather than equals, so only the same object counts.
	private static boolean containsSame(List list, Object o) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == o)
				return true;
		}
		return false;
	}

	/**
	 * 从父上下文脱离；原型上下文(非克隆)同时终止其服务
	 */
	public void terminate() {
		// Detaches first. Services are then terminated one by one; a failure is logged and the
		// loop continues with the next.
		unChain();
		if (!cloned && services != null) {
			Object[] svcs = services.values().toArray();
			for (int i = 0; i < svcs.length; i++) {
				if (svcs[i] instanceof Service) {
					try {
						((Service) svcs[i]).terminate();
					} catch (Exception e) {
						EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "Failed to terminate service in context [" + name + "]!", e);
					}
				}
			}
		}
	}

	// ---- 属性 ----

	public Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (attributes == null)
			attributes = new HashMap();
		attributes.put(name, value);
	}

	/**
	 * 数据深拷贝；服务、格式与父上下文共享(表为新的)；子上下文为空
	 */
	public Object clone() {
		Context ctx;
		try {
			ctx = (Context) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		if (data != null)
			ctx.data = data.clone();
		// The new maps still point to the same service and format objects, which is why terminate
		// skips services for clones.
		if (services != null)
			ctx.services = new HashMap(services);
		if (formats != null)
			ctx.formats = new HashMap(formats);
		if (attributes != null)
			ctx.attributes = new HashMap(attributes);
		// super.clone keeps the original's parent pointer, but the clone is not added to that
		// parent's child list and has no children of its own, so getContextNamed on it finds
		// nothing.
		ctx.children = null;
		ctx.cloned = true;
		return ctx;
	}
}
