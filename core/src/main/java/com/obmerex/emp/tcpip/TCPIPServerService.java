/*
 * Server-side TCP/IP service that listens on ports and, when keepAlive is set and connect-to-host
 * templates exist, opens connections back to each client host. newSocketAccepted clones every
 * template, points the copy at the client's address and stores the copies in connectToInfos, and
 * socketClosed removes and terminates them. send(msg, socket) either writes a wrapped package
 * straight to the client socket or forwards the message through a connection back to that host.
 * sendAndWait picks templates in turn, startUp wires the listen ports to this object, and
 * terminate stops the ports and every stored connection.
 */
package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TCPIPServerService extends TCPIPService implements
		SocketListener {

	/** Connections back to each client, keyed by the client's host address */
	private Map connectToInfos = Collections.synchronizedMap(new HashMap());

    
	/* * (non-Javadoc)
     * 
     * @see com.obmerex.emp.tcpip.SocketListener#newSocketAccepted(java.net.Socket) */
	public void newSocketAccepted(Socket socket) {

		if (keepAlive) {

			if (connectToHosts != null && connectToHosts.size() > 0) {

				String remoteHostAddr = socket.getInetAddress().getHostAddress();
 
				// Keyed by address, not port, so a second socket from the same host reuses the
				// existing connections.
				if (connectToInfos.get(remoteHostAddr) != null)
					return;

				Object[] cons = new Object[connectToHosts.size()];

				EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0,
						"Do connect to Client " + remoteHostAddr);

				for (int i = 0; i < connectToHosts.size(); i++) {
					ConnectToHost connect = (ConnectToHost) connectToHosts
							.get(i);
					// Cloning leaves the shared template's address untouched; only the copy is
					// retargeted to the client.
					ConnectToHost nConnect = (ConnectToHost) connect.clone();
					nConnect.setHostAddr(remoteHostAddr);
					cons[i] = nConnect;
				}
				
				connectToInfos.put(remoteHostAddr, cons); 
				
			}
		}
	}
	
	/* * (non-Javadoc)
     * 
     * @see com.obmerex.emp.tcpip.SocketListener#socketClosed(java.net.Socket) */
	public void socketClosed(Socket socket) {

		if (keepAlive) {
			if (connectToHosts != null && connectToHosts.size() > 0) {

				String remoteHostAddr = socket.getInetAddress().getHostAddress();
				
				EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0,
						"Client connection closed! "+remoteHostAddr); 
						
				// Removing before terminating lets a later accept from the same host build a fresh
				// entry; null slots are skipped because send()-made entries fill only slot 0.
				Object[] cons = (Object[]) connectToInfos.remove(remoteHostAddr);
				if (cons != null) {
					for (int k = 0; k < cons.length; k++) {
						if (cons[k] != null)
							((ConnectToHost) cons[k]).terminate();
					}
				}
				
			}
		}
	}

    public void initialize() {
    }

    /**
     * Round-robin over the templates, synchronized so concurrent callers advance curConnectToIdx
     * consistently; with three templates the index runs 0, 1, 2, 0. At least one template is
     * required.
     */
    private synchronized ConnectToHost nextConnectToHost() {
    	ConnectToHost connection = (ConnectToHost) connectToHosts.get(this.curConnectToIdx);
    	curConnectToIdx ++;
    	if(curConnectToIdx>=connectToHosts.size()) curConnectToIdx = 0;
    	return connection;
    }
    
    public byte[] sendAndWait(Object identity ,byte[] msg, int timeOut) throws IOException, EMPException
    {
    	// When ports listen and the mode is not dual, the reply arrives through a listen port, so
    	// the message is only sent here and receive waits for it by identity; otherwise the
    	// connection reads its own reply.
    	if (listenPorts.size() > 0  && !dual)
    	{
    		ConnectToHost connection = nextConnectToHost();
    		connection.send(msg);
    		return receive(identity, timeOut);
    	}
    	else
    	{
    		ConnectToHost connection = nextConnectToHost();
    		return connection.sendAndWait(msg, timeOut);
    	}
    }
    
    public void send(byte[] msg)
        throws IOException, EMPException
    {
    	// With no socket there is no client to answer, so this overload always throws and callers
    	// use send(msg, socket).
    	throw new EMPException("Server TCPIP service, send is not allowed!");
    }
    /**
     * @param msg
     * @param socket
     * @throws java.io.IOException
     * @throws com.obmerex.emp.core.EMPException
     */
    public void send(byte[] msg, Socket socket)
            throws IOException, EMPException {
    	
        OutputStream out = socket.getOutputStream();
        
    	/**如果为单工模式或未使用连接服务器方式，将包装好主机头的数据包发送出去*/
    	if(dual||(connectToHosts.size()==0))
    	{
	        byte[] sendMsg = commProcessor.wrapMessagePackage(msg);
	        out.write(sendMsg);
        }
        else		/**双工模式，只发送一条消息报文（不包装主机头）与主机建立连接，将收到的结果报文返回客户端*/
        {
        	/// TODO 如果有多个connecttoHost，方法需要进一步适应，如findIdle方法、waitRspIdentity
        	if(keepAlive){
	        	String remoteHostAddr = socket.getInetAddress().getHostAddress();
	        	// A host with no entry gets one here, holding a single clone of the first template
	        	// in slot 0.
	        	if(connectToInfos.get(remoteHostAddr) == null){ 
	        		ConnectToHost aConto = (ConnectToHost) this.connectToHosts.get(0);
	        		aConto = (ConnectToHost) aConto.clone();
	        		aConto.setHostAddr(remoteHostAddr);  

	        		aConto.send(msg);
        				
	        		Object[] cons = new Object[connectToHosts.size()];

	        		cons[0] = aConto;
	        		connectToInfos.put(remoteHostAddr, cons);
	        		return;
	        	}
	        	else
	        	{
	        		Object[] cons = (Object[]) connectToInfos.get(remoteHostAddr); 
	
	        		// Only slot 0 is used, whatever the number of templates.
	        		ConnectToHost connect = (ConnectToHost) cons[0];
	        			
	        		connect.send(msg);
	        	}
        	}
	        else
	        {
	        	String remoteHostAddr = socket.getInetAddress().getHostAddress();
	        	
	        	// Without keepAlive each message goes through a new clone aimed at the client,
	        	// which is not stored.
	        	ConnectToHost aConto = (ConnectToHost) this.connectToHosts.get(0);
        		aConto = (ConnectToHost) aConto.clone();
        		aConto.setHostAddr(remoteHostAddr);  
	        	
	        	aConto.send(msg);
	        }        
        }
    }
    public void startUp() {

        for (int i = 0; i < listenPorts.size(); i++) {
            ListenPort listenPort = (ListenPort) listenPorts.get(i);
            listenPort.commProcessor = commProcessor;
            listenPort.packageReceiver = this;
            listenPort.setKeepAlive(keepAlive);
            // The port is wired before startUp so that its first packages and socket events
            // already reach this object.
            listenPort.addSocketListener(this);
            listenPort.startUp();
        }
        
        for (int i=0;i<this.connectToHosts.size();i++)
        {
            ConnectToHost con = (ConnectToHost) connectToHosts.get(i);
            con.setCommProcessor(commProcessor);
        }
    }

    public void terminate() {
        for (int i = 0; i < listenPorts.size(); i++) {
            ListenPort listenPort = (ListenPort) listenPorts.get(i);
            listenPort.terminate();
        }
        
        // Keys are copied to an array so the loop does not walk the live synchronized key set;
        // entries stay in the map.
        Object[] keys = connectToInfos.keySet().toArray();
       
		for (int i = 0; i < keys.length; i++) {

			Object[] cons = (Object[]) connectToInfos.get(keys[i]);
			
			if (cons != null) {
				for (int k = 0; k < cons.length; k++) {
					ConnectToHost connect = (ConnectToHost) cons[k];
					// entries created in send() only fill the first slot
					if (connect != null)
						connect.terminate();
				}
			}
		}
	}
}
