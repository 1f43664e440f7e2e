/*
 * Splits each incoming TCP/IP message into a head, read by requestHeadFormat, and a body, and
 * builds the framing of the reply. getTCPIPRequest stores as request attributes the head fields,
 * the session id, the transaction id, the mapped service id and the body. getResponsePackage and
 * getExceptionResponse format responseHeadFormat from the request's context and put it before the
 * reply or the exception text. Each of these three methods logs its own failures and returns null
 * instead of throwing.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

import java.util.Map;

/**
 * 根据请求报文头解析出sessionId,serviceId,并处理返回报文头
 * 如果需要转发给tcpip client端错误信息，则需要重写getExceptionResponse方法，将服务中异常信息封装成自定义的
 * 异常信息
 */
public class EMPTCPIPRequestHandler implements TCPIPRequestHandler {
	/**
	 * Charset for decoding text request heads; null means the platform default. Text response
	 * heads are encoded with the platform default charset in every case.
	 */
	private String encoding = null;

	// 如果执行服务抛出异常，则将errorCodeField字段设为exception作为errorCode
	private String errorCodeField = "errorCode";

	private FormatElement requestHeadFormat = null;

	private FormatElement responseHeadFormat = null;

	// 是否处理报文头:进入服务的报文不会剥除头域；返回报文不会在最终的返回报文中添加报文头定义
	// 如果当前handler处理的为纯粹的tcpip报文，没有报文头，这里可以做配置
	private boolean appendReqHead = true;

	/**
	 * When false, or when no responseHeadFormat is set, replies go out without a head.
	 */
	private boolean appendRepHead = true;

	/**
	 * Name of the head field that holds the service id; when null, no transId or serviceId
	 * attribute is set.
	 */
	private String serviceIdField;

	private String sessionIdField;

	// 用于将require报文头中的数据映射为指定的服务
	private Map serviceIdMap = null;

	public boolean isRequestPackage(byte[] msg) {
		// Every message is accepted as a request.
		return true;
	}

	public EMPTCPIPRequest getTCPIPRequest(byte[] requestMsg) {
		EMPTCPIPRequest request = new EMPTCPIPRequest();
		try {
			// With no head format, the request is returned without any attributes and without the
			// stored message.
			if (requestHeadFormat != null) {
				KeyedCollection kColl = new KeyedCollection("head");
				kColl.setAppend(true);
				if (requestHeadFormat.isBin()) {
					requestHeadFormat.unFormat(requestMsg, kColl);
				} else {
					requestHeadFormat.unFormat(this.encoding != null ? new String(requestMsg, this.encoding) : new String(requestMsg), kColl);
				}
				request.setAttribute("headData", kColl);
				if (this.sessionIdField != null) {
					String sessionId = (String) kColl.getDataValue(sessionIdField);
					request.setAttribute("SID", sessionId);
				}

				if (this.serviceIdField != null) {
					String serviceId = (String) kColl.getDataValue(serviceIdField);
					request.setAttribute("transId", serviceId);
					// transId keeps the raw head value, while serviceId is mapped when the map has
					// an entry. With a map from 1001 to signOn, a head value 1001 gives transId
					// 1001 and serviceId signOn; an unmapped value is used as the service id
					// unchanged.
					if (serviceIdMap != null && serviceIdMap.get(serviceId) != null) {
						serviceId = (String) serviceIdMap.get(serviceId);
					}
					request.setAttribute("serviceId", serviceId);
				}
				request.setRequestMsg(requestMsg);
				
				if (this.appendReqHead) {
					int len = 0;
					if (requestHeadFormat.isBin()) {
						len = requestHeadFormat.getLength(requestMsg);
					} else if (this.encoding != null) {
						len = requestHeadFormat.getLength(new String(requestMsg, this.encoding));
					} else {
						len = requestHeadFormat.getLength(new String(requestMsg));
					}
					// A head length of 0 or less leaves the whole message as reqData; otherwise
					// the head bytes are cut off, so a 100-byte message with a 20-byte head gives
					// an 80-byte reqData copied from offset 20.
					if (len > 0) {// 某些报文格式无需定义RecordFormat
						int length = requestMsg.length - len;
						byte[] buf = new byte[length];
						System.arraycopy(requestMsg, len, buf, 0, length);
						request.setAttribute("reqData", buf);
					} else {
						request.setAttribute("reqData", requestMsg);
					}
				} else {
					request.setAttribute("reqData", requestMsg);
				}
			}
			return request;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.ERROR, 0, "Failed to parse the requestMsg in EMPTCPIPRequestHandler to get sessionId", e);
			// A parse failure is logged and yields null instead of a partly filled request.
			return null;
		}
	}

	public byte[] getResponsePackage(EMPTCPIPRequest request, byte[] retMsg) {
		try {
			Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);

			if (appendRepHead && responseHeadFormat != null) {
				Object retHead = responseHeadFormat.format(context);
				byte[] headBytes = null;
				if (responseHeadFormat.isBin()) {
					headBytes = (byte[]) retHead;
				} else {
					headBytes = ((String) retHead).getBytes();
				}
				// A null body sends the head alone.
				if (retMsg == null) {
					return headBytes;
				}

				// The reply is the head bytes followed by the body bytes in one new array.
				int len = headBytes.length;
				byte[] buf = new byte[len + retMsg.length];
				System.arraycopy(headBytes, 0, buf, 0, len);
				System.arraycopy(retMsg, 0, buf, len, retMsg.length);
				return buf;
			} else {
				return retMsg;
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.ERROR, 0, "Failed to process response package! ", e);
			return null;
		}
	}

	public byte[] getExceptionResponse(EMPTCPIPRequest request, Exception e) {
		try {
			Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
			if (context == null) {
				// Falls back to the session context when the request carries no request context.
				context = (Context) request.getAttribute(EMPConstance.ATTR_SESSION_CONTEXT);
			}

			if (context != null) {
				if (appendRepHead && responseHeadFormat != null) {
					try {
						// Marks the error code so the formatted head reports exception; if the
						// context cannot take the field, the failure is ignored and the head is
						// formatted anyway.
						context.setDataValue(errorCodeField, "exception");
					} catch (Exception e1) {
					}
					
					Object retHead = responseHeadFormat.format(context);

					byte[] headBytes = null;
					if (responseHeadFormat.isBin()) {
						headBytes = (byte[]) retHead;
					} else {
						headBytes = ((String) retHead).getBytes();
					}
					// A null exception message gives an empty body after the head.
					byte[] retMsg = (e.getMessage() != null ? e.getMessage() : "").getBytes();

					int len = headBytes.length;
					byte[] buf = new byte[len + retMsg.length];
					System.arraycopy(headBytes, 0, buf, 0, len);
					System.arraycopy(retMsg, 0, buf, len, retMsg.length);
					return buf;
				}
			}
			
			// Without a context or a response head, the reply is just the text exception followed
			// by the message, in the platform default charset.
			return ("exception" + e.getMessage()).getBytes();
		} catch (Exception ee) {
			EMPLog.log(EMPConstance.EMP_TCPIPACCESS, EMPLog.ERROR, 0, "Failed to handle exception!", ee);
			return null;
		}
	}

	public String getErrorCodeField() {
		return errorCodeField;
	}

	public void setErrorCodeField(String errorCodeField) {
		this.errorCodeField = errorCodeField;
	}

	public FormatElement getRequestHeadFormat() {
		return requestHeadFormat;
	}

	public void setRequestHeadFormat(FormatElement headFormat) {
		requestHeadFormat = headFormat;
	}

	public FormatElement getResponseHeadFormat() {
		return responseHeadFormat;
	}

	public void setResponseHeadFormat(FormatElement responseHeadFormat) {
		this.responseHeadFormat = responseHeadFormat;
	}

	/**
	 * @return Returns the serviceIdField.
	 */
	public String getServiceIdField() {
		return serviceIdField;
	}

	/**
	 * @param serviceIdField
	 *            The serviceIdField to set.
	 */
	public void setServiceIdField(String serviceIdField) {
		this.serviceIdField = serviceIdField;
	}

	/**
	 * @return Returns the sessionIdField.
	 */
	public String getSessionIdField() {
		return sessionIdField;
	}

	/**
	 * @param sessionIdField
	 *            The sessionIdField to set.
	 */
	public void setSessionIdField(String sessionIdField) {
		this.sessionIdField = sessionIdField;
	}

	/**
	 * @return Returns the appendReqHead.
	 */
	public boolean isAppendReqHead() {
		return appendReqHead;
	}

	/**
	 * @param appendHead
	 *            The appendReqHead to set.
	 */
	public void setAppendReqHead(boolean appendHead) {
		this.appendReqHead = appendHead;
	}

	/**
	 * @return Returns the appendRepHead.
	 */
	public boolean isAppendRepHead() {
		return appendRepHead;
	}

	/**
	 * @param appendHead
	 *            The appendRepHead to set.
	 */
	public void setAppendRepHead(boolean appendHead) {
		this.appendRepHead = appendHead;
	}

	/**
	 * @return Returns the serviceIdMap.
	 */
	public Map getServiceIdMap() {
		return serviceIdMap;
	}

	/**
	 * @param serviceIdMap
	 *            The serviceIdMap to set.
	 */
	public void setServiceIdMap(Map serviceIdMap) {
		this.serviceIdMap = serviceIdMap;
	}

	/**
	 * @return Returns the encoding.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding
	 *            The encoding to set.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
