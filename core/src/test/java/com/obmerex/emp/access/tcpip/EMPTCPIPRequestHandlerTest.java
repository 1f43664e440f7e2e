/*
 * Unit tests of EMPTCPIPRequestHandler with head formats built in code. Incoming bytes are split
 * into SID and serviceId attributes, with the rest kept as reqData. An optional id map renames the
 * service, and replies and errors are prefixed with a head made from the context's errorCode and
 * SID.
 */
package com.obmerex.emp.access.tcpip;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.FormatField;
import com.obmerex.emp.format.KeyedFormat;
import com.obmerex.emp.format.String.Delimiter;

/**
 * Head splitting "SID|serviceId|#data" and the reply head "errorCode|SID|#", as in tcpipContext.xml.
 */
public class EMPTCPIPRequestHandlerTest {

	/**
	 * Two fields, the first ending at "|" and the second at "|#", so "S1|transfer|#x" yields S1
	 * for the first name, transfer for the second, and leaves x after the head.
	 */
	static KeyedFormat head(String first, String second) {
		KeyedFormat format = new KeyedFormat();
		String[] names = { first, second };
		String[] delims = { "|", "|#" };
		for (int i = 0; i < 2; i++) {
			FormatField field = new FormatField();
			field.setDataName(names[i]);
			Delimiter delim = new Delimiter();
			delim.setDelimChar(delims[i]);
			field.addDecorator(delim);
			format.addFormatElement(field);
		}
		return format;
	}

	/**
	 * The request head is SID then serviceId, and the reply head is errorCode then SID. The two
	 * field setters tell the handler which head fields hold the session id and the service id.
	 */
	static EMPTCPIPRequestHandler handler() {
		EMPTCPIPRequestHandler handler = new EMPTCPIPRequestHandler();
		handler.setSessionIdField("SID");
		handler.setServiceIdField("serviceId");
		handler.setRequestHeadFormat(head("SID", "serviceId"));
		handler.setResponseHeadFormat(head("errorCode", "SID"));
		return handler;
	}

	@Test
	public void headIsSplitAndTheDataFollowsIt() {
		EMPTCPIPRequest request = handler().getTCPIPRequest("S1|transfer|#<kColl/>".getBytes());
		assertEquals("S1", request.getAttribute("SID"));
		assertEquals("transfer", request.getAttribute("serviceId"));
		assertEquals("<kColl/>", new String((byte[]) request.getAttribute("reqData")));
	}

	@Test
	public void serviceIdMapRenamesTheServiceAndKeepsTheTransId() {
		EMPTCPIPRequestHandler handler = handler();
		// The received id 1001 maps to the service transfer, and the test expects the received id
		// to be kept as transId.
		Map map = new HashMap();
		map.put("1001", "transfer");
		handler.setServiceIdMap(map);
		EMPTCPIPRequest request = handler.getTCPIPRequest("S1|1001|#x".getBytes());
		assertEquals("1001", request.getAttribute("transId"));
		assertEquals("transfer", request.getAttribute("serviceId"));
	}

	@Test
	public void withoutAppendReqHeadTheWholeMessageIsTheData() {
		EMPTCPIPRequestHandler handler = handler();
		// With appendReqHead off, reqData is expected to hold the whole message, head included.
		handler.setAppendReqHead(false);
		EMPTCPIPRequest request = handler.getTCPIPRequest("S1|transfer|#x".getBytes());
		assertEquals("S1|transfer|#x", new String((byte[]) request.getAttribute("reqData")));
	}

	@Test
	public void replyAndErrorGetTheResponseHead() throws Exception {
		KeyedCollection data = new KeyedCollection("d");
		data.addDataField("errorCode", "0");
		data.addDataField("SID", "S1");
		Context context = new Context();
		context.setDataElement(data);
		EMPTCPIPRequest request = new EMPTCPIPRequest();
		request.setAttribute(EMPConstance.ATTR_CONTEXT, context);
		EMPTCPIPRequestHandler handler = handler();
		// The reply head takes errorCode 0 and SID S1 from the context data, giving "0|S1|#"
		// before the body. The error reply puts "exception" in the errorCode place and uses the
		// exception's message as the body.
		assertEquals("0|S1|#<kColl/>", new String(handler.getResponsePackage(request, "<kColl/>".getBytes())));
		assertEquals("exception|S1|#failed", new String(handler.getExceptionResponse(request, new Exception("failed"))));
	}
}
