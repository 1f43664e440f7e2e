/*
 * Accepts raw byte packages from TCP/IP server services, routes each to a request service and
 * sends the reply back on the same socket. The request handler turns a package into an
 * EMPTCPIPRequest, and the request's "serviceId" attribute selects an entry in the services map.
 * The session manager, when set, looks sessions up by the "SID" attribute, creates them for
 * session services and removes them for end-session services. Initialization looks up the flow
 * component factory by name and parses the context file, which is given this object; every listed
 * server service is then started with this object as its package processor. reloadServiceContext
 * rebuilds the services while keeping existing sessions.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.access.EMPServerService;
import com.obmerex.emp.accesscontrol.AccessManager;
import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.tcpip.PackageProcessor;
import com.obmerex.emp.tcpip.TCPIPServerService;
import com.obmerex.emp.tcpip.TCPIPService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMPTCPIPServer implements PackageProcessor,EMPServerService {

	private SessionManager sessionManager;

	/**
	 * Server services registered through addTCPIPServerService; started in initTCPIPAccessContext,
	 * terminated by destroy and reloadServiceContext.
	 */
	private List TCPIPServices;

	private String rootPath;

	private String servletContextFile;

	private String sessionIdField;

	private String factoryName;

	private EMPFlowComponentFactory componentFactory;

	private AccessManager accessManager;

	/**
	 * Request services keyed by service name; doInit and reloadServiceContext each replace it with
	 * a new empty map.
	 */
	private Map services;

	private TCPIPRequestHandler requestHandler;

	private String name = "EMPTCPIPServer";

	public EMPTCPIPServer() {
		TCPIPServices = new ArrayList();
	}

	/**
	 * The service list is created in the constructor, so this also works before any
	 * initialization; the session manager is terminated before the server services.
	 */
	public void destroy() {
		EMPLog.log(EMPConstance.EMP_HTTPACCESS, EMPLog.INFO, 0, "Destory the EMPTCPIPServer... ");
		if (sessionManager != null) {
			sessionManager.terminate();
		}
		for (int i = 0; i < TCPIPServices.size(); i++) {
			TCPIPServerService svc = (TCPIPServerService) TCPIPServices.get(i);
			svc.terminate();
		}
	}

	/**
	 * Any failure here is printed, the services already started are stopped, and it is rethrown
	 * as an unchecked exception.
	 */
	public void initialize(String rootPath, String contextFile, KeyedCollection kColl) {
		try {
			name = (String)kColl.getDataValue("name");
			String factoryName = (String)kColl.getDataValue("factoryName");
			String sessionIdField = (String)kColl.getDataValue("sessionIdField");
			doInit(rootPath, contextFile, factoryName, sessionIdField);
		} catch (Exception e) {
			e.printStackTrace();
			destroy();
			throw new RuntimeException(e);
		}
	}

	public void doInit(String rootPath, String contextFile, String factoryName, String sessionIdField) throws EMPException {
		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "Start up  the EMPTCPIPServer...");
		// Starts from null so that, if the lookup below yields null, checkInitialize retries the
		// lookup on each request.
		componentFactory = null;
		services = new HashMap();

		this.rootPath = rootPath;
		servletContextFile = contextFile;
		this.factoryName = factoryName;
		this.sessionIdField = sessionIdField;

		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, new StringBuffer("Share EMP flow Context from: ").append(
				factoryName).toString());

		componentFactory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory(factoryName);

		initTCPIPAccessContext(contextFile);
		EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "Initialize EMP TCPIPServer OK!");
	}

	/**
	 * Every server service in the list at this point gets this object as its package processor and
	 * is started. A parse or startup failure is logged and rethrown as an unchecked exception.
	 */
	private void initTCPIPAccessContext( String servletContextFile) {
		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0,
				new StringBuffer("Initialize EMP Servlet Context from ").append(servletContextFile).toString(), null);
		ServletContextFactory ctxFactory = new ServletContextFactory();
		// No separator is inserted: rootPath "/app/conf" with file "ctx.xml" gives
		// "/app/confctx.xml".
		ctxFactory.initializeComponentFactory("contextFactory",
				new StringBuffer(rootPath).append(servletContextFile).toString());
		try {
			ctxFactory.parseTheContext(this);
			// Registered under getName(), which initialize sets from the "name" entry of its
			// configuration.
			ctxFactory.exportMBean(this, this.getName());
			for (int i = 0; i < TCPIPServices.size(); i++) {
				TCPIPServerService svc = (TCPIPServerService) TCPIPServices.get(i);
				svc.setPackageProcessor(this);
				svc.startUp();
			}
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0,
					new StringBuffer("Initialize EMP Servlet Context from ").append(servletContextFile).append(" OK!")
							.toString(), null);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.ERROR, 0, new StringBuffer(
					"Initialize EMP Servlet Context from ").append(servletContextFile).append(" Failed").toString(), e);
			throw new RuntimeException(e);
		}
	}

	public void addTCPIPServerService(TCPIPServerService service) {
		TCPIPServices.add(service);
	}


	/**
	 * The services map is created in doInit, so this must run after it; a second service with the
	 * same name replaces the first. The factory handed over is whatever componentFactory holds at
	 * this moment.
	 */
	public void addTCPIPRequestService(TCPIPRequestService svc) {
		services.put(svc.getServiceName(), svc);
		svc.setComponentFactory(componentFactory);
	}

	/**
	 * The first test runs without the lock; under the lock it is repeated before the factory is
	 * fetched again by factoryName. The result is false only when that lookup returns null.
	 */
	private boolean checkInitialize() {//double check。
		if (componentFactory != null && !componentFactory.isClosed()) return true;

		synchronized (this) {
			if (componentFactory != null && !componentFactory.isClosed()) return true;
			componentFactory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory(factoryName);
			if (componentFactory == null) return false;
		}
		return true;
	}

	/**
	 * Delegates to the request handler, which must already be set.
	 */
	public boolean isRequestPackage(byte[] msg) {
		return requestHandler.isRequestPackage(msg);
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setTCPIPRequestHandler(TCPIPRequestHandler handler) {
		this.requestHandler = handler;
	}

	/**
	 * The reply goes out through service.send on the given socket; every path that does not throw
	 * returns null.
	 */
	public byte[] processNewPackage(byte[] msg, TCPIPService service, Socket socket) throws EMPException {
		String sessionId = "-1";
		Object accessObj = null;
		long beginTimeStamp = System.currentTimeMillis();
		Session session = null;
		Context sessionContext = null;
		TCPIPRequestService svc = null;
		EMPTCPIPRequest request = null;
		boolean newSession = false;
		try {
			EMPLog.log(EMPConstance.EMP_HTTPACCESS, EMPLog.INFO, 0,
					new StringBuffer("Accept new request from: ").append(socket.getRemoteSocketAddress().toString())
							.toString());
			if (requestHandler == null) {
				throw new EMPException("HttpRequest handler not set for EMPTCPIPServiceServlet!");
			}

			// Re-fetches the component factory if it is missing or closed.
			if (!checkInitialize()) {
				throw new EMPException("Container not initialized!");
			}
			request = requestHandler.getTCPIPRequest(msg);
			String svcId = (String) request.getAttribute("serviceId");
			if (svcId == null) {
				throw new EMPException("Execute serviceName not set for httpAccessServlet!");
			}
			EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.INFO, 0, new StringBuffer("Required to execute Service: ")
					.append(svcId).toString());
			svc = (TCPIPRequestService) services.get(svcId);
			// Lookup only, never creation: an unknown or expired SID leaves session null and
			// stores a null session context on the request.
			if (sessionManager != null) {
				sessionId = (String) request.getAttribute("SID");
				session = sessionManager.getSession(sessionId, null, false);
				if (session != null) {
					sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
				}
				request.setAttribute(EMPConstance.ATTR_SESSION_CONTEXT, sessionContext);
			}

			if (svc == null) {
				throw new EMPException(new StringBuffer("Required to execute TCPIPService: ").append(svcId).append(
						" not defined!").toString());
			}

			if (!svc.isEnabled()) {
				throw new EMPException(new StringBuffer("tcpip Service ").append(svcId).append(" is not enabled!")
						.toString());
			}

			// Session services are exempt because they create their own session below.
			if ((session == null) && svc.isCheckSession() && !svc.isSessionService()) {
				throw new EMPException("session time out or not established!");
			}

			// A session service always starts a new session, even when the SID matched one, with a
			// fresh context from the factory.
			if (svc.isSessionService() && (sessionManager != null)) {
				String sessionContextId = svc.getSessionContextName();
				sessionContext = componentFactory.getContext(null, sessionContextId);
				session = sessionManager.getSession(null, null, true);
				newSession = true;
				session.setAttribute(EMPConstance.ATTR_CONTEXT, sessionContext);
				sessionId = session.getId();
				if (sessionIdField != null) {
					try {
						// setDataValue fails when the context has no such field, so the field is
						// then added instead.
						sessionContext.setDataValue(sessionIdField, sessionId);
					} catch (Exception e) {
						sessionContext.addDataField(sessionIdField, sessionId);
					}
				}

				request.setAttribute(EMPConstance.ATTR_SESSION_CONTEXT, sessionContext);
			}

			// A null access object means nothing was started, so nothing is ended in finally
			// either.
			if (accessManager != null) {// 检查权限，启动访问计数
				accessObj = accessManager.checkAccess(sessionContext, request, svcId);
				if (accessObj != null) {
					accessManager.beginAccess(accessObj);
				}
			}
			byte[] retMsg = svc.handleRequest(request, sessionContext);
			byte[] retPackage = requestHandler.getResponsePackage(request, retMsg);
			service.send(retPackage, socket);
			// The session is removed only after the reply has been sent.
			if (svc.isEndSessionService() && (sessionManager != null) && (session != null)) {
				sessionManager.removeSession(session);
				if (sessionContext != null) {
					sessionContext.terminate();
				}
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_HTTPACCESS, EMPLog.ERROR, 0, "service failed to handle TCPIP request!", e);

			// Only a session created by this request is rolled back; a session found by SID stays
			// alive.
			if ((svc != null) && svc.isSessionService() && (sessionManager != null) && newSession) {
				sessionManager.removeSession(session);
				if (sessionContext != null) {
					sessionContext.terminate();
				}
			}
			// request is still null here if getTCPIPRequest failed, so the handler builds the
			// error reply without it.
			byte[] retMsg = requestHandler.getExceptionResponse(request, e);
			try {
				service.send(retMsg, socket);
			} catch (Exception ee) {
				EMPLog.log(EMPConstance.EMP_HTTPACCESS, EMPLog.ERROR, 0, "service failed!", ee);
				// The finally block still runs, ending access counting and terminating the request
				// context.
				return null;
			}
		} finally {
			if ((accessManager != null) && (accessObj != null)) {// 结束访问计数/检查权限
				// beginTimeStamp is the moment the request was accepted, so the measured time
				// includes parsing and sending.
				accessManager.endAccess(accessObj, beginTimeStamp);
			}

			if (request != null) {
				// The per-request context is terminated on every path; it is distinct from the
				// session context, which lives on with the session.
				Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
				if (context != null) {
					context.terminate();
				}
			}
		}
		return null;
	}



	public void enableService(String serviceId) {
		TCPIPRequestService svc = (TCPIPRequestService) services.get(serviceId);
		if (svc != null) svc.setEnabled(true);
	}

	public void disableService(String serviceId) {
		TCPIPRequestService svc = (TCPIPRequestService) services.get(serviceId);
		if (svc != null) svc.setEnabled(false);
	}

	public boolean isServiceEnabled(String serviceId) {
		TCPIPRequestService svc = (TCPIPRequestService) services.get(serviceId);
		if (svc != null) return svc.isEnabled();
		// Unknown ids report false.
		return false;
	}


	/**
	 * An empty map yields null rather than an empty array; key order follows the HashMap.
	 */
	public String[] getServiceList() {
		Object[] ll = services.keySet().toArray();
		if (ll == null || ll.length == 0) {
			return null;
		}
		String[] tmp = new String[ll.length];
		for (int i = 0; i < ll.length; i++) {
			tmp[i] = ll[i].toString();
		}
		return tmp;
	}


	public AccessManager getAccessManager() {
		return accessManager;
	}

	public void setAccessManager(AccessManager accessManager) {
		this.accessManager = accessManager;
	}

	/**
	 * Sessions are saved first and put back after the context is parsed again, so connected
	 * clients keep their sessions. The component factory is not looked up again.
	 */
	public void reloadServiceContext() {
		EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.INFO, 0,
				new StringBuffer("Reload ServiceContext for ").append(this.getName()).toString());
		Map sessionMaps = null;
		if (getSessionManager() != null) {
			sessionMaps = getSessionManager().getSessions();// 需保存已连接的session
		}
		// Request services re-register into this new map while the context is parsed again.
		services = new HashMap();
		for (int i = 0; i < TCPIPServices.size(); i++) {
			TCPIPServerService svc = (TCPIPServerService) TCPIPServices.get(i);
			svc.terminate();
		}
		// Cleared so that re-parsing the context does not leave the old, terminated services in
		// the list next to the new ones.
		TCPIPServices.clear();
		initTCPIPAccessContext(servletContextFile);
		if (getSessionManager() != null && sessionMaps != null) {
			getSessionManager().setSessions(sessionMaps);
		}
		EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.INFO, 0, new StringBuffer("Reload ServiceContext for ").append(this.getName()).append(" OK!").toString());

	}


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
