/*
 * Builds and caches platform components (flows, contexts and services) from XML definition files
 * named in the settings element of a master configuration. initializeComponentFactory must run
 * first: it reads settings, derives the root and flow directories, loads the shared context,
 * service, data, format and operation documents, and fills the two data type maps. Each lookup
 * searches a caller-supplied document first, falls back to the matching shared document, and hands
 * the found node to the matching parser. Flows, contexts and services are looked up in a cache
 * without a lock and built under the factory's lock. Contexts are handed out as clones of the
 * cached prototype.
 */
package com.obmerex.emp.component.factory;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.component.xml.ContextParser;
import com.obmerex.emp.component.xml.DataParser;
import com.obmerex.emp.component.xml.DataTypeDefParser;
import com.obmerex.emp.component.xml.DataTypeParser;
import com.obmerex.emp.component.xml.FlowParser;
import com.obmerex.emp.component.xml.FormatParser;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.component.xml.ServiceParser;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.datatype.EMPDataTypeDef;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.flow.Operation;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.jmx.support.EMPMBeanExportor;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.param.provider.EMPParamProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EMPFlowComponentFactory extends ComponentFactory {

	// 缓存的Flow实例
	private volatile Map flowCache;
	// 缓存Context的实例
	private volatile Map contextCache;
	// 缓存的服务实例
	private Map serviceCache;
	// EMPData 定义
	private Document commonDataDoc;
	// EMPService 定义
	private Document commonServiceDoc;
	// Context定义
	private Document commonContextDoc;
	// Format定义
	private Document commonFormatDoc;
	// Operation定义
	private Document commonFlowDoc;
	// 工厂是否已关闭
	private boolean isClosed = false;
	// 平台上下文中定义对象的解析器
	private ContextParser contextParser;
	// 平台上下文中数据对象的解析器
	private DataParser dataParser;
	// 服务对象的解析器
	private ServiceParser serviceParser;
	// 格式化对象的解析器
	private FormatParser formatParser;

	// Operation解析器
	private FlowParser flowParser;
	// 系统配置参数
	private KeyedCollection settings;

	//规则表达式的DataType定义，Map名作为DataType Id
	private Map dataTypeMap;
	//规则表达式的DataType定义，Map名作为DataType Id
	private Map dataTypeDefMap;
	
	//配置文件的根目录，配置文件名完整路径的上层路径
	private String rootPath;
	
	//流程配置文件的根目录，默认等于rootPath，可在配置中指定其它路径
	private String flowRootPath;
	
	//根上下文的名称
	private String rootContextName;
	
	//根上下文实例
	private Context rootContext;
	
	/**
	 * Applied to each flow as getEMPFlow builds it, and pushed to every cached flow when
	 * setFlowMonitorOpened changes it; while false, getFlowAccessInfo returns null.
	 */
	private boolean flowMonitorOpened = false;
	
	/**
	 * Gives each parser a reference to this factory before any document is loaded; the same parser
	 * instances are reused for every later lookup.
	 */
	public EMPFlowComponentFactory() {
		super();

		dataParser = new DataParser();
		dataParser.setComponentFactory(this);

		contextParser = new ContextParser();
		contextParser.setComponentFactory(this);

		serviceParser = new ServiceParser();
		serviceParser.setComponentFactory(this);

		formatParser = new FormatParser();
		formatParser.setComponentFactory(this);

		flowParser = new FlowParser();
		flowParser.setComponentFactory(this);
	}

	/**
	 * @return Returns the dataTypeDefMap.
	 */
	public Map getDataTypeDefine() {
		// Null until initializeComponentFactory reaches the dataTypeDef step; holds EMPDataType
		// objects keyed by their id.
		return dataTypeDefMap;
	}

	/**
	 * 初始化参数提供者
	 */
	public void initializeParamProvider(String fileName) {
		// Failures are logged rather than thrown, so the caller gets no signal; if loading or
		// parsing fails, the existing provider is left in place.
		try {
			Document doc = loadXMLDocument(fileName);
			Node pNode = findElementNode(doc, "parameterHandler");
			KeyedCollection kColl = (KeyedCollection) dataParser.parseTheElement(doc, pNode);

			paramProvider = new EMPParamProvider();
			paramProvider.setDefineFileName(fileName);
			paramProvider.initialize(kColl);
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0, "EMPParamProvider failed to initialize from [" + fileName + "]!", ex);
		}
	}

	public EMPParamProvider getParamProvider() {
		return paramProvider;
	}

	/**
	 * Returns this on success and null if the settings element or any required file cannot be
	 * read; rootContextName must be set beforehand for a root context to be built.
	 */
	public ComponentFactory initializeComponentFactory(String name, String fileName) {
		super.setName(name);
		super.setFileName(fileName);

		//注册到组件工厂缓存中
		addComponentFactory(name,this);

		//创建flow,service,context3种类型缓存
		flowCache = Collections.synchronizedMap(new HashMap());
		// The flow and context maps are wrapped because getEMPFlow and getContext read them
		// without holding the factory lock; the service map is a plain map that is written only
		// inside synchronized blocks.
		serviceCache = new HashMap();
		contextCache = Collections.synchronizedMap(new HashMap());
		
		EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Initialize EMP Component factory from: " + fileName + "...", null);

		String fileName1 = null;
		try {
			//通过xml的解析器，获取完整的配置文件
			Document doc = loadXMLDocument(fileName);
			document = doc;
			//解析好的配置文件
			Node settingNode = findElementNode(doc, "settings");
			//获取settings下面的键值对collection集合
			settings = (KeyedCollection) dataParser.parseTheElement(doc, settingNode);
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0, "ComponentFactory [" + name + "]failed to initialize from [" + fileName + "]!", ex);
			return null;
		}

		// Example: "conf\\emp.xml" becomes "conf/emp.xml", the last '/' is at index 4, so rootPath
		// is "conf/"; with no slash at all rootPath stays "".
		rootPath = "";
		fileName = fileName.replace('\\', '/');
		//计算文件所在的目录，用于相对文件名的转换
		int index = fileName.lastIndexOf('/');
		if (index != -1)
			rootPath = fileName.substring(0, index + 1);
		flowRootPath = rootPath;

		// Example: with paths.operations set to "ops", flowRootPath becomes "conf/ops/"; if
		// reading that setting throws, flowRootPath stays equal to rootPath.
		try {
			String tempRootPath = (String) settings.getDataValue("paths.operations");
			flowRootPath += tempRootPath + "/";
		} catch (Exception e1) {
			//不设置此项目，直接采用配置文件的根目录
		}

		try {
			// files.mbean is optional because getSettingValue returns null when it is absent; the
			// entries after it are read directly, so a failed lookup aborts initialization and
			// returns null.
			fileName1 = getSettingValue("files.mbean");
			if (fileName1 != null) {
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading mbean def file [" + fileName1 + "]...", null);
				loadMbeanDef(rootPath + fileName1);
			}

			fileName1 = (String) settings.getDataValue("files.context");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading context file [" + fileName1 + "]...", null);
			commonContextDoc = loadXMLDocument(rootPath + fileName1);

			fileName1 = (String) settings.getDataValue("files.service");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading service file [" + fileName1 + "]...", null);
			commonServiceDoc = loadXMLDocument(rootPath + fileName1);

			fileName1 = (String) settings.getDataValue("files.data");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading data file [" + fileName1 + "]...", null);
			commonDataDoc = loadXMLDocument(rootPath + fileName1);

			fileName1 = (String) settings.getDataValue("files.format");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading format file [" + fileName1 + "]...", null);
			commonFormatDoc = loadXMLDocument(rootPath + fileName1);

			fileName1 = (String) settings.getDataValue("files.operation");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading format file [" + fileName1 + "]...", null);
			commonFlowDoc = loadXMLDocument(rootPath + fileName1);

			// This must come after commonContextDoc is loaded, because getContext falls back to
			// that document; rootContext is a clone of the cached prototype.
			if (rootContextName != null) {
				rootContext = this.getContext(null, rootContextName);
			}
			// Data types are parsed before data type definitions because parseDataTypeDefDocument
			// passes dataTypeMap to its parser.
			fileName1 = (String) settings.getDataValue("files.dataType");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading DataType file [" + fileName1 + "]...", null);
			//加载数据，公式定义
			parseDataTypeDocument(rootPath + fileName1);

			fileName1 = (String) settings.getDataValue("files.dataTypeDef");
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "loading DataType def file [" + fileName1 + "]...", null);
			//加载规则表达式定义
			parseDataTypeDefDocument(rootPath + fileName1);

		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0, "ComponentFactory [" + name + "]failed to initialize from [" + fileName + "]!", ex);
			return null;
		}
				
		//注册到管理类
		ComponentFactory.addComponentFactory(name, this);

		return this;
	}

	/**
	 * Parses the MBean file with a throwaway factory and a generic parser, then removes the
	 * temporary "mbeans" registration at once. It looks up the exporter and exports this factory
	 * under its own name. Errors are only logged, so initialization continues without MBeans.
	 */
	private void loadMbeanDef(String fileName) {
		try {
			ComponentFactory tempFactory = new ComponentFactory();
			GeneralComponentParser tempParser = new GeneralComponentParser();
			tempFactory.setComponentParser(tempParser);
			tempFactory.initializeComponentFactory("mbeans", fileName);
			ComponentFactory.removeComponentFactory("mbeans");
			mbeanExportor = (EMPMBeanExportor) tempFactory.getComponent(MBEAN_EXPORTOR);
			if (mbeanExportor != null) {
				mbeanExportor.exportMBean(this, getName());
			}
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0, "Failed to load MBean file: " + fileName, ex);
		}
	}

	/**
	 * Turns each element child of the root into an EMPDataTypeDef keyed by its id; text and
	 * comment nodes are skipped by the node type test. A later duplicate id replaces the earlier
	 * one, and the map is recreated on every call.
	 */
	private void parseDataTypeDocument(String filename) throws Exception {
		DataTypeParser parser = new DataTypeParser();
		dataTypeMap = new HashMap();
		parser.setComponentFactory(this);
		Document dataTypeDoc = loadXMLDocument(filename);
		Element root = dataTypeDoc.getDocumentElement();
		NodeList subNodes = root.getChildNodes();
		for (int i = 0; i < subNodes.getLength(); i++) {
			Node aNode = subNodes.item(i);
			if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				EMPDataTypeDef aDataTypeDefine = (EMPDataTypeDef) parser.parseTheElement(dataTypeDoc, aNode);
				dataTypeMap.put(aDataTypeDefine.getId(), aDataTypeDefine);
			}
		}
	}

	/**
	 * Same walk, this time producing EMPDataType objects; the parser receives dataTypeMap, so this
	 * step depends on parseDataTypeDocument having run first.
	 */
	private void parseDataTypeDefDocument(String filename) throws Exception {
		DataTypeDefParser parser = new DataTypeDefParser();
		dataTypeDefMap = new HashMap();
		parser.setDataTypeMap(dataTypeMap);
		parser.setComponentFactory(this);
		Document dataTypeDoc = loadXMLDocument(filename);
		Element root = dataTypeDoc.getDocumentElement();
		NodeList subNodes = root.getChildNodes();
		for (int i = 0; i < subNodes.getLength(); i++) {
			Node aNode = subNodes.item(i);
			if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				EMPDataType aDataTypeDef = (EMPDataType) parser.parseTheElement(dataTypeDoc, aNode);
				dataTypeDefMap.put(aDataTypeDef.getId(), aDataTypeDef);
			}
		}
	}
	
	
	/**
	 * Returns the live map, not a copy, so callers see later additions and removals.
	 */
	public Map getFlowCache() {
		return this.flowCache;
	}

	/**
	 * Example: a business logic "acct" with operations "open" and "close" yields "acct.open" and
	 * "acct.close", and a plain flow "login" yields "login". Returns null, not an empty list, when
	 * the cache is missing or empty; keys are copied to an array before iterating.
	 */
	public ArrayList getFlowNameListInCache() {
		if (this.flowCache == null || this.flowCache.isEmpty()) {
			return null;
		} else {
			ArrayList lo = new ArrayList();
			Object[] names = this.flowCache.keySet().toArray();
			for (int i = 0; i < names.length; i++) {
				EMPFlow flow = (EMPFlow) this.flowCache.get(names[i]);
				if (flow instanceof EMPBusinessLogic) {
					EMPBusinessLogic biz = (EMPBusinessLogic) flow;
					Object[] opNames = biz.getOperations().keySet().toArray();
					for (int j = 0; j < opNames.length; j++) {
						lo.add(names[i] + "." + (String) opNames[j]);
					}
				} else {
					lo.add(names[i]);
				}
			}
			return lo;
		}
	}

	/**
	 * Lists flow ids only, without operation names; returns null only before the caches exist,
	 * otherwise a possibly empty list.
	 */
	public ArrayList getBizNameInCache() {
		if (this.flowCache != null) {
			Object[] names = this.flowCache.keySet().toArray();
			ArrayList list = new ArrayList();
			for (int i = 0; i < names.length; i++) {
				list.add(names[i]);
			}
			return list;
		}
		return null;
	}

	/**
	 * Eagerly builds every flow listed as a child of files.operations, using each field's name as
	 * the flow id. A flow that fails to build is skipped, and a missing files.operations element
	 * ends the method silently.
	 */
	public void loadAllBizDef() {
		try {
			KeyedCollection kColl = (KeyedCollection) settings.getDataElement("files.operations");
			String flowId = null;
			for (int i = 0; i < kColl.size(); i++) {
				try {
					flowId = ((DataField) kColl.getDataElement(i)).getName();
					//flowId,operation的id
					getEMPFlow(flowId);
				} catch (Exception e) {
					//忽略此流程
				}
			}
		} catch (Exception e) {
			//不处理
		}
	}

	/**
	 * Resolution order: the cache, then an element in commonFlowDoc, then a file named by
	 * files.operations.<id>, defaulting to "<id>.xml" under flowRootPath. Example: "transfer" with
	 * no settings entry loads flowRootPath + "transfer.xml"; the method throws if that file lacks
	 * the element.
	 */
	public EMPFlow getEMPFlow(String flowId) throws Exception {

		EMPFlow flow_v = (EMPFlow) flowCache.get(flowId);
		//如果已缓存则直接返回实例
		if (flow_v != null)
			return flow_v;
		
		// Checks again under the lock because another thread may have built and cached the flow
		// while this one waited, so the same instance is returned and the flow is not parsed
		// twice.
		synchronized (this) {
			
			//加锁后再次检查缓存
			flow_v = (EMPFlow) flowCache.get(flowId);
			if (flow_v != null)
				return flow_v;

			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Begin to instance EMPFlow [" + flowId + "]...", null);

			Node flowNode = super.findElementNode(commonFlowDoc, flowId);
			Document flowDoc = commonFlowDoc;

			if (flowNode == null) {
				String fileName = null;
				try {
					fileName = (String) settings.getDataValue("files.operations." + flowId);
				} catch (Exception exp) {
					fileName = flowId + ".xml";
				}
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Instance EMPFlow [" + flowId + "] from file " + fileName);

				flowDoc = loadXMLDocument(flowRootPath + fileName);
				flowNode = findElementNode(flowDoc, flowId);
			}

			if (flowNode == null) {
				throw new EMPException("EMPFlow named [" + flowId + "] not defined!");
			}

			// The flow's own document is passed when its context is resolved, so a context defined
			// in the flow file is preferred over the shared one.
			flow_v = (EMPFlow) flowParser.parseTheElement(flowDoc, flowNode);

			//设置流程的上下文
			String contextName = flow_v.getContextName();
			if (contextName != null) {
				Context context = this.getContext(flowDoc, contextName);
				flow_v.setContext(context);
			} else {
				// A flow without a context name is still cached and returned; only an error is
				// logged.
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0, "contextName not set for EMPFlow [" + flowId + "] !");
			}

			EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Instance EMPFlow [" + flowId + "] OK.", null);
			// The monitor flag is set on the cached instance while the lock is still held, so
			// other threads that take the lock afterwards see it set.
			flowCache.put(flowId, flow_v);
			
			flow_v.setMonitorOpened(this.flowMonitorOpened);
			
			return flow_v;
		}
	}

	/**
	 * Uses the same lookup as getContext but builds a new context on every call and never reads or
	 * fills contextCache. Parents are chained through getContextNamed, which can recurse up the
	 * parent chain.
	 */
	public Context getContextWithoutCache(Document cntxtDoc, String contextId) throws Exception {

		synchronized (this) {
			Context context = null;
			Node contextNode = null;
			if (cntxtDoc != null)
				contextNode = super.findElementNode(cntxtDoc, "context", contextId);
			if (contextNode == null)
				contextNode = super.findElementNode(commonContextDoc, "context", contextId);

			if (contextNode == null) {
				throw new EMPException("Context named [" + contextId + "] not defined!");
			}
			context = (Context) contextParser.parseTheElement(cntxtDoc, contextNode);

			//关联父上下文
			String parentName = context.getParentContextName();
			if (parentName != null) {
				Context parentContext = this.getContextNamed(parentName);
				context.chainedTo(parentContext);
			}
			return context;
		}
	}

	/**
	 * 获取环境对象
	 */
	public Context getContext(Document cntxtDoc, String contextId) throws Exception {

		// Both paths return a clone, never the cached prototype itself, so changes made by one
		// caller are not seen by later callers.
		Context context = (Context) contextCache.get(contextId);
		if (context != null) {
			Context clonedContext = (Context) context.clone();
			return clonedContext;
		} else {
			synchronized (this) {
				Node contextNode = null;
				if (cntxtDoc != null)
					contextNode = super.findElementNode(cntxtDoc, "context", contextId);
				if (contextNode == null)
					contextNode = super.findElementNode(commonContextDoc, "context", contextId);

				if (contextNode == null) {
					throw new EMPException("Context named [" + contextId + "] not defined!");
				}

				context = (Context) contextParser.parseTheElement(cntxtDoc, contextNode);

				//关联父上下文
				String parentName = context.getParentContextName();
				if (parentName != null) {
					Context parentContext = this.getContextNamed(parentName);
					context.chainedTo(parentContext);
				}
				// The uncloned prototype is what gets cached; close later terminates the root's
				// prototype through this map.
				this.contextCache.put(contextId, context);
				Context clonedContext = (Context) context.clone();
				return clonedContext;
			}
		}
	}

	/**
	 * Prefers the root context: it returns the root itself on a name match, otherwise the root's
	 * descendant of that name. Only if that fails does it build a fresh, uncached context. Before
	 * the root exists, as during initialization, every call goes to getContextWithoutCache, and
	 * results here are never clones.
	 */
	public Context getContextNamed(String contextId) throws ObjectNotFoundException, Exception {

		Context aContext = null;
		//优先从根上下文中查找
		if (rootContext != null) {
			//找到，直接返回
			if (contextId.equals(rootContext.getName())) {
				return rootContext;
			}
			//从Root中查找子对象
			aContext = rootContext.getContextNamed(contextId);
		}

		if (aContext == null) {
			//普通加载
			aContext = getContextWithoutCache(null, contextId);
		}

		return aContext;
	}

	/**
	 * Returns null for a missing entry, for a null value, and for a value that is not a String,
	 * because the ClassCastException is caught as well.
	 */
	public String getSettingValue(String name) {
		String value = null;
		try {
			value = (String) settings.getDataValue(name);
		} catch (Exception ex) {
			//配置项不存在
			return null;
		}
		return value;
	}
	
	/**
	 * Returns null instead of throwing when the element is missing.
	 */
	public DataElement getSettingElement(String dataName) {
		DataElement de = null;
		try {
			de = settings.getDataElement(dataName);
		} catch (Exception ex) {
			return null;
		}
		return de;
	}

	/**
	 * Services defined in a caller document are cached under "<docId>_<serviceId>", where docId is
	 * the id attribute of the document's first child. Example: id "flowA" and service "db" give
	 * "flowA_db", and no id gives "_db". Shared services are cached under the plain serviceId.
	 */
	public Object getService(Document sercDoc, String serviceId) throws Exception {

		Object service;
		Node serviceNode;
		String docId = "";

		if (sercDoc != null) {
			Node docNode = sercDoc.getFirstChild();
			docId = super.getNodeAttributeValue("id", docNode);
			if (docId == null)
				docId = "";

			service = serviceCache.get(docId + "_" + serviceId);
			if (service != null)
				return service;

			// The do/while(false) lets break leave the locked block and fall through to the shared
			// lookup when the caller's document does not define the service.
			do {
				synchronized (this) {
					serviceNode = super.findElementNode(sercDoc, serviceId);
					if (serviceNode == null)
						break;

					Object tService = serviceParser.parseTheElement(sercDoc, serviceNode);

					serviceCache.put(docId + "_" + serviceId, tService);
					return tService;
				}
			} while (false);
		}

		service = serviceCache.get(serviceId);
		if (service != null)
			return service;

		synchronized (this) {
			serviceNode = null;

			serviceNode = super.findElementNode(commonServiceDoc, serviceId);

			// Only the shared lookup throws; a service missing from the caller's document just
			// falls through to the shared one.
			if (serviceNode == null) {
				throw new EMPException("Service named [" + serviceId + "] not defined!");
			}
			service = serviceParser.parseTheElement(sercDoc, serviceNode);
			serviceCache.put(serviceId, service);
		}
		return service;
	}

	/**
	 * Not cached: each call parses a new element, using the document's definition if present and
	 * otherwise the one in commonDataDoc.
	 */
	public DataElement getDataElement(Document document, String dataId) throws Exception {
		DataElement element = null;
		Node subNode = null;
		if (document != null)
			subNode = super.findElementNode(document, dataId);
		if (subNode == null)
			subNode = super.findElementNode(commonDataDoc, dataId);
		if (subNode == null) {
			throw new EMPException("DataElement named [" + dataId + "] not defined!");
		}
		element = (DataElement) dataParser.parseTheElement(document, subNode);
		return element;
	}

	/**
	 * Also uncached and resolved in the same order, with commonFormatDoc as the fallback.
	 */
	public FormatElement getFormatElement(Document document, String fmtId) throws Exception {
		FormatElement formatElement = null;
		Node subNode = null;
		if (document != null)
			subNode = super.findElementNode(document, fmtId);
		if (subNode == null)
			subNode = super.findElementNode(commonFormatDoc, fmtId);
		if (subNode == null) {
			throw new EMPException("FormatElement named [" + fmtId + "] not defined!");
		}
		formatElement = (FormatElement) formatParser.parseTheElement(document, subNode);
		return formatElement;
	}

	/**
	 * Synchronized and guarded by isClosed, so only the first call does any work; the flow,
	 * context and service caches are left as they are.
	 */
	public synchronized void close() {
		//已经关闭的工厂实例不再处理
		if(isClosed) 
			return;
		
		ComponentFactory.removeComponentFactory(getName());
		//终止根上下文
		if(rootContext!=null) rootContext.terminate();
		// the root context is a clone of the cached one, which owns the services to terminate
		Context rootPrototype = (Context) contextCache.get(rootContextName);
		if(rootPrototype!=null) rootPrototype.terminate();

		// Clearing rootContext makes later getContextNamed calls skip the root lookup.
		rootContext = null;
		isClosed = true;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public String getRootContextName() {
		return rootContextName;
	}

	public void setRootContextName(String rootContextName) {
		this.rootContextName = rootContextName;
	}
	
	/**
	 * Counts cached flow ids; the operations inside a business logic are not counted separately.
	 */
	public int getInstancedFlowCount() {
		return this.flowCache.size();
	}
	
	/**
	 * Drops the flow and the context cached under its context's name, so the next getEMPFlow
	 * reparses both from XML. Nothing happens if the flow is not cached, and the old flow instance
	 * is not terminated.
	 */
	public void reloadFlow(String flowId) {
		EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Required to reload EMMFlow "+flowId);

		EMPFlow flow = (EMPFlow) flowCache.get(flowId);
		if (flow == null)
			return;

		synchronized (this) {
			if (flow.getContext() != null)
				contextCache.remove(flow.getContext().getName());
			flowCache.remove(flowId);
		}
	}

	/**
	 * Replaces both maps instead of clearing them, so anyone holding the map from getFlowCache
	 * keeps the old entries; services and the root context are untouched.
	 */
	public void reloadAllFlow() {
		EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.INFO, 0, "Required to reload all EMMFlow!");

		this.flowCache = Collections.synchronizedMap(new HashMap());
		this.contextCache = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Example: "acct.open" splits at the first dot into business logic "acct" and operation
	 * "open", while "login" is looked up as a plain flow. Only cached flows are consulted; nothing
	 * is built here.
	 */
	public AccessInfo getFlowAccessInfo(String flowId) {
		if(!this.flowMonitorOpened) return null;
		
		int index = flowId.indexOf('.');
		if(index == -1) {
			EMPFlow flow = (EMPFlow) flowCache.get(flowId);
			if(flow == null) return null;
			return flow.getAccessInfo();
		}else{
			String bizName = flowId.substring(0, index);
			String opId = flowId.substring(index + 1);
			EMPFlow flow = (EMPFlow) flowCache.get(bizName);
			if(flow == null) return null;
			if(flow instanceof EMPBusinessLogic) {
				return ((EMPBusinessLogic)flow).getAccessInfo(opId);
			}else{
				return null;
			}
		}
		 
	}

	public boolean isFlowMonitorOpened() {
		return flowMonitorOpened;
	}

	/**
	 * Acts only when the value changes, then pushes the new value to each flow cached at that
	 * moment; flows built later pick it up in getEMPFlow.
	 */
	public void setFlowMonitorOpened(boolean flowMonitorOpened) {
		if(this.flowMonitorOpened && flowMonitorOpened) return;
		if(!this.flowMonitorOpened && !flowMonitorOpened) return;
		
		this.flowMonitorOpened = flowMonitorOpened;
		
		Object[] keys = flowCache.keySet().toArray();
		for(int i=0;i<keys.length;i++) {
			EMPFlow flow = (EMPFlow) flowCache.get(keys[i]);
			flow.setMonitorOpened(flowMonitorOpened);
		}
	}
	
	/**
	 * Builds the flow if it is not cached yet and changes only that flow's flag, not the
	 * factory-wide one; any failure is silently ignored.
	 */
	public void startFlowMonitor(String flowId) {
		try {
			EMPFlow flow = this.getEMPFlow(flowId);
			if(flow != null) {
				flow.setMonitorOpened(true);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Mirrors startFlowMonitor, clearing the flag on one flow.
	 */
	public void stopFlowMonitor(String flowId) {
		try {
			EMPFlow flow = this.getEMPFlow(flowId);
			if(flow != null) {
				flow.setMonitorOpened(false);
			}
		} catch (Exception e) {
		}
	} 
	
	/**
	 * Builds the flow if needed and marks it accessible, logging under the JMX category; a flow
	 * that cannot be built is silently ignored.
	 */
	public void startFlow(String flowId) {
		try {
			EMPFlow flow = this.getEMPFlow(flowId);
			if(flow != null) {
				flow.setAccessable(true);
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0, "Set flow " + flowId +"'s access to true!");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Mirrors startFlow, marking the flow not accessible.
	 */
	public void stopFlow(String flowId) {
		try {
			EMPFlow flow = this.getEMPFlow(flowId);
			if(flow != null) {
				flow.setAccessable(false);
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0, "Set flow " + flowId +"'s access to false!");
			}
		} catch (Exception e) {
		}
	} 
	
	/**
	 * Combines startFlow and stopFlow with the value chosen by the caller.
	 */
	public void setFlowAccessable(String flowId, boolean value) {
		try {
			EMPFlow flow = this.getEMPFlow(flowId);
			if(flow != null) {
				flow.setAccessable(value);
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0, "Set flow " + flowId +"'s access to "+value+"!");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A count of zero or less defaults to 10. The method ranks access info from every cached plain
	 * flow and every operation of each cached business logic by the chosen access type, highest
	 * first. It returns null if any step throws.
	 */
	public List getTopAccessInfo(int accessType, int count) {
		if(count<=0) count = 10;
		
		try {
			AccessInfo[] infos = new AccessInfo[count];
			Object[] flows = this.flowCache.values().toArray();
			for(int i=0;i<flows.length;i++) {
				Object obj = flows[i];
				if(obj instanceof EMPBusinessLogic) {
					EMPBusinessLogic biz = (EMPBusinessLogic)obj;
					Collection vls = biz.getOperations().values();
					if(vls!=null) {
						Object[] objs = vls.toArray();
						for(int k=0;k<objs.length;k++) {
							AccessInfo accessInfo = ((Operation)objs[k]).getAccessInfo();
							if(accessInfo != null) {
								setTopInfo(infos, accessInfo, accessType);
							}
						}
					}
				}else{
					EMPFlow flow = (EMPFlow) obj;
					AccessInfo accessInfo = flow.getAccessInfo();
					if(accessInfo == null) continue;
					setTopInfo(infos, accessInfo,accessType);
				}
			}
			
			List infoList = new ArrayList();
			for(int i=0;i<infos.length;i++) {
				if(infos[i] != null) infoList.add(infos[i]);
			}

			return infoList;
		}catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,"failed to get top flow info: ", e);
			return null;
		}
	}

	/**
	 * Inserts into a fixed-size array kept in descending order, with empty slots at the end.
	 * Example: values [9,5,null] and a new value 7: at i=1, 5<7, so the entries shift down and
	 * give [9,7,5]. Ties stay behind existing entries, and a value lower than all entries in a
	 * full array is dropped.
	 */
	private void setTopInfo(AccessInfo[] infos, AccessInfo accessInfo, int accessType) {
		int value = accessInfo.getAccessValueOf(accessType);
		for(int i=0;i<infos.length;i++) {
			AccessInfo info = infos[i];
			if(info == null) {
				infos[i] = accessInfo;
				return;
			}
			int infoValue = info.getAccessValueOf(accessType);
			if(infoValue < value) {
				for(int k=infos.length-1;k >i;k--) {
					infos[k] = infos[k-1];
				}
				infos[i] = accessInfo;
				return;
			}
		}
	}
	
    /**
     * Searches the caller's document first, then commonServiceDoc; returns null if neither defines
     * the id.
     */
    public Node findServiceElementNode(Document document, String serviceId) {
    	Node n = this.findElementNode(document, serviceId); 
    	if(n != null) return n;
    	
    	return findElementNode(commonServiceDoc, serviceId);
    }
    
    /**
     * Searches the caller's document first, then commonFlowDoc; returns null if neither defines
     * the id.
     */
    public Node findActionElementNode(Document document, String actionId) {
    	Node n = this.findElementNode(document, actionId); 
    	if(n != null) return n;
    	
    	return findElementNode(commonFlowDoc, actionId);
    }

	/**
	 * Either "" or a path ending in "/", so file names can be appended directly.
	 */
	public String getRootPath() {
		return rootPath;
	}
	
}
