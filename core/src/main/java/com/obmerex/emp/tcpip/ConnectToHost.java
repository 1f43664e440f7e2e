/*
 * Sends packages to one host and port over a socket that getSocket opens on demand, framing each
 * package with the CommProcessor. sendAndWait reads the framed reply on the same socket. An
 * IOException always closes the socket. Without keepAlive the socket is also closed after every
 * call, so the next call reconnects. commProcessor has to be set before any send.
 */
package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to a host: sends framed packages and, for sendAndWait, reads the framed reply on
 * the same socket. Without keepAlive the socket is closed after each exchange.
 */
public class ConnectToHost implements Cloneable {

	private String hostAddr;

	private int port;

	private boolean keepAlive = false;

	private CommProcessor commProcessor;

	private Socket socket;

	public ConnectToHost() {
	}

	public ConnectToHost(String hostAddr, int port) {
		this.hostAddr = hostAddr;
		this.port = port;
	}

	private Socket getSocket() throws IOException {
		// Reconnects when there is no socket or the socket is closed. With keepAlive, one socket
		// serves successive calls.
		if (socket == null || socket.isClosed())
			socket = new Socket(hostAddr, port);
		return socket;
	}

	private void write(byte[] msg) throws IOException {
		OutputStream out = getSocket().getOutputStream();
		out.write(commProcessor.wrapMessagePackage(msg));
		out.flush();
	}

	/**
	 * Synchronizing on this object keeps one caller's write from interleaving with another
	 * caller's reply read in sendAndWait.
	 */
	public synchronized void send(byte[] msg) throws IOException, EMPException {
		try {
			write(msg);
		} catch (IOException e) {
			terminate();
			throw e;
		}
		if (!keepAlive)
			terminate();
	}

	public synchronized byte[] sendAndWait(byte[] msg, int timeOut) throws IOException, EMPException {
		try {
			write(msg);
			// The socket exists here because write just obtained it. timeOut is in milliseconds
			// for each read of the reply, and 0 waits without limit.
			socket.setSoTimeout(timeOut);
			return commProcessor.readPackage(socket.getInputStream());
		} catch (IOException e) {
			terminate();
			throw e;
		} finally {
			// Without keepAlive the socket is closed even after a successful read.
			if (!keepAlive)
				terminate();
		}
	}

	public synchronized void terminate() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	public Object clone() {
		try {
			ConnectToHost connect = (ConnectToHost) super.clone();
			// The clone shares host, port and processor but opens its own socket. Without this
			// reset both copies would share one socket.
			connect.socket = null;
			return connect;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void setHostAddr(String hostAddr) {
		this.hostAddr = hostAddr;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setCommProcessor(CommProcessor commProcessor) {
		this.commProcessor = commProcessor;
	}
}
