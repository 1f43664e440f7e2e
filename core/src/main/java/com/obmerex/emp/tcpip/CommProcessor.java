package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface has two method. One reads a input stream and
* returns a package defined by the implementor; another wraps
* a message into a package according to its protocol.
 *
 */
public interface CommProcessor {
	/**
	 * Reads one whole package from the stream and returns it without its framing.
	 */
	public byte[] readPackage(InputStream is)throws IOException , EMPException;
	/**
	 * ListenPort uses this to frame its reject message before writing it to the socket.
	 */
	public byte[] wrapMessagePackage(byte[] message);
}
