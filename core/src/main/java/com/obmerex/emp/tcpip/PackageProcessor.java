package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPException;

import java.net.Socket;

/**
 * 
 * A call-back interface that allows a user object defines how to processing
 * a new coming package. This interface is implemented by actions to process 
 * a request package sent from another side.
 * 
 *<p>
 * It defines the business the server do to response a client request. Before
 * this call-back is called, the ListenThread can do some preliminary processing
 * checkings. Then the the workerThread call this method by calling the 
 * processNewPackage() method for its call-back object. The call-back object
 * assemblies the context of a service and then perform a real service
 * processing.
 * 
 */
public interface PackageProcessor {
	/**
	 * Call-back method: do service processing for the package
	 */
	public byte[] processNewPackage(byte[] aPackage, TCPIPService connection, Socket socket) throws EMPException;

	/**
	 * Call-back method: identity if it is a request package
	 */
	public boolean isRequestPackage(byte[] aPackage);
}
