/*
 * Runs a flow's actions in order through an ActionProcedure or, once a common flow is set, through
 * a procedure built from the common flow's actions in which each ExtendedAction is wrapped to
 * delegate to this flow. Before running, the common flow's services and formats and then this
 * flow's own are added to the context. close stops later executions, and when monitoring is on
 * each execution's elapsed time is recorded in accessInfo.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.accesscontrol.EMPAccessException;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.processor.ActionProcedure;
import com.obmerex.emp.service.Service;
import com.obmerex.emp.transaction.EMPTransactionDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * EMP流程：按顺序执行其Action(执行规则同ActionProcedure)，并持有流程引用的服务和格式。
 * 引用公共流程(refFlowId)时，执行的是公共流程的Action，公共流程中的扩展Action
 * (ExtendedAction)委托本流程中同extendId的扩展Action执行。
 * </p>
 */
public class EMPFlow implements Flow {

	private String id;

	private String bizId;

	private String contextName;

	private Context context;

	private String refFlowId;

	/**
	 * Services from refService children, keyed by the service's alias, or its name when it has none.
	 */
	protected Map services;

	/**
	 * Formats from refFormat children, keyed by the name given in the flow.
	 */
	protected Map formats;

	private List actions = new ArrayList();

	private Map actionMap = new HashMap();

	private ActionProcedure procedure = new ActionProcedure();

	/**
	 * Written by setCommonFlow together with commonProcedure; execute reads it only when
	 * commonProcedure is in use.
	 */
	private EMPFlow commonFlow;

	/**
	 * The common flow's actions with their ExtendedActions bound to this flow; null without a
	 * common flow.
	 */
	private volatile ActionProcedure commonProcedure;

	/**
	 * While false, execute throws EMPAccessException before any action runs.
	 */
	private boolean accessable = true;

	private boolean monitorOpened = false;

	private AccessInfo accessInfo = new AccessInfo();

	public EMPFlow() {
		// Called while the procedure is still empty, so it only records the flow for messages.
		procedure.setFlow(this);
	}

	/**
	 * 执行流程
	 * @param context 流程上下文
	 * @return 最后执行的Action的返回值
	 */
	public String execute(Context context) throws Exception {
		if (!accessable) {
			throw new EMPAccessException("Flow " + getName() + " is not allowed to access!");
		}
		// Read once into a local so that the rest of this execution uses one procedure even if
		// setCommonFlow replaces it concurrently.
		ActionProcedure proc = commonProcedure;
		if (proc == null) {
			proc = procedure;
		}
		EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Begin to execute the flow [" + getName() + "]"
				+ (proc == procedure ? "" : " with common flow [" + commonFlow.getName() + "]") + "...");

		// The common flow's entries go in first, so this flow's services and formats with the same
		// keys are added after them.
		if (proc != procedure) {
			commonFlow.addResourcesTo(context);
		}
		addResourcesTo(context);

		// Copied so that newAccess and endAccess stay paired even if monitoring is switched during
		// execution.
		boolean monitor = monitorOpened;
		long beginTime = System.currentTimeMillis();
		if (monitor) {
			accessInfo.newAccess();
		}
		try {
			String retValue = proc.execute(context);
			EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Execute the flow [" + getName() + "] end, retValue="
					+ retValue);
			return retValue;
		} finally {
			// In finally, so an action that throws still has its elapsed time recorded.
			if (monitor) {
				accessInfo.endAccess(System.currentTimeMillis() - beginTime);
			}
		}
	}

	/**
	 * Makes the flow's refService and refFormat entries visible to the actions through the context.
	 */
	private void addResourcesTo(Context context) {
		if (services != null) {
			Object[] keys = services.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				context.addService((String) keys[i], services.get(keys[i]));
			}
		}
		if (formats != null) {
			Object[] keys = formats.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				context.addFormat((String) keys[i], (FormatElement) formats.get(keys[i]));
			}
		}
	}

	/**
	 * 执行流程，流程没有返回值时返回defaultErrorCode
	 */
	public String execute(Context context, String defaultErrorCode) throws Exception {
		String retValue = execute(context);
		// A null result is replaced by defaultErrorCode; exceptions from execute still propagate
		// unchanged.
		if (retValue == null) {
			return defaultErrorCode;
		}
		return retValue;
	}

	/**
	 * 关闭流程，此后不再允许执行
	 */
	public void close() {
		// Only the flag is cleared, so an execution already past the check runs to its end.
		accessable = false;
	}

	/**
	 * Transaction definitions are carried by the actions themselves, so the flow defines none.
	 */
	public EMPTransactionDef getTransactionDef(String name) {
		return null;
	}

	/**
	 * Keyed as in addService: the alias when set, otherwise the name. The common flow's services
	 * are not searched here.
	 */
	public Service getService(String name) {
		if (services == null) {
			return null;
		}
		return (Service) services.get(name);
	}

	public FormatElement getFormat(String name) {
		if (formats == null) {
			return null;
		}
		return (FormatElement) formats.get(name);
	}

	/**
	 * Searches only this flow's own actions; when two actions share a name, the one added last is
	 * returned.
	 */
	public Action getAction(String id) {
		return (Action) actionMap.get(id);
	}

	/**
	 * 添加Action，执行顺序即添加顺序
	 */
	public void addAction(Action action) {
		// The list keeps the order that other flows copy in setCommonFlow, the map serves
		// getAction, and the procedure runs them.
		actions.add(action);
		actionMap.put(action.getName(), action);
		procedure.addAction(action);
		action.setFlow(this);
	}

	/**
	 * 添加引用的服务(refService)
	 */
	public void addService(Service service) {
		if (services == null) {
			services = new HashMap();
		}
		// Example: a service named db with alias mainDb is stored under mainDb, and with no alias
		// under db; a later service with the same key replaces the earlier one.
		String key = service.getAlias();
		if (key == null) {
			key = service.getName();
		}
		services.put(key, service);
	}

	/**
	 * 添加引用的格式(refFormat)
	 * @param name 格式在本流程中的名称
	 */
	public void addFormatElement(String name, FormatElement format) {
		if (formats == null) {
			formats = new HashMap();
		}
		formats.put(name, format);
	}

	/**
	 * 设置公共流程。Operation在每次执行时都会传入其公共流程(可能为null)，
	 * 传入null时保留由refFlowId设置的公共流程。
	 */
	public void setCommonFlow(EMPFlow flow) {
		// Ignoring null keeps the common flow already set, and ignoring the same flow avoids
		// rebuilding the procedure on each execution.
		if (flow == null || flow == commonFlow) {
			return;
		}
		// Built per calling flow because each ExtensionPoint is bound to this flow; the common
		// flow's other actions are added as the same objects.
		ActionProcedure proc = new ActionProcedure();
		proc.setFlow(this);
		for (int i = 0; i < flow.actions.size(); i++) {
			Action action = (Action) flow.actions.get(i);
			if (action instanceof ExtendedAction) {
				proc.addAction(new ExtensionPoint((ExtendedAction) action, this));
			} else {
				proc.addAction(action);
			}
		}
		// commonFlow is written before the volatile commonProcedure, so a thread that reads the
		// new procedure also sees its flow.
		commonFlow = flow;
		commonProcedure = proc;
	}

	public EMPFlow getCommonFlow() {
		return commonFlow;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return id;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getBizId() {
		return bizId;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getRefFlowId() {
		return refFlowId;
	}

	public void setRefFlowId(String refFlowId) {
		this.refFlowId = refFlowId;
	}

	public boolean isAccessable() {
		return accessable;
	}

	public void setAccessable(boolean accessable) {
		this.accessable = accessable;
	}

	public boolean isMonitorOpened() {
		return monitorOpened;
	}

	public void setMonitorOpened(boolean monitorOpened) {
		this.monitorOpened = monitorOpened;
	}

	public AccessInfo getAccessInfo() {
		return accessInfo;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\t<flow id=\"");
		buf.append(id);
		if (refFlowId != null) {
			buf.append("\" refFlowId=\"");
			buf.append(refFlowId);
		}
		buf.append("\">\n");
		// Shows this flow's own actions only, not the common flow's procedure used when one is
		// set.
		buf.append(procedure.toString());
		buf.append("\t</flow>\n");
		return buf.toString();
	}

	/**
	 * Stands for an ExtendedAction of the common flow: runs the same-id extension of the calling
	 * flow and routes by the placeholder's transitions.
	 */
	private static class ExtensionPoint extends EMPAction {

		private ExtendedAction point;

		private EMPFlow extendFlow;

		ExtensionPoint(ExtendedAction point, EMPFlow extendFlow) {
			this.point = point;
			this.extendFlow = extendFlow;
		}

		/**
		 * EMPException and runtime exceptions pass through unchanged; any other exception is
		 * wrapped with the extended action's name.
		 */
		public String execute(Context context) throws EMPException {
			try {
				return point.execute(context, extendFlow);
			} catch (EMPException e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new EMPException("Failed to execute the Extended Action [" + point.getName() + "]", e);
			}
		}

		public EMPTransactionDef getTransactionDef() {
			return point.getTransactionDef();
		}

		/**
		 * Routing uses the placeholder's transitions from the common flow, not those of the
		 * extension it delegated to.
		 */
		public String getDestAction(Context context, String retCode) {
			return point.getDestAction(context, retCode);
		}

		public String getDestAction(Context context, Exception ex) {
			return point.getDestAction(context, ex);
		}

		public String getName() {
			return point.getName();
		}

		public String getFullName() {
			return point.getFullName();
		}

		public String getLabel() {
			return point.getLabel();
		}

		/**
		 * The placeholder belongs to the common flow, so it keeps its own flow.
		 */
		public void setFlow(Flow flow) {
		}

		public String toString() {
			return point.toString();
		}
	}
}
