package com.obmerex.emp.tcpip;

/**
 * A call-back that allows a user object defines how to decide if a package
 * can be processed by a PackageProcess. It could be anything, through the 
 * parameter aContext, this will allow the ListenPort know what contexts the 
 * package is needed to process by the PackageProcess 
 */
public interface PackageIdentity {
	/**
	 * Decides from aContext and the package bytes whether the package is meant for this processor.
	 */
	public boolean isTargetPackage(Object aContext , byte[] aPackage);
}
