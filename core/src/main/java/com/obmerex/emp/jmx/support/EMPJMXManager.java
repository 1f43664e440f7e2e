/*
 * Runs a JMX agent whose configuration comes from a component-factory context file: initializeFrom
 * builds the root component and keeps it as the shared instance, and setRegistryInfo and the add
 * methods collect the registry, adaptor and connector settings. initialize() must run after that
 * configuration is in place. It creates a uniquely named MBean server, finds or creates the RMI
 * registry, then starts adaptors and connectors in that order. doRegistMBean wraps a plain object
 * in a RequiredModelMBean built from an EMPMBeanInfo and records it by id, and the static send
 * methods look it up there to emit notifications. close() stops what was started and releases the
 * server.
 */
package com.obmerex.emp.jmx.support;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.RmiConnectorServer;
import com.obmerex.emp.log.EMPLog;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * EMP JMX Support Main Manager
 */
public class EMPJMXManager {

	/**
	 * Set only by initializeFrom; while it is null the static send methods return without doing
	 * anything.
	 */
	private static EMPJMXManager instance = null;

	/**
	 * First sequence number handed out by nextSequenceNo; it is static, so one sequence is shared
	 * by every notification in the JVM.
	 */
	private static long sequenceNo = 2008;

	/**
	 * Maps each EMPMBeanInfo id to the RequiredModelMBean registered for it, so a later
	 * registration with the same id replaces the entry; sendNotification and sendLogNotification
	 * read it.
	 */
	private Map beans = new HashMap();

	private List adaptorInfoList = new ArrayList();

	private List connectorInfoList = new ArrayList();

	private List MBeanInfoList = new ArrayList();

	private RegistryInfo registryInfo;

	private MBeanServer mbeanServer;

	/**
	 * Holds whatever doGetRegistry obtained, either a stub from the lookup or a newly created
	 * local registry; it stays null when registryInfo is null.
	 */
	private Registry registry = null;

	private JMXConnectorServer connector = null;

	private HtmlAdaptorServer htmlAdaptor = null;

	/**
	 * True only when this manager created the registry itself, so close() unexports its own
	 * registry and leaves one found by lookup alone.
	 */
	private boolean isCreatedRegistry = false;

	/** the JDMK (JMX 1.0) RMI connector servers started, stopped by close() */
	private List legacyConnectors = new ArrayList();

	
	/**
	 * Lock and counter are static, so they are shared by every manager in the JVM; each
	 * initialize() takes the next suffix, giving names such as EMPMBeanSrv0, then EMPMBeanSrv1.
	 */
	static Object synObj = new Object();
	static int sn=0;

	/**
	 * query the current EMPJMXManager for current context<br>
	 * application should use this method instead of create a new one<br>
	 * 
	 * @return EMPJMXManager
	 */
	public static EMPJMXManager getInstance() {
		return instance;
	}

	/**
	 * initialize the EMPJMXManager from the configure file, which is loaded
	 * by the EMP component factory
	 * 
	 * @param contextFile
	 */
	public static void initializeFrom(String contextFile) {
		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
				"Initialize the EMP JMX Manager from:" + contextFile);
		// The context file is parsed under the name "JMXManager" and its root component must be an
		// EMPJMXManager; if getting or casting it fails, the error is logged, instance keeps its
		// previous value and the OK message is still logged.
		ComponentFactory factory = new ComponentFactory();
		GeneralComponentParser parser = new GeneralComponentParser();
		factory.setComponentParser(parser);
		factory.initializeComponentFactory("JMXManager", contextFile);
		try {
			instance = (EMPJMXManager) factory.getRootComponent();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0,
					"failed to load the JMX Manager context file !", e);
		}
		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
				"Initialize the EMP JMX Manager OK!");
	}

	/**
	 * EMP JMX initialize，create MBean server, look up or create the RMI
	 * registry, create the adaptors and the connectors
	 */
	public void initialize() {

		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
				"Create the MBean Server...");

		String serverName = "EMPMBeanSrv";
		synchronized(synObj){
			serverName=serverName+sn;
			sn++;
		}
		
		// MBeanServerFactory keeps a reference to the server it creates; close() releases that
		// reference.
		mbeanServer = MBeanServerFactory.createMBeanServer(serverName);

		// The registry step runs before the connectors because the "1.0" connector takes its port
		// from registryInfo; a failed adaptor or connector is only logged and does not stop the
		// ones after it.
		doGetRegistry();
		doCreateTheAdaptor();
		doCreateTheConnector();
	}

	/**
	 * create the JMX RMI connector
	 */
	private void doCreateTheConnector() {
		// Each ConnectorInfo is handled separately; an exception for one is logged at INFO level
		// and the loop moves on to the next.
		for (int i = 0; i < connectorInfoList.size(); i++) {
			ConnectorInfo connectorInfo = (ConnectorInfo) connectorInfoList
					.get(i);
			try {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
						"CREATE JMX connector Server:" + connectorInfo.getServiceURL());
				
				String serviceName=connectorInfo.getServiceURL();
				// When a server field is configured, the system property it names is appended
				// after a dash: the URL ".../jmxrmi" with the property "node1" becomes
				// ".../jmxrmi-node1", and a missing property appends "-null".
				if(registryInfo!=null&&registryInfo.getServerField()!=null&&registryInfo.getServerField().length()>0)
				{
					serviceName=serviceName+"-" + System.getProperty(registryInfo.getServerField());
				}
				
				if(connectorInfo.getJmxVersion().equals("1.0")){
					int pos=serviceName.lastIndexOf('/');
					if(pos<0)
						throw(new EMPException("RMIConnector serviceURL is wrong!"));
					String sName=serviceName.substring(pos+1);
					
					// Needs registryInfo; without it the resulting exception is caught and logged
					// like any other connector failure.
					int port=this.getRegistryInfo().getPort();
					CommunicatorServer cs = new RmiConnectorServer(port,sName);
					// With a null ObjectName, JMX requires the MBean itself to supply its name
					// while it is being registered; if it cannot, registration fails and is
					// logged.
					this.getMBeanServer().registerMBean(cs,null);
					cs.start();
					// The JDMK server is not kept in any ConnectorInfo, so this list is the only
					// way close() can stop it.
					legacyConnectors.add(cs);
				}else{
					JMXServiceURL url = new JMXServiceURL(serviceName);
					JMXConnectorServer cs = JMXConnectorServerFactory
							.newJMXConnectorServer(url, null, mbeanServer);
					// Stored before start() so that close() can still call stop() on it if
					// starting fails.
					connectorInfo.setJMXConnectorServer(cs);
					EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
							"Start the JMX RMI Connector server ...");
					cs.start();
				}
				
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
						"Could not create the JMX RMI connector!", e);
			}
		}
	}

	/**
	 * LocateRegistry.getRegistry only builds a stub without contacting the host, so the list()
	 * call is what actually probes the registry; a RemoteException from it means nothing answered,
	 * and a new registry is then created.
	 */
	private void doGetRegistry() {

		if (registryInfo == null)
			return;

		//look up an exiting registry
		try {
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
					"Look up RMI registry of: "+ registryInfo.getHost()+":"+registryInfo.getPort());
			registry = LocateRegistry.getRegistry(registryInfo.getHost(),
					registryInfo.getPort());
			registry.list();
			
		} catch (RemoteException ex) {
			//create the registry
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
					"create new RMI registry ...");
			try {
				// createRegistry always binds on the local machine at the configured port and
				// ignores the host; if it fails (for example, the port is in use), registry keeps
				// the stub from the lookup and isCreatedRegistry stays false.
				registry = LocateRegistry.createRegistry(registryInfo.getPort());
				isCreatedRegistry =true;
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
						"create new RMI registry failed!", e);
			}
		}
	}

	private void doCreateTheAdaptor() {
		// Each adaptor is instantiated from its class name through its no-argument constructor,
		// registered under its configured ObjectName, given its port and then started; a failure
		// is logged and the loop goes on to the next adaptor.
		for (int i = 0; i < adaptorInfoList.size(); i++) {
			try {
				AdaptorInfo adaptorInfo = (AdaptorInfo) adaptorInfoList.get(i);
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
						"CREATE, REGISTER and START a new adaptor:"
								+ adaptorInfo.getObjectName());

				Object adaptorObj = Class.forName(
						adaptorInfo.getAdaptorClassName()).newInstance();
				// Stored before registration so that close() can find the object even when a later
				// step throws.
				adaptorInfo.setAdaptor(adaptorObj);

				ObjectName html_name = null;
				html_name = new ObjectName(adaptorInfo.getObjectName());

				mbeanServer.registerMBean(adaptorObj, html_name);

				// A port of zero or less leaves the adaptor's own default; otherwise the class
				// must have a public setPort(int), or the reflective call throws and the adaptor
				// is reported as failed after it has already been registered.
				if (adaptorInfo.getPort() > 0) {
					adaptorObj.getClass().getMethod("setPort", int.class).invoke(adaptorObj, adaptorInfo.getPort());
				}

				// A null start-up name leaves the adaptor registered but never started; a given
				// name must match a public method that takes no arguments.
				String startUpName = adaptorInfo.getStartUpMethod();
				if (startUpName != null) {
					Method method = adaptorObj.getClass().getMethod(startUpName,
							null);
					if (method != null) {
						method.invoke(adaptorObj, null);
					}
				}
			} catch (Exception e) {				
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0,
						"Could not create the adaptor!", e);								
			}
		}
	}

	/**
	 * close the MBean server and unstart
	 */
	public void close() {
		// Returns when initialize() never ran, since nothing was created.
		if (mbeanServer == null)
			return;

		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0,
				"Require to close the EMP JMX Manager。。。");
		
		// stop the adaptors and connectors, so that their ports are free again
		for (int i = 0; i < adaptorInfoList.size(); i++) {
			Object adaptor = ((AdaptorInfo) adaptorInfoList.get(i)).getAdaptor();
			if (adaptor instanceof CommunicatorServer)
				((CommunicatorServer) adaptor).stop();
		}
		for (int i = 0; i < legacyConnectors.size(); i++) {
			((CommunicatorServer) legacyConnectors.get(i)).stop();
		}
		// The server is null for "1.0" entries and for entries that failed before it was stored,
		// so the check skips them.
		for (int i = 0; i < connectorInfoList.size(); i++) {
			JMXConnectorServer cs = ((ConnectorInfo) connectorInfoList.get(i)).getJMXConnectorServer();
			try {
				if (cs != null)
					cs.stop();
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0, "failed to stop the connector:", e);
			}
		}
		MBeanServerFactory.releaseMBeanServer(mbeanServer);
		// Unexporting with force set to true drops the registry even if calls are still in
		// progress, which frees its port.
		if (isCreatedRegistry && registry != null) {
			try {
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0,
						"failed to unexport the registry:", e);
			}
		}
	}

	/**
	 * query the MBean server
	 * 
	 * @return the current MBean server instance
	 */
	public MBeanServer getMBeanServer() {
		return mbeanServer;
	}

	/**
	 * regist the pojo instance as a MBean with mbean info
	 * 
	 * @param managedObj
	 * @param beanInfo
	 */
	public void doRegistMBean(Object managedObj, EMPMBeanInfo beanInfo) {
		String beanName = beanInfo.getName();
		Class objClass = managedObj.getClass();

		String domainName = beanInfo.getDomain();
		// A null domain falls back to "MBean", so the name "pool" with the type "db" gives
		// "MBean:name=pool,type=db"; a null type appears literally as "type=null".
		if (domainName == null)
			domainName = "MBean";

		Descriptor mmbDesc = null;
		ModelMBeanInfo dMBeanInfo = null;
		ModelMBeanAttributeInfo[] dAttributes = null;
		ModelMBeanConstructorInfo[] dConstructors = new ModelMBeanConstructorInfo[1];
		ModelMBeanOperationInfo[] dOperations = null;
		ModelMBeanNotificationInfo[] dNotifications = new ModelMBeanNotificationInfo[1];

		MBeanServer server = getMBeanServer();

		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0, "Do regist the MBean:"
				+ beanName + " of " + objClass.getName() + " ...");

		ObjectName mbeanObjectName = null;

		try {
			mbeanObjectName = new ObjectName(domainName + ":name=" + beanName + ",type="+beanInfo.getType());
			// Any MBean already registered under this name is removed first so that registering
			// again replaces it; the InstanceNotFoundException raised when nothing is there is
			// ignored.
			try{
				server.unregisterMBean(mbeanObjectName) ;
			}catch(Exception ex){};
			
			String dDescription = beanInfo.getDescription();
			String displayName = beanInfo.getDisplayName();
			String mbeanClassName = objClass.getName();

			// The Descriptor for the ModelMBeanInfo as a whole
			mmbDesc = new DescriptorSupport("name=" + beanName,
					"descriptorType=MBean", "displayName=" + displayName,
					"log=T", "logfile=c:/Temp/jmxmain.log",
					"currencyTimeLimit=5");

			// The Descriptor for the Constructor
			Constructor[] constructors = objClass.getConstructors();
			// we assume that only one constructor exists

			Descriptor beanDesc = new DescriptorSupport();
			// Uses the first public constructor; a class without one throws here, and the outer
			// catch logs the failure without registering anything.
			beanDesc.setField("name", constructors[0].getName());
			beanDesc.setField("descriptorType", "operation");
			beanDesc.setField("role", "constructor");

			dConstructors[0] = new ModelMBeanConstructorInfo(beanName,
					constructors[0], beanDesc);

			// set attribute and operation info
			int opLen = 0;

			// The operations array is sized for the worst case: two slots for each attribute
			// (getter and setter) and one for each declared operation; 3 attributes and 2
			// operations give 8 slots, and the unused ones are trimmed later.
			List attrs = beanInfo.getAttrInfoList();
			if (attrs.size() > 0) {
				dAttributes = new ModelMBeanAttributeInfo[attrs.size()];
				opLen += attrs.size() * 2;
			}

			List opers = beanInfo.getOperationInfoList();
			if (opers.size() > 0) {
				opLen += opers.size();
			}

			dOperations = new ModelMBeanOperationInfo[opLen];
			int opIdx = 0;
			int attrIdx = 0;

			if (attrs != null) {
				for (int i = 0; i < attrs.size(); i++) {
					AttrInfo attr = (AttrInfo) attrs.get(i);
					String attrName = attr.name;
					String getterName = null;
					String setterName = null;
					Method getMethod = null;
					Method setMethod = null;
					boolean readable = false, writable = false, isIs = false;

					// An access string containing 'R' tries getX first and then isX, so the
					// attribute "active" looks for getActive, then isActive; isIs is true only
					// when the isX method returns boolean or Boolean.
					if (attr.access.indexOf('R') != -1) {
						getterName = "get"
								+ attrName.substring(0, 1).toUpperCase()
								+ attrName.substring(1);
						// findMethod matches on the name alone and returns the first public
						// method, inherited ones included, so with overloads the choice follows
						// the order of getMethods(), which is unspecified.
						getMethod = findMethod(objClass, getterName);

						if (getMethod == null) {
							getterName = "is"
									+ attrName.substring(0, 1).toUpperCase()
									+ attrName.substring(1);
							getMethod = findMethod(objClass, getterName);
							isIs = getMethod != null
									&& (getMethod.getReturnType() == boolean.class || getMethod
											.getReturnType() == Boolean.class);
						}
					}

					if (attr.access.indexOf('W') != -1) {
						setterName = "set"
								+ attrName.substring(0, 1).toUpperCase()
								+ attrName.substring(1);
						setMethod = findMethod(objClass, setterName);
					}

					// An attribute with neither accessor is skipped without taking a slot, so
					// attrIdx can end up smaller than the number of declared attributes.
					if (getMethod == null && setMethod == null) {
						EMPLog
								.log(
										EMPConstance.EMP_JMX,
										EMPLog.ERROR,
										0,
										"Failed to find getter/setter method for defined mbean attribute of "
												+ beanInfo.getName() + "."
												+ attrName);
						continue;
					}

					Descriptor attrDesc = new DescriptorSupport();
					attrDesc.setField("name", attr.name);
					attrDesc.setField("descriptorType", "attribute");
					attrDesc.setField("displayName", attr.displayName);
					attrDesc.setField("displayFile", attr.displayFile);

					if (attr.defaultValue != null) {
						attrDesc.setField("defaultValue", attr.defaultValue);
					}
					if (attr.legalValues != null
							&& attr.legalValues.size() > 0) {
						attrDesc.setField("legalValues", attr.legalValues);
					}
					if (attr.legalValueDescs != null
							&& attr.legalValueDescs.size() > 0) {
						attrDesc.setField("legalValueDescs",
								attr.legalValueDescs);
					}
					// The maximum and minimum are always written, even when AttrInfo holds no
					// meaningful bounds.
					attrDesc.setField("maxValue", new Integer(attr.maxValue));
					attrDesc.setField("minValue", new Integer(attr.minValue));

					// Readable and writable follow the methods actually found, not just the access
					// letters: an attribute declared "RW" that has only a getter is registered as
					// read-only.
					if (getMethod != null && getterName != null) {
						readable = true;
						attrDesc.setField("getMethod", getterName);
					}
					if (setMethod != null && setterName != null) {
						writable = true;
						attrDesc.setField("setMethod", setterName);
					}

					// a write-only attribute takes its type from the setter
					String attrType = getMethod != null ? getMethod
							.getReturnType().getName() : setMethod
							.getParameterTypes()[0].getName();
					dAttributes[attrIdx++] = new ModelMBeanAttributeInfo(
							attrName, attrType, attr.description, readable,
							writable, isIs, attrDesc);

					// A RequiredModelMBean reaches an attribute through the getMethod or setMethod
					// named in its descriptor, and that method must also be listed among the
					// operations, so each accessor is added as an operation named after the
					// attribute.
					if (setMethod != null) {
						dOperations[opIdx++] = getOperationDesc(setMethod,
								null, attrName);
					}
					if (getMethod != null) {
						dOperations[opIdx++] = getOperationDesc(getMethod,
								null, attrName);
					}
				}
			}

			// A declared operation with no public method of that name is skipped without any log
			// message.
			for (int i = 0; i < opers.size(); i++) {
				OperationInfo oper = (OperationInfo) opers.get(i);
				String opName = oper.name;
				Method opMethod = findMethod(objClass, opName);

				if (opMethod != null) {
					dOperations[opIdx++] = getOperationDesc(opMethod, oper,
							null);
				}
			}

			ModelMBeanAttributeInfo[] attributes = null;
			ModelMBeanOperationInfo[] operations = null;

			// The arrays are trimmed to the slots actually filled; when none were filled they stay
			// null, which ModelMBeanInfoSupport treats as empty.
			if (attrIdx > 0) {
				attributes = new ModelMBeanAttributeInfo[attrIdx];
				System.arraycopy(dAttributes, 0, attributes, 0, attrIdx);
			}

			if (opIdx > 0) {
				operations = new ModelMBeanOperationInfo[opIdx];
				System.arraycopy(dOperations, 0, operations, 0, opIdx);
			}

			// log,notification
			Descriptor genEventDesc = new DescriptorSupport("descriptorType=notification",
					"name=javax.management.Notification", "severity=4",
					"MessageId=MA001", "log=T", "logfile=jmx.log");

			String[] genTypes = new String[1];
			genTypes[0] = "javax.management.Notification";
			dNotifications[0] = new ModelMBeanNotificationInfo(genTypes,
					"javax.management.Notification", "notify Event",
					genEventDesc);

			try {
				dMBeanInfo = new ModelMBeanInfoSupport(mbeanClassName,
						dDescription, attributes, dConstructors, operations,
						dNotifications, mmbDesc);

				RequiredModelMBean modelmbean = new RequiredModelMBean(
						dMBeanInfo);
				
				// "ObjectReference" is the resource type that RequiredModelMBean must support, so
				// attribute access and operations are invoked directly on managedObj.
				modelmbean.setManagedResource(managedObj, "ObjectReference");
		        
		        // Clearing the name again just before registerMBean keeps registration from
		        // failing with InstanceAlreadyExistsException if the name was taken after the
		        // first removal.
		        try{
					server.unregisterMBean(mbeanObjectName) ;
				}catch(Exception ex){};
		        
				server.registerMBean(modelmbean, mbeanObjectName);

				// Keyed by the bean id rather than its ObjectName; that id is what callers pass as
				// objectId to the send methods.
				beans.put(beanInfo.getId(), modelmbean);

			} catch(Exception exadminservice) {
				EMPLog
						.log(
								EMPConstance.EMP_JMX,
								EMPLog.INFO,
								0,
								"ModelAgent: Could not create the "
										+ beanName + " MBean !!!!",
								exadminservice);
				// Returns early, so the success message below is logged only when registration
				// actually happened.
				return;
			}
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
					"Do regist the MBean:" + beanName + " of "
							+ objClass.getName() + " OK.");
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
					"Could not create the MBean " + beanName + " of "
							+ objClass.getName(), e);
			return;
		}
	}

	/**
	 * create the ModelMBeanOperationInfo
	 * 
	 * @param method
	 * @param opInfo
	 * @param paramName
	 * @return the operation info of the method
	 */
	private static ModelMBeanOperationInfo getOperationDesc(Method method,
			OperationInfo opInfo, String paramName) {

		Descriptor methodDesc = new DescriptorSupport();
		methodDesc.setField("name", method.getName());
		methodDesc.setField("descriptorType", "operation");
		methodDesc.setField("role", "operation");
		// results are never current: every call invokes the method, whatever the MBean's currencyTimeLimit
		methodDesc.setField("currencyTimeLimit", "-1");
		if (opInfo != null && opInfo.displayName != null)
			methodDesc.setField("displayName", opInfo.displayName);
		if (opInfo != null && opInfo.displayFile != null)
			methodDesc.setField("displayFile", opInfo.displayFile);
		if (opInfo != null && opInfo.getParams() != null)
			methodDesc.setField("params", opInfo.getParams());

		// For attribute accessors, every parameter is named after the attribute, so setSize(int)
		// gets the parameter name "size"; declared operations take paramNames by position, and a
		// shorter array throws, which aborts the whole registration in doRegistMBean.
		MBeanParameterInfo[] params = null;
		Class[] types = method.getParameterTypes();
		if (types != null && types.length > 0) {
			params = new MBeanParameterInfo[types.length];
			for (int i = 0; i < types.length; i++) {
				String pName;
				if (opInfo != null && opInfo.paramNames != null)
					pName = opInfo.paramNames[i];
				else
					pName = paramName;

				params[i] = new MBeanParameterInfo(pName, types[i].getName(),
						pName);
			}
		}

		// Accessors use the method name as their description, while declared operations always
		// take opInfo.description, even when it is null.
		String opDesc = method.getName();
		if (opInfo != null) {
			opDesc = opInfo.description;
		}

		String opName = method.getName();
		// Every operation is given the ACTION impact, whatever the method actually does.
		ModelMBeanOperationInfo operationInfo = new ModelMBeanOperationInfo(
				opName, opDesc, params, method.getReturnType().getName(),
				MBeanOperationInfo.ACTION, methodDesc);
		return operationInfo;
	}

	/**
	 * find the method from the aClass by method name
	 * 
	 * @param aClass
	 * @param methodName
	 * @return the first public method with that name, or null
	 */
	private static Method findMethod(Class aClass, String methodName) {

		// getMethods() includes public inherited methods, so for example an attribute named
		// "class" would match getClass.
		Method[] methods = aClass.getMethods();

		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName))
				return methods[i];
		}

		return null;
	}

	/**
	 * send notification for a MBean
	 * 
	 * @param src
	 * @param objectId
	 * @param type
	 * @param msg
	 */
	public static void sendNotification(Object src, String objectId,
			String type, String msg) {

		// The log line is written before the instance check, so a call is logged even when no
		// manager exists.
		EMPLog.log(EMPConstance.EMP_JMX, EMPLog.INFO, 0,
				"Emmit notify from [" + objectId + "] as: " + msg);

		if (getInstance() == null)
			return;

		try {
			// objectId must be the EMPMBeanInfo id used as the key in beans; an unknown id sends
			// nothing and raises no error.
			RequiredModelMBean bean = (RequiredModelMBean) getInstance().beans
					.get(objectId);

			if (bean != null) {
				// The notification's source is the registered model MBean, and its sequence number
				// comes from the shared counter.
				Notification notify = new Notification(type, bean, nextSequenceNo(), msg);
				bean.sendNotification(notify);
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0,
					"Failed to send notify:", e);

		}
	}

	public static void sendLogNotification(Object src, String objectId,
			String type, String msg) {
		sendLogNotification(src, objectId, type, msg, null);
	}

	public static void sendLogNotification(Object src, String objectId,
			String type, String msg, Throwable te) {

		if (getInstance() == null)
			return;

		try {
			RequiredModelMBean bean = (RequiredModelMBean) getInstance().beans
					.get(objectId);

			if (bean != null) {
				Notification notify = new EMPLogNotification(type, bean, nextSequenceNo(), msg);
				// The Throwable travels as user data, where listeners can read it with
				// getUserData(); the four-argument overload passes null.
				notify.setUserData(te);
				bean.sendNotification(notify);
			}
		} catch (Exception e) {
			// Failures here go to standard error rather than through EMPLog.
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class, so the two send methods never hand out the same number, and the
	 * numbers rise from 2008 within the JVM.
	 */
	private static synchronized long nextSequenceNo() {
		return sequenceNo++;
	}

	/**
	 * @return Returns the registryInfo.
	 */
	public RegistryInfo getRegistryInfo() {
		return registryInfo;
	}

	/**
	 * @param registryInfo
	 *            The registryInfo to set.
	 */
	public void setRegistryInfo(RegistryInfo registryInfo) {
		this.registryInfo = registryInfo;
	}

	/**
	 * @param info
	 */
	public void addConnectorInfo(ConnectorInfo info) {
		// Only appends to the list; initialize() reads the list once, so connectors added after it
		// has run are never started.
		connectorInfoList.add(info);
	}

	/**
	 * @param info
	 */
	public void addEMPMBeanInfo(EMPMBeanInfo info) {
		MBeanInfoList.add(info);
	}

	/**
	 * @param info
	 */
	public void addAdaptorInfo(AdaptorInfo info) {
		// Only appends to the list; adaptors added after initialize() has run are never created,
		// and close() skips them because their stored adaptor is null.
		adaptorInfoList.add(info);
	}

}
