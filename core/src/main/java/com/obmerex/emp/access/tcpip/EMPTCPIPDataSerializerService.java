/*
 * Server-side request service whose messages are plain DataElementSerializer text, with no format
 * step between bytes and data. updateModel decodes the request with the inherited encoding, parses
 * it and writes it into the context, and getResponse serializes the reply element back to bytes.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataElementSerializer;
import com.obmerex.emp.data.DataUtility;
import com.obmerex.emp.data.KeyedCollection;

/**
 * 传递报文为xml字符串形式，中间不在进行格式化。
 * 
 */
public class EMPTCPIPDataSerializerService extends EMPTCPIPRequestService {
	public void updateModel(byte[] requestMsg, Context context, DataElement dataElementDef) throws EMPException {
		try {
			// Without a definition, the parsed element goes into the context as it is. With one, a
			// clone of the definition receives the parsed values, so the shared definition object
			// is not changed.
			if (dataElementDef == null) {
				DataElement element = null;
				String reqData = null;
				if (encoding == null) {
					reqData = new String(requestMsg);
				} else {
					reqData = new String(requestMsg, encoding);
				}
				element = DataElementSerializer.serializeFrom(reqData);
				DataUtility.updateDataModel(context, element, factory.getDataTypeDefine());
			} else {
				DataElement dstElement = (DataElement) dataElementDef.clone();
				String reqData = null;
				if (encoding == null) {
					reqData = new String(requestMsg);
				} else {
					reqData = new String(requestMsg, encoding);
				}
				DataElement element = DataElementSerializer.serializeFrom(reqData);
				// Both sides are cast to KeyedCollection; any other kind of element fails here,
				// and the failure is wrapped by the general catch below.
				DataUtility.copyKeyedCollectionData((KeyedCollection) element, (KeyedCollection) dstElement, null);
				DataUtility.updateDataModel(context, dstElement, factory.getDataTypeDefine());
			}
		} catch (EMPException ee) {
			// EMPExceptions pass through unchanged, so only other failures get the wrapping
			// message.
			throw ee;
		} catch (Exception e) {
			throw new EMPException("Failed to update dataModel in EMPTCPIPRequestHandler:", e);
		}
	}

	protected byte[] getResponse(Context context, DataElement dataElement) throws Exception {
		if (dataElement != null) {
			String resData = DataElementSerializer.doSerialize(dataElement);
			if (encoding != null) {
				return resData.getBytes(encoding);
			} else {
				return resData.getBytes();
			}
		} else {
			// With no reply element, an empty kColl document is sent, encoded with the platform
			// default charset whatever encoding is set.
			String resData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<kColl></kColl>";
			return resData.getBytes();
		}
	}
}
