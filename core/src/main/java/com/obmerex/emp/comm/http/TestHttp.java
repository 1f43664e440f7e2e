/*
 * Runs a manual test of HttpCommService against a local socket. main starts a server thread on
 * port 9807, then sends "Test" with a 10000 ms timeout. The server accepts one connection, never
 * reads or writes, and holds it open for about 201 seconds. The client therefore gets no reply
 * within its timeout.
 */
package com.obmerex.emp.comm.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class TestHttp implements Runnable {
	 private static int SOCKET_PORT = 9807; // you may change this
	 private static int SOCKET_TIMEOUT = 20000;	// you may change this
	 public static void main(String a[]){
	 	Thread thread = new Thread(new TestHttp());
	 	thread.start();	 	
	 	HttpCommService httpService = new HttpCommService();
		// Points at the local server started just above.
		httpService.setHttpURL("http://127.0.0.1:9807/");
		try {
			// No reply is ever written, so this exercises the timeout path; any exception is only
			// printed.
			httpService.sendAndWait("Test",10000);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	 }
	 public void run(){
	 	System.out.println("Start server.");
	     Socket client = null;
		 ServerSocket server = null;
		
		try{
			server = new ServerSocket(SOCKET_PORT);
		    System.out.println("Server created.");
		    System.out.println("Listen on " 
		                                + SOCKET_PORT + ".");
		}catch(SocketException e){
			server = null;
		    System.out.println(e.toString()); 
		    e.printStackTrace();
		    // Ends the whole JVM if the port cannot be bound.
		    System.exit(1); 
		}catch(IOException e){
			server = null;
		    System.out.println(e.toString()); 
		    e.printStackTrace();
		    System.exit(1); 
		}
		
		boolean flagRun = true;
		
		try{
			// Accepts exactly one connection; no further clients are served.
			client = server.accept();
		    System.out.println("---------------\nNew connection");
		    System.out.println(new Date());
		    System.out.println(client.getInetAddress().toString() + ":" 
		                                    + client.getPort());
		    OutputStream output = null;
		    flagRun = true;
		     	 	
		 	// iCount runs from 0 to 200, giving 201 one-second sleeps of about 201 s with the
		 	// socket idle, well past the client's 10 s timeout.
		 	int iCount = 0;
		 //进入收报模拟
		 do{
			 Thread.sleep(1000);
			 System.out.print(".");
			  iCount ++;
		}while(iCount <= 200);	// 超时
		
		    client.close();
		    server.close();
		}catch(Exception e){
			System.out.println(e.toString());
			e.printStackTrace();
			try{
			    // Closes the accepted socket if an error occurred before the normal close.
			    if(client != null)client.close();
			}catch(Exception eClosed){}    
			client = null;
	    }				
	 }
}
