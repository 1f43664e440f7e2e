/*
 * Runs one request/reply exchange with a CICS host as a flow action. It formats the context with
 * the send format and passes the text to the CICSResource service named by resourceId. It then
 * unformats the reply back into the context and returns the host code read from rsHostCode.
 * Missing configuration, format errors, an unknown or non-CICS service and an empty reply each
 * raise EMPException.
 */
package com.obmerex.emp.comm.CICS;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.reversal.HostAccessAction;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

public class SendToCICSAction extends HostAccessAction {

	/**
	 * Passed unchanged to CICSResource.sendAndReceive for the exchange.
	 */
	private long timeout = 60000;

	private String sendFormatName = "hostSendFormat";

	private String receiveFormatName = "hostReceiveFormat";

	/**
	 * Host code that counts as success; it is compared with rsHostCode after the reply is
	 * unformatted.
	 */
	private String succFlag = "0";

	/**
	 * Name of the service looked up in the context; set through setCicsResourceName.
	 */
	private String resourceId;

	public void setCicsResourceName(String cicsResourceName) {
		this.resourceId = cicsResourceName;
	}

	public void setReceiveFormatName(String receiveFormatName) {
		this.receiveFormatName = receiveFormatName;
	}

	public void setSendFormatName(String sendFormatName) {
		this.sendFormatName = sendFormatName;
	}

	public void setSuccFlag(String succFlag) {
		this.succFlag = succFlag;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obmerex.emp.flow.reversal.HostAccessAction#doExecute(com.obmerex.emp.core
	 * .Context)
	 */
	@Override
	public String doExecute(Context context) throws EMPException {

		String sMessage = null;
		String rMessage = null;

		if (this.resourceId != null && !"".equals(resourceId)) {
			try {
				FormatElement sendFormatElement = context
						.getFormat(sendFormatName);
				sMessage = (String) sendFormatElement.format(context);
			} catch (EMPFormatException ee) {
				throw new EMPException("SendToCICSAction failed! Format data Error:" + ee.getMessage());
			}

			EMPService aService = (EMPService) context.getService(resourceId);

			// The service must be a CICSResource or a subclass; anything else is reported as not
			// defined.
			if (aService != null
					&& CICSResource.class.isAssignableFrom(aService.getClass())) {
				CICSResource service = (CICSResource) aService;
				long curTime = System.currentTimeMillis();
				rMessage = service.sendAndReceive(sMessage, timeout, context);
				long intvl = System.currentTimeMillis() - curTime;
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
						"CICS Communication " + getName() + " took "
								+ String.valueOf(intvl) + " ms.", null);
				// null covers both a missing reply and a nonzero receive code from the connection.
				if (rMessage == null) {
					throw new EMPException(
							"SendToCICSAction failed! CICS Communication ERROR!");
				} else {
					try {
						FormatElement receiveFormatElement = context
								.getFormat(receiveFormatName);
						receiveFormatElement.unFormat(rMessage, context);
					} catch (Exception ee) {
						throw new EMPException("SendToCICSAction failed! Unformat data Error:" + ee.getMessage());
					}
				}
				// rsHostCode must have been filled in by the receive format; if it is absent, null
				// is logged and returned.
				String ret = (String) context.getDataValue("rsHostCode");
				if (!succFlag.equals(ret)) {
					// When success is configured as something other than 0, a host code of 0
					// becomes -1 so it cannot pass for success. Example: with succFlag 0000 and a
					// host reply of 0, the action returns -1.
					if ("0".equals(ret)) {
						ret = "-1";
					}

					if (!"0".equals(ret)) {
						EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
								"Error message from CICS Host: " + ret, null);
					}
				}
				// The host code is returned whether or not it matched succFlag; only the log line
				// marks a mismatch.
				return ret;
			} else {
				throw new EMPException(
						"SendToCICSAction failed! CICSResource " + resourceId
								+ " not defined!");
			}
		} else {
			throw new EMPException(
					"SendToCICSAction failed! resourceID should be defined!");
		}

	}

}
