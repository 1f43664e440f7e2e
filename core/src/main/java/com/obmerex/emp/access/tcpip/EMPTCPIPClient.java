/*
 * Sends requests to a remote TCP/IP service as one text message of the form
 * sessionId|serviceId|#payload, and turns the reply, of the form retCode|sessionId|#payload, back
 * into a DataElement. Each call runs executeServerTCPIPService, then getRequestData, then
 * TCPIPService.sendAndWait, then parseReturnValue. The retCode and sessionId parsed from each
 * reply are kept in fields, so the session id from one reply is sent with the next request. The
 * payload is written and read by a given FormatElement, or by DataElementSerializer when none is
 * given. setKeepAlive and setCommProcessor must be called before addConnecTo and addListenPort,
 * which copy the values current at that moment, and startup must run before the first send.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataElementSerializer;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.tcpip.CommProcessor;
import com.obmerex.emp.tcpip.ConnectToHost;
import com.obmerex.emp.tcpip.EMPCommProcessor;
import com.obmerex.emp.tcpip.ListenPort;
import com.obmerex.emp.tcpip.TCPIPService;

/**
 * a simple TCPIP client for EMPASC communication. 通过TCPIP直接与EMPASC
 * TCPIP服务通信,消息格式为 sessionId|serviceId|#data
 * 
 */
public class EMPTCPIPClient {

	/**
	 * Return code from the latest parsed reply; it is stored before the exception check, so after
	 * a server exception it holds the text exception.
	 */
	private String retCode;

	private char delim = '|';

	private boolean sessionEstablished = false;

	/**
	 * Session id taken from the second field of the latest reply and written as the first field of
	 * every request; before any reply it is null, which StringBuffer writes as the four characters
	 * null.
	 */
	private String sessionId;

	private TCPIPService service = new TCPIPService();

	private com.obmerex.emp.tcpip.CommProcessor commProcessor;

	private boolean keepAlive;

	/**
	 * Charset name used for both request and reply bytes; when null the platform default charset
	 * is used.
	 */
	private java.lang.String encoding;

	/**
	 * 设置需要连接的Host地址
	 * 
	 * @param hostAddr
	 * @param port
	 */
	public void addConnecTo(String hostAddr, int port) {
		// The connection takes the keepAlive and commProcessor values current at this call; later
		// changes to these fields are not copied to it here.
		ConnectToHost connect = new ConnectToHost(hostAddr, port);
		connect.setKeepAlive(this.keepAlive);
		connect.setCommProcessor(this.commProcessor);
		this.service.addConnectToHost(connect);
	}

	/**
	 * 设置本地监听端口，接收来自服务器的消息
	 * 
	 * @param port
	 */
	public void addListenPort(int port) {
		ListenPort lPort = new ListenPort(port);
		lPort.setKeepAlive(this.keepAlive);
		this.service.addListenPort(lPort);
	}

	public DataElement establishSession(DataElement reqDataElement, String serviceId) throws Exception {
		return establishSession(reqDataElement, null, serviceId);
	}

	public DataElement establishSession(DataElement reqDataElement, FormatElement formatElement, String serviceId) throws Exception {

		// Cleared first so that a failed call, which throws before the check below, leaves the
		// flag false.
		this.sessionEstablished = false;
		DataElement element = executeServerTCPIPService(reqDataElement, formatElement, serviceId);
		if ("0".equals(retCode)) {
			this.sessionEstablished = true;
		}
		return element;
	}

	public DataElement endSession(DataElement reqDataElement, String serviceId) throws Exception {
		return endSession(reqDataElement, null, serviceId);
	}

	public DataElement endSession(DataElement reqDataElement, FormatElement formatElement, String serviceId) throws Exception {
		DataElement element = executeServerTCPIPService(reqDataElement, formatElement, serviceId);
		// An exception reply throws inside the call above, so the flag stays set unless the server
		// answers with code 0.
		if ("0".equals(retCode)) {
			this.sessionEstablished = false;
		}
		return element;
	}

	public DataElement executeServerTCPIPService(DataElement reqDataElement, String serviceId) throws Exception {
		return executeServerTCPIPService(reqDataElement, null, serviceId);
	}

	/**
	 * 向Server端发送请求，执行具体tcpip服务，如果该服务容器有异常产生，则将异常消息凭借在异常消息上并重新抛出，向调用程序告知
	 * 对方存在业务异常(如果对方接连接handler实现格式化异常消息，通过重写getExceptionResponse方法)
	 * 
	 * @param reqDataElement
	 *            请求数据
	 * @param formatElement
	 *            请求与返回数据的格式，为null时使用DataElementSerializer
	 * @param serviceId
	 *            远程tcpip服务ID
	 * @return 返回数据
	 * @throws Exception
	 *             通信失败或服务端返回异常时抛出
	 */
	public DataElement executeServerTCPIPService(DataElement reqDataElement, FormatElement formatElement, String serviceId) throws Exception {

		String reqData = getRequestData(reqDataElement, formatElement, serviceId);

		byte[] reqMsg = null;
		if (encoding == null) {
			reqMsg = reqData.getBytes();
		} else {
			reqMsg = reqData.getBytes(encoding);
		}
		// Blocks until the service hands back the reply bytes; the same wait limit is passed on
		// every call.
		byte[] retData = service.sendAndWait(null, reqMsg, 200000);
		String retStr = null;
		if (encoding != null) {
			retStr = new String(retData, encoding);
		} else {
			retStr = new String(retData);
		}
		System.out.println("Ret Value:\n " + retStr);
		DataElement element = parseReturnValue(retStr, formatElement);
		return element;
	}

	private DataElement parseReturnValue(String src,FormatElement formatElement) throws EMPException {
		int idx1 = 0;
		// For the reply 0|S1|#abc the first delimiter is at index 1, giving retCode 0; the second
		// is at index 4, giving sessionId S1; the # at index 5 leaves abc as the payload. A reply
		// with fewer than two delimiters throws.
		int idx2 = src.indexOf(delim, idx1);
		if (idx1 != -1 && idx2 != -1) {
			this.retCode = src.substring(idx1, idx2);
			idx1 = idx2 + 1;
		} else {
			throw new EMPException("Invalid ret message!: " + src);
		}

		idx2 = src.indexOf(delim, idx1);
		if (idx1 != -1 && idx2 != -1) {
			this.sessionId = src.substring(idx1, idx2);
			idx2 = src.indexOf("#");
		} else {
			throw new EMPException("Invalid ret message!: " + src);
		}

		String data = src.substring(idx2 + 1);
		// The server reports a failed service with the return code exception and the error text as
		// payload, so that text is raised here instead of being parsed.
		if ("exception".equals(retCode)) {
			throw new EMPException("ServerException:" + data);
		} else {
			DataElement element = null;
			if (formatElement != null) {
				element = new KeyedCollection();
				((KeyedCollection) element).setAppend(true);
				try {
					// Any formatter failure is rethrown as an EMPException that carries only the
					// cause's toString.
					formatElement.unFormat(data, element);
				} catch (Exception ee) {
					throw new EMPException(ee.toString());
				}
			} else {
				element = DataElementSerializer.serializeFrom(data);
			}
			return element;
		}
	}

	private String getRequestData(DataElement reqDataElement, FormatElement formatElement, String serviceId) throws EMPFormatException {
		StringBuffer sendBuf = new StringBuffer();
		// Builds the text sessionId|serviceId|# followed by the payload, e.g.
		// S1|transfer|#<serialized data>; executeServerTCPIPService uses the same FormatElement
		// choice to read the reply.
		sendBuf.append(sessionId);
		sendBuf.append(delim);
		sendBuf.append(serviceId);
		sendBuf.append(delim);
		sendBuf.append("#");

		String reqData = null;
		if (formatElement != null) {
			// The request is sent as text, so the formatter's result is cast to String.
			reqData = (String) formatElement.format(reqDataElement);
		} else {
			reqData = DataElementSerializer.doSerialize(reqDataElement);
		}

		sendBuf.append(reqData);
		return sendBuf.toString();
	}

	public static void main(String[] arg) {
		EMPTCPIPClient client = new EMPTCPIPClient();
		try {
			client.setKeepAlive(false);
			client.setCommProcessor(new EMPCommProcessor());

			// arguments: [port [listenPort]]; a port alone means the reply comes back on the same socket
			client.addConnecTo("127.0.0.1", arg.length > 0 ? Integer.parseInt(arg[0]) : 8010);
			// A listen port is added when there are no arguments (port 8011) or two or more (the
			// second argument); exactly one argument adds no listen port.
			if (arg.length != 1)
				client.addListenPort(arg.length > 1 ? Integer.parseInt(arg[1]) : 8011);
			client.startup();

			KeyedCollection kColl = new KeyedCollection();
			kColl.addDataField("UserID", "User00");
			kColl.addDataField("password", "pass");
			System.out.println("Execute testEMPLogic.signOn with:\n" + kColl);
			DataElement element = client.establishSession(kColl, "signOn");
			System.out.println("RetValue:\n" + element.toString());

			// Inner try, so a failed transfer is only printed and the signOff below still runs.
			try {
				kColl = new KeyedCollection();
				kColl.addDataField("Amount", "367.75");
				kColl.addDataField("utilityValue", "3");
				kColl.addDataField("AcctNo", "4344334-4334-4334");
				kColl.addDataField("inAccount", "8888-888888-8888");
				System.out.println("Execute transfer with:\n" + kColl);
				element = client.executeServerTCPIPService(kColl, "transfer");
				System.out.println("RetValue:\n" + element.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			kColl = new KeyedCollection();
			kColl.addDataField("UserID", "User00");
			kColl.addDataField("password", "pass");
			System.out.println("Execute signOff with:\n" + kColl);
			element = client.endSession(kColl, "signOff");
			System.out.println("RetValue:\n" + element.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached whether the calls above succeed or throw an Exception, so the service is shut
		// down in both cases.
		client.terminate();
	}

	public void startup() {
		this.service.initialize();
	}

	public void terminate() {
		this.service.terminate();
	}

	/**
	 * @return Returns the retCode.
	 */
	public String getRetCode() {
		return retCode;
	}

	/**
	 * @param retCode
	 *            The retCode to set.
	 */
	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	/**
	 * @return Returns the commProcessor.
	 */
	public com.obmerex.emp.tcpip.CommProcessor getCommProcessor() {
		return commProcessor;
	}

	/**
	 * @param commProcessor
	 *            The commProcessor to set.
	 */
	public void setCommProcessor(com.obmerex.emp.tcpip.CommProcessor commProcessor) {
		this.commProcessor = commProcessor;
		// Also handed to the service itself; hosts added earlier keep the processor they were
		// given.
		this.service.setCommProcessor(commProcessor);
	}

	/**
	 * @return Returns the keepAlive.
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * @param keepAlive
	 *            The keepAlive to set.
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
		// Also passed to the service; connections and listen ports added before this call keep the
		// value they were given.
		this.service.setKeepAlive(keepAlive);
	}
}
