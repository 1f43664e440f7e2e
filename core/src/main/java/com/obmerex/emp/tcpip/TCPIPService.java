package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A TCP/IP service: sends packages through its connect-to hosts and receives packages on its
 * listen ports. A received package is a request for the package processor when the processor
 * says so; otherwise it is kept as a reply for receive().
 */
public class TCPIPService implements PackageReceiver {

	protected boolean keepAlive = false;

	/** true: the reply comes back on the socket the request was sent on */
	protected boolean dual = false;

	protected List connectToHosts = new ArrayList();

	protected List listenPorts = new ArrayList();

	protected int curConnectToIdx = 0;

	protected CommProcessor commProcessor;

	protected PackageProcessor packageProcessor;

	protected PackageIdentity packageIdentity;

	/** received packages that are not requests, waiting for receive() */
	private List receivedPackages = new LinkedList();

	/**
	 * Starts the service as a client.
	 */
	public void initialize() {
		startUp();
	}

	public void startUp() {
		for (int i = 0; i < listenPorts.size(); i++) {
			ListenPort listenPort = (ListenPort) listenPorts.get(i);
			listenPort.commProcessor = commProcessor;
			listenPort.packageReceiver = this;
			listenPort.setKeepAlive(keepAlive);
			listenPort.startUp();
		}
		for (int i = 0; i < connectToHosts.size(); i++) {
			((ConnectToHost) connectToHosts.get(i)).setCommProcessor(commProcessor);
		}
	}

	public void terminate() {
		for (int i = 0; i < listenPorts.size(); i++) {
			((ListenPort) listenPorts.get(i)).terminate();
		}
		for (int i = 0; i < connectToHosts.size(); i++) {
			((ConnectToHost) connectToHosts.get(i)).terminate();
		}
	}

	private synchronized ConnectToHost nextConnectToHost() throws EMPException {
		if (connectToHosts.size() == 0)
			throw new EMPException("No host to connect to in TCPIPService!");
		if (curConnectToIdx >= connectToHosts.size())
			curConnectToIdx = 0;
		return (ConnectToHost) connectToHosts.get(curConnectToIdx++);
	}

	public void send(byte[] msg) throws IOException, EMPException {
		nextConnectToHost().send(msg);
	}

	public void send(byte[] msg, Socket socket) throws IOException, EMPException {
		OutputStream out = socket.getOutputStream();
		out.write(commProcessor.wrapMessagePackage(msg));
		out.flush();
	}

	/**
	 * Sends msg and waits for its reply: on the same socket, or, with listen ports in simplex mode,
	 * on a listen port (matched by identity).
	 */
	public byte[] sendAndWait(Object identity, byte[] msg, int timeOut) throws IOException, EMPException {
		ConnectToHost connection = nextConnectToHost();
		if (listenPorts.size() > 0 && !dual) {
			connection.send(msg);
			return receive(identity, timeOut);
		}
		return connection.sendAndWait(msg, timeOut);
	}

	/**
	 * Waits up to timeOut ms for a received package that packageIdentity matches to identity (any
	 * package without a packageIdentity).
	 */
	public byte[] receive(Object identity, int timeOut) throws EMPException {
		long end = System.currentTimeMillis() + timeOut;
		synchronized (receivedPackages) {
			while (true) {
				for (int i = 0; i < receivedPackages.size(); i++) {
					byte[] pkg = (byte[]) receivedPackages.get(i);
					if (packageIdentity == null || packageIdentity.isTargetPackage(identity, pkg)) {
						receivedPackages.remove(i);
						return pkg;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new EMPException("Time out while waiting for the reply package!");
				try {
					receivedPackages.wait(left);
				} catch (InterruptedException e) {
					throw new EMPException("Interrupted while waiting for the reply package!", e);
				}
			}
		}
	}

	public void newPackageReceived(byte[] aPackage, Socket socket) {
		if (packageProcessor != null && packageProcessor.isRequestPackage(aPackage)) {
			try {
				packageProcessor.processNewPackage(aPackage, this, socket);
			} catch (EMPException e) {
				EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.ERROR, 0, "Failed to process the package!", e);
			}
			return;
		}
		synchronized (receivedPackages) {
			receivedPackages.add(aPackage);
			receivedPackages.notifyAll();
		}
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setDual(boolean dual) {
		this.dual = dual;
	}

	public void setCommProcessor(CommProcessor commProcessor) {
		this.commProcessor = commProcessor;
	}

	public void setPackageProcessor(PackageProcessor packageProcessor) {
		this.packageProcessor = packageProcessor;
	}

	public void setPackageIdentity(PackageIdentity packageIdentity) {
		this.packageIdentity = packageIdentity;
	}

	public void addConnectToHost(ConnectToHost connectToHost) {
		connectToHosts.add(connectToHost);
	}

	public void addListenPort(ListenPort listenPort) {
		listenPorts.add(listenPort);
	}
}
