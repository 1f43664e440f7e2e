/*
 * Manages one gateway session that sends ECI program calls to a CICS server; callers configure it
 * through setters before opening it. establishConnection creates the JavaGateway and moves the
 * status string from null or closed to opened; it runs directly, through ccOpen, or through
 * initInstance when automatic connection is on. ccSendReceive then encodes text into a
 * space-filled comm area, flows a synchronous request and returns the reply in a CCMessage. The
 * shared status field decides what each call may do: sending needs opened, opening acts only from
 * null or closed, and closing acts only when not closed. terminate closes the session and clears
 * the settings, and cloneCICSConnection copies the settings into a new instance.
 */
package com.obmerex.emp.comm.CICS;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

import java.io.IOException;

public class CICSConnection extends EMPService
{

	public static final String COMPID = "->CICS";

	private String gatewayName = null;

	private String serverName = null;

	private String userId = null;

	private String password = null;

	private String programName = null;

	private String transactionId = null;

	/**
	 * Null before the first open and after terminate. ccSendReceive switches it to a temporary
	 * value during a call and back to opened afterwards, except that rc 61444 leaves it closed.
	 */
	private String status = null;

	private String codePage = null;

	private int gatewayPort = 0;

	private int establishSessionRetries = 0;

	private long timeBetweenRetries = 0;

	/**
	 * Reset to establishSessionRetries every time a connection opens; no method in this class
	 * decrements it.
	 */
	private int establishSessionCounter = 0;

	private int commAreaLength = 0;

	private boolean synchronousTx = false;

	private boolean automaticConnection = false;

	private JavaGateway gateway = null;

	/**
	 * Compared against codePage, so an empty code page falls back to the platform default charset,
	 * just as null does.
	 */
	protected static String STR = "";

	protected static String SPACE = " ";

	public CICSConnection()
	{
		super();
	}

	public CICSConnection(String aName) throws IOException
	{
		super.setName(aName);
	}

	public void setAutomaticConnectionEstablishment(boolean autoEst)
	{
		automaticConnection = autoEst;
	}

	public void setCodePage(String name)
	{
		codePage = name;
	}

	public void setEstablishSessionCounter(int value)
	{
		this.establishSessionCounter = value;
	}

	public void setEstablishSessionRetries(int retries)
	{
		establishSessionRetries = retries;
	}

	public void setGatewayName(String aName)
	{
		gatewayName = aName;
	}

	public void setGatewayPort(int aPort)
	{
		gatewayPort = aPort;
	}

	public void setInUse(boolean aBool)
	{
		used = aBool;
	}

	public void setPassword(String aPassword)
	{
		password = aPassword;
	}

	public void setProgramName(String aProgram)
	{
		programName = aProgram;
	}

	public void setServerName(String aName)
	{
		serverName = aName;
	}

	public void setSynchronousMode(boolean synchronous)
	{
		synchronousTx = synchronous;
	}

	public void setTimeBetweenRetries(long time)
	{
		timeBetweenRetries = time;
	}

	public void setTransactionId(String aId)
	{
		transactionId = aId;
	}

	public void setUserId(String aUser)
	{
		userId = aUser;
	}

	public void setCommAreaLength(int commAreaLength)
	{
		this.commAreaLength = commAreaLength;
	}

	public boolean isFree()
	{
		return !used;
	}

	public boolean isOffline()
	{
		return status.equals(CLOSED);
	}

	/**
	 * Any failure from establishConnection is rethrown as an EMPException that carries only the
	 * original message text.
	 */
	public void ccOpen() throws EMPException
	{
		try
		{
			establishConnection();
		}
		catch (Exception e)
		{
			throw new EMPException(e.getMessage());
		}
	}

	public void ccClose() throws EMPException
	{
		try
		{
			closeConnection();
		}
		catch (Exception e)
		{
			throw new EMPException(e.getMessage());
		}
	}

	/**
	 * Throws before touching the gateway unless status is opened and synchronous mode is on.
	 * aTimeout is in milliseconds and is cut to whole seconds for the ECI timeout; for example,
	 * 2500 becomes 2.
	 */
	public CCMessage ccSendReceive(String aString, long aTimeout)
			throws EMPException
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"ccSendReceive method begins.", null);

		int rc = 0;
		byte[] commArea = null;
		ECIRequest eciReq = null;
		CCMessage ccMessage = null;

		if (!status.equals(OPENED))
		{
			throw new EMPException("CICSConnection invalid request: "
					+ "Session status is: " + status);
		}

		if (!synchronousTx)
		{
			throw new EMPException("CICSConnection invalid request: "
					+ "The synchronous mode is set to false.");
		}

		try
		{
			byte[] bytes = null;
			// An unknown charset name throws UnsupportedEncodingException, which the catch below
			// reports as an EMPException.
			if ((this.codePage != null) && (!this.codePage.equals(STR)))
			{
				bytes = aString.getBytes(this.codePage);
			}
			else
			{
				bytes = aString.getBytes();
			}

			// The comm area is sized to the encoded payload, not to commAreaLength, so the copy
			// below overwrites every padding space; a 5-byte request gets a 5-byte area.
			commArea = initCommArea(bytes.length);
			System.arraycopy(bytes, 0, commArea, 0, bytes.length);

			// call type 1: synchronous ECI call
			eciReq = new ECIRequest(1, serverName, userId,
					password, programName, transactionId, commArea);

			eciReq.setECITimeout((short) (aTimeout / 1000));
			eciReq.setCommareaOutboundLength(true);

			// The outbound length equals the payload length, so exactly the request bytes are
			// sent.
			eciReq.setCommareaOutboundLength(bytes.length);

			// While the request is in flight, status is not opened, so a second ccSendReceive on
			// this instance is rejected by the check above.
			status = DATA_SENTED;
			if ((rc = gateway.flow(eciReq)) != 0)
			{
				// 61444: the gateway session is no longer valid
				if (rc == 61444)
				{
					status = CLOSED;
				}
				else
				{
					status = ERROR_RECEIVED;
				}
				throw new Exception("CICSConnection Error: " + rc
						+ " when trying to send the ECI request.");
			}
			status = DATA_RECEIVED;

			ccMessage = createReceivedStruct();
			ccMessage.setDataSent(true);
			ccMessage.setReceiveRC(rc);
			// This literal text remains the reply only when the gateway reports no inbound data.
			ccMessage.setDataReceived("dataReceived");

			int len = eciReq.getInboundDataLength();
			if (len > 0)
			{
				// Reads len bytes from the start of the comm area, which the flow call filled with
				// the reply, and decodes them with the platform default charset.
				ccMessage.setDataReceived(new String(commArea, 0, len));

			}

		}
		catch (Exception e)
		{
			// After rc 61444, status stays closed so that establishConnection can reopen later.
			// Any other failure returns the session to opened, including encoding errors, where rc
			// is still 0.
			if (rc != 61444)
			{
				status = OPENED;
			}
			throw new EMPException(e.getMessage());
		}

		status = OPENED;
		return ccMessage;
	}

	/**
	 * Every field starts reset, so receiveRC is 0 rather than CCMessage's default of -1.
	 */
	private CCMessage createReceivedStruct()
	{
		CCMessage message = new CCMessage();

		message.setDataSent(false);
		message.setTimeout(false);
		message.setDataReceived(null);
		message.setReceiveRC(0);

		return message;
	}

	public void establishConnection() throws EMPException
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"Establishing connection to CICS Server " + serverName + "...",
				null);

		// Does nothing when the session is already opened, so repeated calls keep the existing
		// gateway.
		if (status == null || status.equals(CLOSED))
		{
			try
			{
				gateway = new JavaGateway(gatewayName, gatewayPort);
				status = OPENED;
				setEstablishSessionCounter(establishSessionRetries);
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
						"Connection established.", null);
			}
			catch (Exception e)
			{

				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
						"Exception trying to establish the connection: "
								+ e.toString(), null);
				// Setting closed here lets a later call attempt the open again.
				status = CLOSED;

				throw new EMPException("CICSConnection failed in "
						+ "establishConnection(): "
						+ "Exception trying to establish the connection: "
						+ e.toString());
			}
		}
	}

	/**
	 * An IOException from gateway.close propagates before status changes, so the status stays as
	 * it was.
	 */
	public void closeConnection() throws java.io.IOException
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"Closing communication.", null);
		if (!status.equals(CLOSED))
		{
			gateway.close();
			status = CLOSED;
		}

	}

	/**
	 * Returns a new array of the given length filled with space characters. The loop ends only
	 * when a write past the end throws, and the catch returns the array; a length of 0 returns an
	 * empty array on the first write. A negative length throws NegativeArraySizeException, because
	 * the allocation sits outside the try.
	 */
	public byte[] initCommArea(int commAreaLength)
	{
		byte[] commData = new byte[commAreaLength];

		// fills with spaces until the index runs past the end of the array
		try
		{
			int i = 0;
			while (true)
				commData[i++] = ' ';
		}
		catch (Exception e)
		{
			return commData;
		}
	}

	/**
	 * Opens only when automatic connection is enabled. EMPException passes through unchanged;
	 * anything else marks the session closed and is wrapped.
	 */
	protected void initInstance() throws EMPException
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"Starting initInstance method.", null);
		if (automaticConnection)
		{
			try
			{
				establishConnection();
			}
			catch (EMPException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				status = CLOSED;
				throw new EMPException("CICSConnection failed in initInstance():"
						+ e.toString());
			}
		}
	}

	/**
	 * Errors while closing are only logged, so the fields below are always cleared. Afterwards the
	 * instance needs new settings before it can open again; codePage and commAreaLength are kept.
	 */
	public void terminate()
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"Terminating connection..", null);
		try
		{
			closeConnection();
		}
		catch (Exception e)
		{
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
					"Exception closing the session: " + e.toString(), null);
		}
		gateway = null;
		automaticConnection = false;
		gatewayName = null;
		gatewayPort = 0;
		serverName = null;
		userId = null;
		password = null;
		programName = null;
		transactionId = null;
		status = null;
		used = false;
	}

	/**
	 * Copies the settings, including the retry values and counter, into a new instance, then runs
	 * initInstance so the copy opens its own gateway when automatic connection is on. The copy
	 * starts with its own null status and no gateway.
	 */
	public CICSConnection cloneCICSConnection() throws Exception
	{
		CICSConnection newCICS = new CICSConnection();
		newCICS.setName(this.getName());
		newCICS.setGatewayName(this.gatewayName);
		newCICS.setGatewayPort(this.gatewayPort);
		newCICS.setServerName(this.serverName);
		newCICS.setUserId(this.userId);
		newCICS.setPassword(this.password);
		newCICS.setProgramName(this.programName);
		newCICS.setSynchronousMode(this.synchronousTx);
		newCICS.setCommAreaLength(this.commAreaLength);
		newCICS.initCommArea(this.commAreaLength);
		newCICS.setTransactionId(this.transactionId);
		newCICS.setCodePage(this.codePage);
		newCICS.setAutomaticConnectionEstablishment(this.automaticConnection);
		newCICS.setEstablishSessionRetries(this.establishSessionRetries);
		newCICS.setEstablishSessionCounter(this.establishSessionCounter);
		newCICS.setTimeBetweenRetries(this.timeBetweenRetries);

		try
		{
			newCICS.initInstance();
		}
		catch (EMPException e)
		{
			throw e;
		}

		return newCICS;
	}

	/**
	 * Renders the settings as an XML-like element. String settings are left out when null, while
	 * the port, numeric and boolean settings are always written.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("<CICSConnection ");

		buffer.append("id=\"" + getName() + "\" ");
		buffer.append("gatewayName=\"" + gatewayName + "\" ");
		buffer.append("gatewayPort=\"" + String.valueOf(gatewayPort) + "\" ");
		if (serverName != null)
		{
			buffer.append("serverName=\"" + serverName + "\" ");
		}
		if (userId != null)
		{
			buffer.append("userId=\"" + userId + "\" ");
		}
		if (password != null)
		{
			buffer.append("password=\"" + password + "\" ");
		}
		if (programName != null)
		{
			buffer.append("programName=\"" + programName + "\" ");
		}
		if (synchronousTx)
		{
			buffer.append("synchronousMode=\"enabled\" ");
		}
		else
		{
			buffer.append("synchronousMode=\"disabled\" ");
		}
		Integer commAreaValue = new Integer(commAreaLength);
		buffer.append("commAreaLength=\"" + commAreaValue.toString() + "\" ");
		if (transactionId != null)
		{
			buffer.append("transactionId=\"" + transactionId + "\" ");
		}
		if (codePage != null)
		{
			buffer.append("codePage=\"" + codePage + "\" ");
		}
		if (automaticConnection)
		{
			buffer.append("automaticConnectionEstablishment=\"enabled\" ");
		}
		else
		{
			buffer.append("automaticConnectionEstablishment=\"disabled\" ");
		}
		Integer establishRetries = new Integer(establishSessionRetries);
		buffer.append("establishSessionRetries=\""
				+ establishRetries.toString() + "\" ");
		Long timeRetries = new Long(timeBetweenRetries);
		buffer.append("timeBetweenRetries=\"" + timeRetries.toString() + "\" ");
		buffer.append("/>");

		return buffer.toString();
	}

	/**
	 * Status values are compared with equals. The sent, received and error values exist only while
	 * ccSendReceive is running, because both its success and failure paths end in opened or
	 * closed.
	 */
	public static String DATA_SENTED = "dataSented";

	public static String CLOSED = "closed";

	public static String DATA_RECEIVED = "dataReceived";

	public static String ERROR_RECEIVED = "errorReceived";

	public static String OPENED = "opened";

	/**
	 * Set through setInUse and read inversely by isFree; terminate resets it to false.
	 */
	private boolean used = false;
}
