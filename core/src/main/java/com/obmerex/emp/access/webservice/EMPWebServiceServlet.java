/*
 * Exposes EMP business-logic flows as SOAP web services, each addressed by the last segment of the
 * request URI. A GET returns a WSDL document for the named service, or an HTML list of the
 * registered services when no service by that name exists. A POST parses the SOAP request,
 * resolves the service and its session, and runs the requested operation on a per-request clone of
 * the flow's context inside a transaction. It then writes back either the output message or a SOAP
 * fault. init creates or shares the flow component factory first, then hands this servlet to a
 * ServletContextFactory. The services map starts empty and is filled only through addWebService;
 * reloadServiceContext replaces it.
 */
package com.obmerex.emp.access.webservice;

import com.obmerex.emp.accesscontrol.AccessManager;
import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.transaction.EMPTransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class EMPWebServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Built from the iniFile parameter, or looked up by factoryName. A null or closed factory
	 * means the servlet is not ready, which checkInitialize tests before every request.
	 */
	private EMPFlowComponentFactory componentFactory;

	private String factoryName;

	/**
	 * When null, the factory is shared rather than owned, and destroy leaves it open.
	 */
	private String empIniFileName;

	/**
	 * Normalized in doInit to forward slashes with a trailing slash, and used as the prefix for
	 * the ini and servlet context files.
	 */
	private String rootPath;

	/**
	 * Keyed by service name, which is matched against the last URI segment.
	 */
	private Map services;

	private MessageFactory msgFactory;

	private SessionManager sessionManager;
	
	/**
	 * Name of the message field that carries the session id; a new id is also written into the
	 * session context under this name.
	 */
	private String sessionIdField;
	
	/**
	 * Optional; when null, requests skip access checking and accounting.
	 */
	private AccessManager accessManager;
	
	public void service(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException,
			IOException {
		// Requests are refused with 403 while no usable component factory can be found.
		if (!checkInitialize()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		super.service(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			String reqURL = request.getRequestURI();
			// For "/app/ws/queryAccount", idx points at the last slash and serviceId becomes
			// "queryAccount"; a URI ending in "/" yields an empty id, so the service list is
			// shown.
			int idx = reqURL.lastIndexOf('/');
			if (idx == -1)
				throw new EMPException("Invalid request URI!");
			String serviceId = reqURL.substring(idx + 1);
			WebServiceInfo service = getWebService(serviceId);
			if (service == null) {
				response.setContentType("text/html; charset=utf-8");
				// Cuts the URI back to its prefix, keeping the trailing slash, so it can serve as
				// the base for the links.
				reqURL = reqURL.substring(0, idx + 1);
				response.getWriter().write(getServiceList(reqURL));
				return;
			}
			String flowId = service.getEMPFlowId();
			EMPBusinessLogic flow = (EMPBusinessLogic) componentFactory
					.getEMPFlow(flowId);
			WSDLBuilder builder = new WSDLBuilder();
			// The WSDL target is this request's own URL, so clients post SOAP calls back to the
			// same address.
			builder.setTargetURL(request.getRequestURL().toString());
			builder.setDataTypeDefs(componentFactory.getDataTypeDefine());
			String wsdlContent = builder.buildWSDLFromEMPBiz(flow);
			response.setContentType("text/xml; charset=utf-8");
			response.getWriter().write(wsdlContent);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Failed to get WebService info for " + request.getRequestURI(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Row order follows the HashMap key order, which is unspecified.
	 */
	private String getServiceList(String uri) {
		StringBuffer buf = new StringBuffer(
				"<html><head><title>EMP WebService List</title>");
		buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
		buf.append("UTF-8");
		buf.append("\"/></head><body>");
		buf.append("<table><tr><th>ServiceID</th><th>Description</th></tr>");
		Object[] svcIds = services.keySet().toArray();
		for (int i = 0; i < svcIds.length; i++) {
			String key = (String) svcIds[i];
			WebServiceInfo svcInfo = (WebServiceInfo) services.get(key);
			buf.append("<tr><td><a href=\"");
			buf.append(escapeHtml(uri));
			buf.append("/");
			buf.append(key);
			buf.append("\">");
			buf.append(key);
			buf.append("</a></td>");
			buf.append("<td>");
			buf.append(svcInfo.getDescription());
			buf.append("</td></tr>");
		}
		buf.append("</table></body></html>");
		return buf.toString();
	}

	/**
	 * Null gives an empty string; for example, a<b"c becomes a&lt;b&quot;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		try {
			String remoteIP = request.getRemoteAddr();
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
					"Request from [" + remoteIP + "] " + request.getRequestURI() + " ...");
			MimeHeaders mimeHeaders = getMimeHeaders(request);
			SOAPMessage soapMessage = msgFactory.createMessage(mimeHeaders, request.getInputStream());
			// The request is serialized to a buffer only for logging, and decoded with the
			// platform default charset.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soapMessage.writeTo(out);
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
					"SOAP Message: \n" + new String(out.toByteArray()));
			SOAPMessage soapMessageReply = null;
			soapMessageReply = doProcessServiceRequest(request, soapMessage);

			if (soapMessageReply != null) {
				// Saving first brings the reply's MIME headers up to date before putHeaders copies
				// them onto the response.
				if (soapMessageReply.saveRequired())
					soapMessageReply.saveChanges();

				// A reply that carries a fault is sent with status 500, as the SOAP HTTP binding
				// expects; otherwise it is sent with 200.
				if (containsFault(soapMessageReply))
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				else
					response.setStatus(HttpServletResponse.SC_OK);

				response.setContentType("text/xml; charset=utf-8");
				putHeaders(soapMessageReply.getMimeHeaders(), response);
				ServletOutputStream sOutputStream = response.getOutputStream();
				soapMessageReply.writeTo(sOutputStream);
				sOutputStream.flush();
				// The reply is serialized a second time, after the client already has it, only to
				// log its text.
				ByteArrayOutputStream out1 = new ByteArrayOutputStream();
				soapMessageReply.writeTo(out1);
				EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
						"Reply SOAP Message: \n" + new String(out1.toByteArray()));
			}
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
					"Process Request from [" + remoteIP + "] " + request.getRequestURI() + " OK.");
		} catch (Exception exception) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Failed to process WebService request for " + request.getRequestURI(), exception);

		}
	}

	/**
	 * Splits comma-separated header values into separate trimmed entries. For example, "Accept:
	 * text/xml, application/soap+xml" becomes two Accept entries.
	 */
	protected MimeHeaders getMimeHeaders(HttpServletRequest request) {

		MimeHeaders mimeHeaders = new javax.xml.soap.MimeHeaders();
		for (Enumeration en = request.getHeaderNames(); en.hasMoreElements();) {
			String headerName = (String) en.nextElement();
			String headerVal = request.getHeader(headerName);
			java.util.StringTokenizer tk = new StringTokenizer(headerVal, ",");
			while (tk.hasMoreTokens())
				mimeHeaders.addHeader(headerName, tk.nextToken().trim());
		}
		return mimeHeaders;
	}

	/**
	 * Uses addHeader, so repeated header names stay as separate values instead of overwriting each
	 * other.
	 */
	private void putHeaders(MimeHeaders headers, HttpServletResponse response) {
		java.util.Iterator hs = headers.getAllHeaders();
		while (hs.hasNext()) {
			MimeHeader header = (MimeHeader) hs.next();
			response.addHeader(header.getName(), header.getValue());
		}
	}

	/**
	 * Returns the response message with the operation output on success, or with a fault body on
	 * any failure.
	 */
	protected SOAPMessage doProcessServiceRequest(HttpServletRequest request,
			SOAPMessage msg) {
		SOAPMessage resp = null;
		Context context = null;
		Object accessObj = null;
		// Passed to endAccess so the access manager can measure how long the request took.
		long beginTimeStamp = System.currentTimeMillis();
		try {
			// The reply is created first so the outer catch always has a body to attach the fault
			// to.
			resp = msgFactory.createMessage();
			String reqURL = request.getRequestURI();
			int idx = reqURL.lastIndexOf('/');
			if (idx == -1)
				throw new EMPException("invalid service request!");
			String serviceId = reqURL.substring(idx + 1);
			WebServiceInfo service = getWebService(serviceId);
			if (service == null)
				throw new EMPException("WebService named " + serviceId
						+ " not found!");
			if (!service.isEnabled())
				throw new EMPException("WebService named " + serviceId
						+ " not enabled to access!");
			EMPSOAPPackage soapPackage = new EMPSOAPPackage();
			Session session = null;
			Context sessionContext = null;
			// A SESSION_SERVICE starts from the configured session context; every other type looks
			// up an existing session by the id carried in the message.
			if (service.getServiceType() == WebServiceInfo.SESSION_SERVICE) {
				sessionContext = componentFactory.getContext(null, service.getSessionContextName()); 
			} else {
				try {
					String sessionId = soapPackage.getFieldValue(msg,
							sessionIdField);
					session = sessionManager.getSession(sessionId, null, false);
				} catch (Exception e) {
				}
				if (session != null)
					sessionContext = (Context) session
							.getAttribute(EMPConstance.ATTR_CONTEXT);
				if (session == null && service.isCheckSession())
					throw new EMPException("session time out or not established!");
			}
			
			if(accessManager != null){
				// checkAccess may return null. beginAccess is called, and the finally block calls
				// endAccess, only for a non-null access object.
				accessObj = accessManager.checkAccess(sessionContext, request ,service.getServiceName());
				if(accessObj != null)
					accessManager.beginAccess(accessObj);
			}
			
			String flowId = service.getEMPFlowId();
			EMPFlow flow = componentFactory.getEMPFlow(flowId);
			// Each request works on its own clone of the flow's context, chained to the session
			// context when one exists.
			context = (Context) flow.getContext().clone();
			if(sessionContext != null)
				context.chainedTo(sessionContext);		
			EMPBusinessLogic bizLogic = (EMPBusinessLogic) flow;
			// The operation id read from the message selects the input definition, the flow
			// operation and the output definition.
			String operationId = soapPackage.getOperationId(msg);
			soapPackage.setDataTypeDefs(componentFactory.getDataTypeDefine());
			soapPackage.updateContext(msg, context, (KeyedCollection) bizLogic.getInput(operationId),
					operationId);
			EMPTransactionManager transactionManager = null;
			try {
				// May be null, in which case there is nothing to commit or roll back.
				transactionManager = (EMPTransactionManager) context
						.getService(EMPConstance.TRX_SVC_NAME);
				String retValue = flow.execute(context, operationId);
				// "0" counts as success. Only then does a session-opening service create a new
				// session, store its context and publish the new id under sessionIdField.
				if ("0".equals(retValue)
						&& service.getServiceType() == WebServiceInfo.SESSION_SERVICE) {
					session = sessionManager.getSession(null, null, true);
					session.setAttribute(EMPConstance.ATTR_CONTEXT, sessionContext);
					String sessionId = session.getId();
					sessionContext.setDataValue(sessionIdField, sessionId);
					request.setAttribute(EMPConstance.ATTR_SESSION, session);
				}
				// A successful END_SESSION_SERVICE removes the session found by id from the
				// message.
				if ("0".equals(retValue)
						&& service.getServiceType() == WebServiceInfo.END_SESSION_SERVICE)
					sessionManager.removeSession(session);
				// The commit happens before the reply is built, so a failure while writing the
				// output still reaches the rollback below.
				if (transactionManager != null)
					transactionManager.commit();
				soapPackage.updateSoapMessage(resp, context, (KeyedCollection)
						bizLogic.getOutput(operationId), operationId);
			} catch (Exception e) {
				if (transactionManager != null)
					transactionManager.rollback();
				// Rethrown so the outer catch turns it into a SOAP fault.
				throw e;
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Failed to process WebService request!", e);
			
			// The fault uses code "Exception", the request URL as actor and the exception message
			// as text. If building the fault fails, the reply is returned without one.
			SOAPBody body;
			try {
				body = resp.getSOAPBody();
				SOAPFault fault = body.addFault();
				fault.setFaultCode("Exception");
				fault.setFaultActor(request.getRequestURL().toString());
				fault.setFaultString(e.getMessage());
			} catch (SOAPException e1) {
			}
		}
		finally{
			// Runs on both success and failure, so the access accounting is closed and the cloned
			// context is terminated.
			if(accessManager != null && accessObj != null)
				accessManager.endAccess(accessObj, beginTimeStamp);
			if(context != null)
				context.terminate();
		}
		return resp;
	}

	public void destroy() {
		EMPLog.log(EMPConstance.EMP_HTTPACCESS, EMPLog.INFO, 0,
				"Destory the servlet: " + getServletName());
		if (sessionManager != null)
			sessionManager.terminate();

		// Only a factory this servlet built from iniFile is closed; a shared one stays open.
		if (empIniFileName != null)
			componentFactory.close();
	}

	/**
	 * 
	 * 用Servlet参数初始化EMP框架，
	 * 
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Start up the servlet: " + getServletName());
		doInit();
		try {
			// A failure here is logged, not thrown, so the servlet still starts and only POST
			// handling is affected.
			msgFactory = MessageFactory.newInstance();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Failed to initialize MessageFactory! EMP Webservice will not available! ", e);
		}
		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Start up the servlet: " + getServletName() + " OK!");
	}

	private void doInit() throws ServletException {
		componentFactory = null;
		services = new HashMap();
		rootPath = this.getServletContext().getInitParameter(
				EMPConstance.SETTINGS_ROOT);
		// A settings root that is missing or starts with "./" falls back to the web application's
		// real path. For example, "C:\app\web" becomes "C:/app/web/".
		if (rootPath != null && rootPath.startsWith("./"))
			rootPath = getServletContext().getRealPath("/");
		if (rootPath == null)
			rootPath = this.getServletContext().getRealPath("/");
		this.rootPath = rootPath.replace('\\', '/'); // fix rootpath for all
														// platform
		if (!this.rootPath.endsWith("/"))
			rootPath += "/";
		factoryName = getInitParameter("factoryName");
		empIniFileName = getInitParameter("iniFile");
		sessionIdField = getInitParameter("sessionIdField");
		String rootContextName = getInitParameter("rootContextName");
		try {
			if (empIniFileName != null) {
				componentFactory = new EMPFlowComponentFactory();
				EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
						"Initialize EMP Flow Context from " + empIniFileName, null);
				componentFactory.setName("EMPFlow");
				componentFactory.setRootContextName(rootContextName);
				componentFactory.initializeComponentFactory(factoryName, rootPath
						+ empIniFileName);
			} else {
				EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
						"Share EMP flow Context from: " + factoryName);
				componentFactory = (EMPFlowComponentFactory) ComponentFactory
						.getComponentFactory(factoryName);
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
					"Initialize EMP Request Servlet from " + empIniFileName
							+ " failed!", e);
			// Factory failures abort startup as a ServletException. initWebServiceContext runs
			// only after the factory is ready.
			throw new ServletException("Failed to initialize the EMP context ",
					e);
		}
		initWebServiceContext();

		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Initialize EMP Request Servlet from " + empIniFileName + " OK!",
				null);
	}

	/**
	 * Parse failures are logged and swallowed, which can leave the service map empty.
	 */
	private void initWebServiceContext() {
		String servletContextFile = getInitParameter("servletContextFile");
		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Initialize EMP Servlet Context from " + servletContextFile, null);
		ServletContextFactory ctxFactory = new ServletContextFactory();
		ctxFactory.initializeComponentFactory("contextFactory", rootPath
				+ servletContextFile);
		try {
			ctxFactory.parseTheContext(this);
			ctxFactory.exportMBean(this, getServletName());
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
					"Initialize EMP Servlet Context from " + servletContextFile
							+ " OK!", null);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Initialize EMP Servlet Context from " + servletContextFile
							+ " Failed", e);
		}
	}

	/**
	 * A service with an existing name replaces the earlier entry.
	 */
	public void addWebService(WebServiceInfo service) {
		services.put(service.getServiceName(), service);
	}

	/**
	 * Synchronized on this, the same lock reloadServiceContext holds while it swaps the map.
	 */
	private synchronized WebServiceInfo getWebService(String serviceId) {
		return (WebServiceInfo) services.get(serviceId);
	}

	/**
	 * If the message cannot be read, the error is logged and the method reports no fault.
	 */
	public boolean containsFault(SOAPMessage msg) {
		try {
			SOAPPart sp = msg.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope();
			SOAPBody sb = se.getBody();
			return sb.hasFault();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.ERROR, 0,
					"Failed to check message fault!", e);
		}
		return false;
	}

	/**
	 * When the factory is missing or closed, takes the lock and checks again. It then fetches the
	 * shared factory by factoryName, returning false if there is none, and reruns doInit, ignoring
	 * its errors.
	 */
	private boolean checkInitialize() {
		if (componentFactory == null || componentFactory.isClosed()) {
			synchronized (this) {
				if (componentFactory != null && !componentFactory.isClosed())
					return true;
				componentFactory = (EMPFlowComponentFactory) ComponentFactory
						.getComponentFactory(factoryName);
				if (componentFactory == null)
					return false;
				try {
					doInit();
				} catch (Exception e) {
					//nothing to do
				}
			}
		}
		return true;
	}

	public void reloadServiceContext() {
		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Reload ServiceContext for " + getServletName());
		// Sessions are captured from the current manager before the reload and handed afterwards
		// to whatever manager getSessionManager then returns, so they carry over even if the
		// manager is replaced.
		Map sessionMaps = null;
		if(getSessionManager() != null)
			sessionMaps = getSessionManager().getSessions();
		synchronized (this) {
			services = new HashMap();
			initWebServiceContext();
		}
		if(getSessionManager() != null && sessionMaps != null)
			getSessionManager().setSessions(sessionMaps);
		EMPLog.log(EMPConstance.EMP_WEBSERVICE, EMPLog.INFO, 0,
				"Reload ServiceContext for " + getServletName() + " OK!");
	}

	/**
	 * Unknown ids are ignored. A disabled service makes POST return a fault, while GET still
	 * serves its WSDL.
	 */
	public void enableService(String serviceId) {
		WebServiceInfo service = (WebServiceInfo) services.get(serviceId);
		if (service != null)
			service.setEnabled(true);
	}

	public void disableService(String serviceId) {
		WebServiceInfo service = (WebServiceInfo) services.get(serviceId);
		if (service != null)
			service.setEnabled(false);
	}

	/**
	 * Unknown ids report false.
	 */
	public boolean isServiceEnabled(String serviceId) {
		WebServiceInfo service = (WebServiceInfo) services.get(serviceId);
		if (service != null) {
			return service.isEnabled();
		}
		return false;
	}
	
	public String[] getServiceList(){
		Object[] ll = services.keySet().toArray();
		// An empty registry yields null, not an empty array.
		if(ll == null || ll.length == 0)
			return null;
		String[] tmp = new String[ll.length];
		for(int i = 0; i < ll.length; i++)
			tmp[i] = ll[i].toString();
		return tmp;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	public AccessManager getAccessManager() {
		return accessManager;
	}

	public void setAccessManager(AccessManager accessManager) {
		this.accessManager = accessManager;
	}


}
