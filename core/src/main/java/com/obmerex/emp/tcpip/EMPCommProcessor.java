package com.obmerex.emp.tcpip;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This is a concrete realization of a CommProccess. The communication package 
 * consist of a package length header followed by the package itself. The header
 * is either a decimal ASCII string (lengthHeadType 0) or a little endian binary
 * number (any other lengthHeadType).
 * 
 *<p>
 * To add an implementation of a transmission convention, this is one way among
 * others, a user can take this class as a blue print, and customize his
 * own convention. 
 *
 */
public class EMPCommProcessor implements CommProcessor {
	/**
	 * readPackage and wrapMessagePackage share these, so both ends of a connection must use the
	 * same head length and type.
	 */
	int lengthHeadLen = 4;
	int lengthHeadType = 0;
	/**
	 * Get a common message package from the InputStream is. 
	 */
	public byte[] readPackage(InputStream is)throws IOException , EMPException{
		int packageLength = 0;
		byte[] lenHeadBuf = new byte[lengthHeadLen];
		int index = 0;
		int tempLen;
		// first read package length head
		while ( index < lengthHeadLen){
			// A read may return fewer bytes than asked for, so the loop keeps reading until the
			// whole head is filled.
			tempLen = is.read(lenHeadBuf , index , lengthHeadLen - index);
			index += tempLen;
			
			// a negative index means the stream has been closed
			if(index < 0)
				throw new EMPException("Socket was closed! while reading!");
		}
	
		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "EMPCommprocess read in head:" + new String(lenHeadBuf));
		
		// lengthHeadType 0 means a decimal ASCII head, otherwise a little endian binary head
		if (lengthHeadType != 0){
			// Bytes are taken from last to first, so the head 0x10 0x00 0x00 0x00 gives 16. If the
			// last byte is 0x80 or more, the 4-byte result is negative and is rejected below.
			for(int i = lengthHeadLen - 1 ; i >= 0 ; i --){
				int temp = lenHeadBuf[i]&0xff;
				packageLength = packageLength * 256 + temp;
			}
		}
		else{
			// For example "0016" gives 16. A head with spaces or other non-digits makes parseInt
			// throw NumberFormatException rather than EMPException.
			packageLength = Integer.parseInt(new String(lenHeadBuf));
		}
		
		// if(packageLength <= 0), the invalid length head
		if(packageLength <= 0){
			throw new EMPException("Invalid TCPIP req package protocol!");
		}
			
		// read the whole package, growing the buffer as data actually arrives
		index = 0;
		// The buffer starts at no more than 8192 bytes and doubles as data arrives, so a large
		// head does not allocate its full size up front. For example, 20000 grows 8192, 16384,
		// 20000.
		byte[] packet = new byte[Math.min(packageLength, 8192)];
		while(index < packageLength){
			if(index == packet.length)
				packet = Arrays.copyOf(packet, (int)Math.min((long)packet.length * 2, (long)packageLength));
			tempLen = is.read(packet , index , packet.length - index);
			// At end of stream the body is shorter than the head announced, so reading fails.
			if(tempLen <= 0)
				throw new EMPException("Socket was closed! while reading!");
			index += tempLen;
		}
		if(index < packet.length)
			packet = Arrays.copyOf(packet, index);
		
		EMPLog.log(EMPConstance.EMP_TCPIP, EMPLog.INFO, 0, "EMP CommProcessor Read in package As:" + new String(packet));
		return packet;
	}
	
	/**
	* Wrap a message into a Package defined by implementor.
	*/
	public byte[] wrapMessagePackage(byte[] messageBuffer){
		// A null message is returned unchanged.
		if(messageBuffer == null)
			return messageBuffer;
		
		int length = messageBuffer.length;
		byte newPackage[] = new byte[length + lengthHeadLen];
		
		// copy the body
		System.arraycopy(messageBuffer, 0, newPackage, lengthHeadLen, length);
	
		// lengthHeadType 0 means a zero padded decimal ASCII head
		if(lengthHeadType == 0){
			// For example, length 16 with a 4-byte head gives "0016". A length with more digits
			// than lengthHeadLen starts the loop at a negative index, which throws.
			String lenHead = String.valueOf(length);
			for(int i = 0 ; i < lengthHeadLen; i ++)
				newPackage[i] = (byte)'0';
			
			int m = 0;
			for(int i = lengthHeadLen - lenHead.length() ; i < lengthHeadLen ; i ++)
				newPackage[i] = (byte)lenHead.charAt(m++);
			
			return newPackage;
		}
		
		// otherwise a little endian binary head
		int l = length;
		// For example, 300 gives 0x2C 0x01 0x00 0x00, the order readPackage decodes.
		for(int i = 0 ; i < lengthHeadLen ; i ++){
			newPackage[i] = (byte)(l % 256);
			l = l / 256;
		}
		return newPackage;
	}
}
