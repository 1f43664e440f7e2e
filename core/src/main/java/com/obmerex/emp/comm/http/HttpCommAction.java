/*
 * Sends one request to a host through an HttpResource pool and puts the reply back into the
 * context. doExecute picks the resource from a fixed service name, else a name read from a context
 * field, else a directly set HttpResource. It builds the message from a URL-encoded name=value
 * string or from the send format, then sends it with either the resource's own timeout or this
 * action's timeout. It writes the raw reply to a field or parses it with the receive format.
 * initialize requires one of the three resource sources, and errors while building, sending or
 * parsing return "-1" instead of throwing.
 */
package com.obmerex.emp.comm.http;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.reversal.HostAccessAction;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * 基于HTTP(S)协议的通讯Action,通过HttpResource发送报文到主机
 */
public class HttpCommAction extends HostAccessAction {
	/**
	 * When set, this field's context value is sent as a name=value&... string in place of the send
	 * format's output.
	 */
	private String msgField = null;
	private String recMsgField = null;
	private String sendFormatName = "httpSendFormat"; // 默认HTTP通讯的发送格式报文
	private String receiveFormatName = "httpReceiveFormat";
	/**
	 * Zero or less means the resource's own default timeout is used.
	 */
	private int timeOut = 0;
	private String serviceName = null;
	private String encoding = "UTF-8";
	private HttpResource httpResource = null;
	private String serviceNameDataField = null;	

	/**
	 * 执行发送消息，应答分析
	 * 
	 * @param context
	 * @return
	 * @throws EMPException
	 */
	public String doExecute(Context context) throws EMPException {
		HttpResource service = null;		
		// The three sources are tried in fixed priority; a failed lookup throws EMPException here,
		// outside the try that converts later errors to "-1".
		if (serviceName != null) {
			service = (HttpResource) context.getService(serviceName);			
			if (service == null) {
				throw new EMPException("HttpResource named ["+serviceName+"] not found!");
			}
		}else if(serviceNameDataField != null){
			try {
				String svcName = (String) context.getDataValue(serviceNameDataField);				
				if (svcName == null){
					throw new EMPException("serviceNameDataField paramater set for HttpCommAction "+this.getName()+"valid, dataField value not set!");
				}
				service = (HttpResource) context.getService(svcName);				
				if (service == null) {
					throw new EMPException("HttpResource named ["+svcName+"] not found!");
				}
			}
			catch (EMPException ee) {
				// Rethrown as is so the generic catch below does not wrap it with a second
				// message.
				throw ee;
			}catch(Exception e){
				// Covers other failures, such as the field value not being a String.
				throw new EMPException("serviceNameDataField paramater set for HttpCommAction "+this.getName()+"valid!",e);
			}
		}else if(httpResource != null){
			service = httpResource;
		}
		String msg = null;
		try {
			if (msgField != null) {
				msg = (String) context.getDataValue(msgField);
				if ( msg != null ) {
					StringBuffer buf = new StringBuffer();
					// Each value after the first "=" is encoded: "a=1 2&b=x" gives "a=1+2&b=x"; a
					// token with no "=" has idx -1, so the whole token is encoded.
					StringTokenizer tokenizer = new StringTokenizer(msg,"&");
					while ( tokenizer.hasMoreTokens() ) {
						String token = tokenizer.nextToken();
						int idx = token.indexOf("=");
						buf.append(token.substring(0, idx+1));
						buf.append(URLEncoder.encode(token.substring(idx+1),encoding));
						buf.append("&");
					}
					// Drops the trailing "&"; input with no tokens, such as "" or "&&", yields an
					// empty message.
					msg = buf.length() > 0 ? buf.substring(0, buf.length()-1) : "";
				}
			} else if (sendFormatName != null) {
				FormatElement sendPackerElement = context.getFormat(sendFormatName);
				msg = (String) sendPackerElement.format(context);
			}
			
			
			Object dataColl = context;
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0, "SendMessage: "
					+ msg);
			long beg = System.currentTimeMillis();

			String receivedMsg;
			if (timeOut <= 0) {
				receivedMsg = service.sendAndWait(msg);
			} else {
				receivedMsg = service.sendAndWait(msg, timeOut);
			}

			long curTime = System.currentTimeMillis();			
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0, "ReceiveMessage: " + receivedMsg);
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0, "HttpCommAction named ["
							+ this.getName() + "] takes " + (curTime - beg)
							+ "(ms)!");

			// A reply field takes precedence over the receive format.
			if (recMsgField != null) {
				context.setDataValue(recMsgField, receivedMsg);
			} else {
				FormatElement receivePackerElement = context.getFormat(receiveFormatName);
				receivePackerElement.unFormat(receivedMsg, context);
			}

		} catch (Exception ee) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, ee.getMessage());
			return "-1";
		}
		return "0";
	}

	/**
	 * 初始化，检查httpResource、serviceName或serviceNameDataField必需设置1项
	 */
	public void initialize() throws EMPException {
		// Only the resource source is checked; message and reply handling fall back to the default
		// formats.
		if ( httpResource == null && serviceName == null && serviceNameDataField == null )
			throw new EMPException(
					"HttpCommAction's  httpResource or serviceName or serviceNameDataField paramater not set, for:"
							+ this.toString());
	}

	public void setMsgField(String value) {
		msgField = value;
	}

	public void setRecMsgField(String value) {
		recMsgField = value;
	}

	public void setSendFormatName(String value) {
		sendFormatName = value;
	}

	public void setReceiveFormatName(String value) {
		receiveFormatName = value;
	}

	public void setTimeOut(int value) {
		timeOut = value;
	}

	public void setServiceName(String value) {
		serviceName = value;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public HttpResource getHttpResource() {
		return httpResource;
	}

	public void setHttpResource(HttpResource httpResource) {
		this.httpResource = httpResource;
	}
}
