/*
 * Checks JMX remote connection credentials against one user name and password pair held in mutable
 * fields, which default to "emp" and are replaced by the constructor arguments. authenticate
 * requires a two-element String array with non-null entries and then compares both entries
 * exactly. Each failed check calls authenticationFailure, which always throws SecurityException,
 * so control never continues past a failed check. On success no Subject is built and null is
 * returned.
 */
package com.obmerex.emp.jmx.support;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

/**
 * 系统实现了JMX远程通信时的身份验证，以避免远程非法用户对配置文件的非法访问和修改，此类为密码验证类，通过简单的比对密码进行验证。
 */

public class EMPPasswordAuthenticator implements JMXAuthenticator {
	
	private String userName = "emp";
	private String password="emp";
	
	public EMPPasswordAuthenticator(String userName, String password){
		this.userName=userName;
		this.password=password;
	}

	/**
	* 从给定的凭证信息中认证用户，认证失败时抛出SecurityException。
	* @param credentials String[]  用户凭证信息，依次为用户名和密码
	* @return Subject 始终返回null
	*/
	public Subject authenticate(Object credentials) {
		
		String username="";
		String password="";
		
        // Null is tested inside this branch because null is never an instance of String[]; the
        // throw from authenticationFailure stops execution before getClass() would be called on
        // null.
        if (!(credentials instanceof String[])) {
            if (credentials == null) {
                authenticationFailure("authenticate",
				      "Credentials required");
            }
            final String message =
                "Credentials should be String[] instead of " 
                + credentials.getClass().getName();
                                authenticationFailure("authenticate", message);
        }
        final String[] aCredentials = (String[]) credentials;
        if (aCredentials.length != 2) {
            final String message =
                "Credentials should have 2 elements not " 
                + aCredentials.length;
            authenticationFailure("authenticate", message);
        }
        username = aCredentials[0];
        password = aCredentials[1];
        if (username == null || password == null) {
            final String message = "Username or password is null";
            authenticationFailure("authenticate", "Username or password is null");
        }
        
        // Comparison is case-sensitive String.equals, with the supplied values as receivers, which
        // the previous check already ensured are non-null.
        if(!username.equals(this.userName)||!password.equals(this.password)){
        	final String message="Username or password is wrong";
        	authenticationFailure("authenticate",message);
        }
        // Reaching this line means every check passed.
        return null;
	}


	 /**
	  * Only message reaches the exception text, for example "Authentication failed! Credentials
	  * required"; method is not included in it.
	  */
	 private static void authenticationFailure(String method, String message)
	    throws SecurityException {
		 final String msg = "Authentication failed! " + message;
	       
	        final SecurityException e = new SecurityException(msg);
	        throw e;
	    }
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
    public String getPassword() {
		return password;
	}
	/**
	 * Setters change the values compared by later authenticate calls.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
