package com.obmerex.emp.tcpip;

import java.net.Socket;

/**
 * To listen on new package sent by clients. It will be fired by a worker
 * when a new package is received.
 */
public interface PackageReceiver {
	/**
	 * ListenPort implements this by forwarding to its own packageReceiver field.
	 */
	public void newPackageReceived(byte[] aPackage , Socket socket);
}
