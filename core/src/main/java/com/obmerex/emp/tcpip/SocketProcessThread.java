package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads the packages of one accepted socket and hands each to the listen port. With keepAlive it
 * goes on reading until the peer closes the socket; otherwise one package is read. A pooled thread
 * then waits for its next socket.
 */
public class SocketProcessThread implements Runnable {

	private static int threadCount = 0;

	ListenPort parent;

	private Socket socket;

	private CommProcessor commProcessor;

	private boolean keepAlive;

	private SocketListener socketListener;

	private boolean pooledThread = false;

	private volatile boolean beFree = true;

	private volatile boolean stop = false;

	private Thread thread;

	private final Object socketSync = new Object();

	public SocketProcessThread(Socket socket, CommProcessor commProcessor, ListenPort parent, boolean keepAlive) {
		this.socket = socket;
		this.commProcessor = commProcessor;
		this.parent = parent;
		this.keepAlive = keepAlive;
	}

	/**
	 * Gives a new socket to this (idle, pooled) thread.
	 */
	public void processSocket(Socket aSocket) {
		synchronized (socketSync) {
			socket = aSocket;
			socketSync.notifyAll();
		}
	}

	public void startUp() {
		synchronized (SocketProcessThread.class) {
			threadCount++;
			// thread names must differ: access controllers keep per-request state by thread name
			thread = new Thread(this, "EMP Socket Process Thread [" + parent.getPort() + "]-" + threadCount);
		}
		thread.setDaemon(true);
		thread.start();
	}

	public void terminate() {
		stop = true;
		synchronized (socketSync) {
			closeSocket(socket);
			socketSync.notifyAll();
		}
	}

	public void run() {
		try {
			while (!stop) {
				Socket aSocket;
				synchronized (socketSync) {
					while (socket == null && !stop)
						socketSync.wait();
					aSocket = socket;
				}
				if (stop)
					break;
				process(aSocket);
				if (!pooledThread)
					break;
				synchronized (socketSync) {
					socket = null;
				}
				beFree = true;
				parent.socketProcessThreadFree(this);
			}
		} catch (InterruptedException e) {
		} finally {
			parent.socketProcessThreadEnd(this);
		}
	}

	private void process(Socket aSocket) {
		try {
			InputStream in = aSocket.getInputStream();
			do {
				byte[] pkg = commProcessor.readPackage(in);
				parent.newPackageReceived(pkg, aSocket);
			} while (keepAlive && !stop);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.DEBUG, 0, "Socket " + aSocket.getRemoteSocketAddress() + " ends: " + e);
		} finally {
			closeSocket(aSocket);
			if (socketListener != null)
				socketListener.socketClosed(aSocket);
		}
	}

	private void closeSocket(Socket aSocket) {
		if (aSocket != null) {
			try {
				aSocket.close();
			} catch (IOException e) {
			}
		}
	}

	public void setSocketListener(SocketListener socketListener) {
		this.socketListener = socketListener;
	}

	public void setCommProcessor(CommProcessor commProcessor) {
		this.commProcessor = commProcessor;
	}

	public void setPooledThread(boolean pooledThread) {
		this.pooledThread = pooledThread;
	}

	public boolean isBeFree() {
		return beFree;
	}

	public void setBeFree(boolean beFree) {
		this.beFree = beFree;
	}
}
