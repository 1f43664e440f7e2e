package com.obmerex.emp.tcpip;

import java.net.Socket;

/**
 * ListenPort both implements this and relays each event to its own registered listeners.
 */
public interface SocketListener {
	/**
	 * Call-back method: a new socket has been accepted.
	 */
	public void newSocketAccepted(Socket aSocket);

	/**
	 * Call-back method: a socket has been closed.
	 * 
	 * @param socket The closed socket.
	 */
	public void socketClosed(Socket socket);
}
