package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP/IP listener is the object that will listen on a TCP/IP port, hand
 * every accepted socket to a SocketProcessThread and notify the registered
 * socket listeners. It's maybe the first object in the network service cycle.
 * 
*/

public class ListenPort implements PackageReceiver, Runnable , SocketListener{
	protected int port = 0;
	protected boolean keepAlive = false;
	protected PackageReceiver packageReceiver;
	protected CommProcessor commProcessor;
	private ServerSocket socket;
	private boolean isStop = false;
	/**
	 * Created on the first addSocketListener. The fire methods do nothing while it is null.
	 */
	private List socketAcceptListeners;
	private Thread theThread;
	/**
	 * Guarded by socketProcessSync. It counts this socket before a worker is chosen, so every
	 * reject path has to decrement it again.
	 */
	private int currentConnections = 0;
	private Object socketProcessSync = new Object();
	protected int maxConnection = 10;
	protected int poolSize = 10;
	private boolean poolThread = true; // true means do use a thread pool
	/**
	 * Any value other than -1 that is not positive waits without limit.
	 */
	private long waitTime = 0; // -1, means do not wait, 0 means always wait, >0 means wait some mseconds
	private String rejectMessage = "System busy!";
	/** the local address to listen on; null listens on all addresses */
	private String bindAddr;
	private List threadPool;
	
	public ListenPort(){
        threadPool = new ArrayList();
	}
	/**
	 * Instantiates a new listen port with a port number.
	 *
	 * @param port The listen port.
	 */
	public ListenPort(int port){
		this.port = port;
        	threadPool = new ArrayList();
	}

	
	/**
	 * Only relays the event to the registered listeners.
	 */
	public void socketClosed(Socket socket){
		fireSocketClosedEvent(socket);
	}
	
	/**
	 * Called by the listen thread when a new socket is accepted.
	 * 
	 *@param aSocket The socket
	 */
	public void newSocketAccepted(Socket aSocket){
		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "New socket accept from " + aSocket.getRemoteSocketAddress());

		// Listeners hear of the socket before any limit check, even if it is then rejected.
		fireSocketAcceptEvent(aSocket);
		// This runs on the listen thread, so no further sockets are accepted while it waits here.
		// wait releases the lock, which lets socketProcessThreadFree notify.
		synchronized(socketProcessSync){
			long begin = System.currentTimeMillis();
			this.currentConnections ++;
			// After every wake-up, including an interrupted wait, the loop checks again for a free
			// or new thread.
			while (!isStop)
				if (poolThread){
					// Use a thread pool
					for (int i = 0 ; i < threadPool.size(); i ++){
						SocketProcessThread socketThread = (SocketProcessThread)threadPool.get(i);
						if (socketThread.isBeFree()){
							// The thread is marked busy while the lock is still held, so no other
							// socket can claim it.
							socketThread.setBeFree(false);
							socketThread.processSocket(aSocket);
							return;
						}
							
					}
					
					// The pool grows on demand up to poolSize. Threads are never created ahead of
					// time.
					if (threadPool.size() < poolSize){
						SocketProcessThread socketThread = new SocketProcessThread(aSocket , commProcessor , this , keepAlive);
						socketThread.setSocketListener(this);
						socketThread.setCommProcessor(commProcessor);
						socketThread.setPooledThread(true);
						socketThread.setBeFree(false);
						socketThread.parent = this;
						socketThread.startUp();
						threadPool.add(socketThread);
						return;
					}
					else{
						EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.WARNING, 0, "TCP/IP Listen on port [" + port + "] touch the max poolSize:" + poolSize);
						if (waitTime == -1){
							this.sendRejectMessage(aSocket);
							this.currentConnections --;
							return;
						}
						else{
							try{
									if ( waitTime <= 0)
										// wait forever
										socketProcessSync.wait();
									else{
										// wait given seconds 
										long cur = System.currentTimeMillis();
										// The time is measured from begin, so repeated wake-ups
										// share one budget. For example, with waitTime 5000, a
										// wake-up after 3000 waits only 2000 more.
										if ((cur - begin) > waitTime){
											this.sendRejectMessage(aSocket);
											this.currentConnections --;
											return;
										}
										else
											socketProcessSync.wait(waitTime - (cur - begin));
									}
							}
							catch(Exception e){}
						}
					}
				}
				else{// We will not use thread pool-, every new connection will get
					// a new thread.
					if (this.currentConnections <= maxConnection){
						SocketProcessThread socketThread = new SocketProcessThread(aSocket , commProcessor , this, keepAlive);
						socketThread.parent = this;
						socketThread.startUp();
						return;
					}
					else{
						EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.WARNING, 0, "TCP/IP Listen on port [" + port + "] touch the max connections:" + maxConnection);
						if (waitTime == -1){
							this.sendRejectMessage(aSocket);
							this.currentConnections --;
							return;
						}
						else{
							try{
									if ( waitTime <= 0)
										// wait forever
										socketProcessSync.wait();
									else{
										// wait given seconds 
										long cur = System.currentTimeMillis();
										if ((cur - begin) > waitTime){
											this.sendRejectMessage(aSocket);
											this.currentConnections --;
											return;
										}
										else
											socketProcessSync.wait(waitTime - (cur - begin));
									}
							}
							catch(Exception e){
							}
						}
					}
				}
			this.currentConnections --;
			try{ aSocket.close(); } catch(IOException e){}
		}
			
	}
	
	public void socketProcessThreadFree(SocketProcessThread socketThread){
		synchronized(socketProcessSync){

			// The woken accept only runs after this block releases the lock, so it sees the count
			// already decremented.
			socketProcessSync.notify(); 
			this.currentConnections --;
		}
	}
		
	public void socketProcessThreadEnd(SocketProcessThread socketThread){
		synchronized (socketProcessSync){
			// In pool mode the counter is not changed here. Only the pool entry is dropped.
			if (poolThread)
				threadPool.remove(socketThread);
			else
				this.currentConnections --;
			socketProcessSync.notify();
		}
	}
	
	/**
	 * Tells the listener to go (listen port for new socket). The port is bound before this returns.
	 */
	public void startUp(){
		try{
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "Listen thread listen at port: " + port);
			// A backlog of 0 lets ServerSocket use its default queue length.
			socket = new ServerSocket(port , 0, bindAddr == null ? null : InetAddress.getByName(bindAddr));
 		}
		catch (Exception e){
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.ERROR, 0, "Failed to listen on: " + port, e);
			return;
 		}
		theThread = new Thread(this);
		theThread.setName("EMP Listen Thread [" + port + "]");
		theThread.start();
	}

	/**
	 * Actually do the job that's listen/accept the socket.
	 */
	public void run(){
		while (!isStop){
			try{
				// accept blocks. Closing the socket in terminate makes it throw, which ends this
				// loop through the IOException branch.
				Socket aSocket = socket.accept();
				if (aSocket != null){
			    		aSocket.setReuseAddress(true);
					newSocketAccepted(aSocket);
				}
			} 
			catch (IOException e){
				EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.ERROR, 0, "Exception from ListenThread on port[" + port + "]", e);
				return;
			}
		}

	}
	
	/**
	 * Tells the listener to go down.
	 */
	public void terminate(){
    	isStop = true;
    	try{
			socket.close();
			synchronized (socketProcessSync) {
				socketProcessSync.notifyAll();
			}
    	}
		catch(Exception e){}
	    try{
        	// Working on a copy keeps the indices stable if socketProcessThreadEnd removes entries
        	// during termination.
        	Object[] sts = threadPool.toArray();
        	for (int i = 0 ; i < sts.length ; i ++){
            	SocketProcessThread thread = (SocketProcessThread)sts[i];
            	thread.terminate();
    		}	
		}
		catch(Exception e){}	
	}

	/**
	 * Adds a socket listener to the list.
	 *
	 * @param listener A new SocketListener.
	 */
	public void addSocketListener(SocketListener listener){
		if (socketAcceptListeners == null)
			socketAcceptListeners = new ArrayList();
		socketAcceptListeners.add(listener);
	}
	
	private void fireSocketAcceptEvent(Socket socket){
		if (socketAcceptListeners == null) return;
		for (int i = 0; i < socketAcceptListeners.size(); i ++){

			SocketListener listener = (SocketListener)socketAcceptListeners.get(i);
			listener.newSocketAccepted(socket);
		}
	 }

	private void fireSocketClosedEvent(Socket socket){
		if (socketAcceptListeners == null) return;
		for (int i = 0; i < socketAcceptListeners.size(); i ++){

			SocketListener listener = (SocketListener) socketAcceptListeners.get(i);
			listener.socketClosed(socket);
		}
	}

	/**
	 * Sets the keepAlive.
	 *
	 * @param keepAlive The keepAlive to set
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Sets the port.
	 *
	 * @param port The port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @see com.obmerex.emp.tcpip.PackageReceiver#newPackageReceived(byte[], Socket)
	 */
	public void newPackageReceived(byte[] aPackage, Socket socket) {
		// packageReceiver must be set before any package arrives.
		packageReceiver.newPackageReceived(aPackage , socket);
	}

	/**
	 * Returns the poolThread.
	 *
	 * @return boolean
	 */
	public boolean isPoolThread() {
		return poolThread;
	}

	/**
	 * Sets the poolThread.
	 *
	 * @param poolThread The poolThread to set
	 */
	public void setPoolThread(boolean poolThread) {
		this.poolThread = poolThread;
	}

	/**
	 * Returns the maxConnection.
	 *
	 * @return int
	 */
	public int getMaxConnection() {
		return maxConnection;
	}

	/**
	 * Sets the maxConnection.
	 *
	 * @param maxConnection The maxConnection to set
	 */
	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}
	
	private void sendRejectMessage(Socket socket){
		try{
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "ListenThread on port[" + port + "] reject new connection...");
			// The reject text uses the same framing as normal replies, so commProcessor must be
			// set.
			byte[] retMsg = commProcessor.wrapMessagePackage(rejectMessage.getBytes());
			OutputStream out = socket.getOutputStream();
			out.write(retMsg);
			// Closing a socket's output stream also closes the socket.
			out.close();
			socket.close();
		}
		catch(Exception e){
			EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "ListenThread on port[" + port + "] failed to send reject Message!");
			try{ socket.close(); } catch(IOException ce){}
		}
	}

	/**
	 * Gets the poolSize.
	 * @return Returns a int
	 */
	public int getPoolSize() {
		return poolSize;
	}
	/**
	 * Sets the poolSize.
	 * @param poolSize The poolSize to set
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	/**
	 * Gets the rejectMessage.
	 * @return Returns a String
	 */
	public String getRejectMessage() {
		return rejectMessage;
	}
	/**
	 * Sets the rejectMessage.
	 * @param rejectMessage The rejectMessage to set
	 */
	public void setRejectMessage(String rejectMessage) {
		this.rejectMessage = rejectMessage;
	}
	/**
	 * Returns the waitTime.
	 * 
	 * @return long
	 */
	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * Sets the waitTime.
	 * 
	 * @param waitTime
	 *            The waitTime to set
	 */
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}
	
	/**
	 * Returns the currentConnections.
	 * @return int
	 */
	public int getCurrentConnections() {
		return currentConnections;
	}
	
	/**
	 * @return keepAlive
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setBindAddr(String bindAddr) {
		this.bindAddr = bindAddr;
	}

	/**
	 * @return port
	 */
	public int getPort() {
		return port;
	}
}
