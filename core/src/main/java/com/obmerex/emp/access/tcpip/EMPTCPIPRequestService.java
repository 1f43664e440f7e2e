/*
 * Runs a configured flow operation for one TCP/IP request and returns the reply body without any
 * head. handleRequest ties the steps together. It fetches the business logic from the component
 * factory and prepares a per-request context. It fills that context through updateModel from the
 * request's reqData attribute, executes the operation under the context's transaction manager, and
 * builds the reply with getResponse. flowId, opId, the factory and both format names are read on
 * each call, so they must be set before the first request. The session and enable flags are only
 * stored here and exposed to callers through the interface.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.transaction.EMPTransactionManager;

/**
 * Runs one operation of an EMP business logic for a TCP/IP request. The request data is put into
 * a clone of the flow's context (chained to the session context) by updateModel, and the reply is
 * made by getResponse. Here both use the formats named requestFormat and responseFormat.
 */
public class EMPTCPIPRequestService implements TCPIPRequestService {

	/**
	 * Charset for text formats in both directions. When it is null, the platform default charset
	 * decodes the request and encodes the reply.
	 */
	protected String encoding;

	protected EMPFlowComponentFactory factory;

	private String serviceName;

	private String flowId;

	private String opId;

	private boolean enabled = true;

	private boolean checkSession = false;

	private boolean sessionService = false;

	private boolean endSessionService = false;

	private String sessionContextName;

	private String requestFormat;

	private String responseFormat;

	public byte[] handleRequest(EMPTCPIPRequest request, Context sessionContext) throws EMPException {
		EMPTransactionManager transactionManager = null;
		try {
			EMPBusinessLogic biz = (EMPBusinessLogic) factory.getEMPFlow(flowId);
			// The request works on the result of clone() rather than on the flow's own context. It
			// is chained to the session context only when one is given, and a null session context
			// leaves it unchained.
			Context context = (Context) biz.getContext().clone();
			if (sessionContext != null)
				context.chainedTo(sessionContext);
			// The context is stored on the request before parsing, so if a later step throws,
			// EMPTCPIPRequestHandler.getExceptionResponse can find it and format an error head
			// from it.
			request.setAttribute(EMPConstance.ATTR_CONTEXT, context);
			// reqData is the body that EMPTCPIPRequestHandler.getTCPIPRequest left after stripping
			// the head, or the whole message when no head was stripped.
			updateModel((byte[]) request.getAttribute("reqData"), context, biz.getInput(opId));

			// The transaction manager is looked up only after parsing, so a failure in updateModel
			// has no manager to roll back. When the context has no manager, the operation runs
			// with no commit or rollback.
			transactionManager = (EMPTransactionManager) context.getService(EMPConstance.TRX_SVC_NAME);
			biz.execute(context, opId);
			if (transactionManager != null)
				transactionManager.commit();
			return getResponse(context, biz.getOutput(context, opId));
		} catch (EMPException e) {
			if (transactionManager != null)
				transactionManager.rollback();
			// An EMPException passes through unchanged after rollback. Any other exception is
			// wrapped with the service name and its message.
			throw e;
		} catch (Exception e) {
			if (transactionManager != null)
				transactionManager.rollback();
			throw new EMPException("TCPIP service [" + serviceName + "] failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Puts the request data into the context with the request format.
	 */
	public void updateModel(byte[] requestMsg, Context context, DataElement dataElementDef) throws EMPException {
		try {
			// The format name is resolved through the context on each call, and a name that
			// resolves to nothing fails with an EMPException naming the service.
			FormatElement format = context.getFormat(requestFormat);
			if (format == null)
				throw new EMPException("Request format [" + requestFormat + "] not found for TCPIP service " + serviceName);
			// Binary formats parse the raw bytes, while text formats first decode them with
			// encoding.
			if (format.isBin())
				format.unFormat(requestMsg, context);
			else
				format.unFormat(encoding == null ? new String(requestMsg) : new String(requestMsg, encoding), context);
		} catch (EMPException e) {
			// Rethrown as is, so only non-EMP exceptions get the wrapping below.
			throw e;
		} catch (Exception e) {
			throw new EMPException("Failed to update dataModel in TCPIP service " + serviceName, e);
		}
	}

	/**
	 * Formats the reply from the context with the response format.
	 */
	protected byte[] getResponse(Context context, DataElement dataElement) throws Exception {
		FormatElement format = context.getFormat(responseFormat);
		if (format == null)
			throw new EMPException("Response format [" + responseFormat + "] not found for TCPIP service " + serviceName);
		// The format returns a byte[] for binary formats and a String otherwise, which decides the
		// cast below.
		Object ret = format.format(context);
		if (format.isBin())
			return (byte[]) ret;
		return encoding == null ? ((String) ret).getBytes() : ((String) ret).getBytes(encoding);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setComponentFactory(EMPFlowComponentFactory factory) {
		this.factory = factory;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCheckSession() {
		return checkSession;
	}

	public void setCheckSession(boolean checkSession) {
		this.checkSession = checkSession;
	}

	public boolean isSessionService() {
		return sessionService;
	}

	public void setSessionService(boolean sessionService) {
		this.sessionService = sessionService;
	}

	public boolean isEndSessionService() {
		return endSessionService;
	}

	public void setEndSessionService(boolean endSessionService) {
		this.endSessionService = endSessionService;
	}

	public String getSessionContextName() {
		return sessionContextName;
	}

	public void setSessionContextName(String sessionContextName) {
		this.sessionContextName = sessionContextName;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setRequestFormat(String requestFormat) {
		this.requestFormat = requestFormat;
	}

	public void setResponseFormat(String responseFormat) {
		this.responseFormat = responseFormat;
	}
}
