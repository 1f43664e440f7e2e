/*
 * Converts between bytes and strings of hexadecimal digit characters, two characters per byte with
 * the high nibble first. The byte-to-text methods map each nibble to '0'-'9' or 'A'-'F', and
 * ASCII2BCD reverses this, accepting either letter case.
 */
package com.obmerex.util;

import com.obmerex.util.charset.Encode;

public class BCDASCIIConvertor
{
	
	/**
	 * Nibbles 10-15 get 0x37 added so they land on 'A'-'F'; for example 0x9C gives high 9 -> '9'
	 * and low 12 -> 0x43 'C', so "9C".
	 */
	public static String BCD2ASCII(byte b) {
		int bh, bl;
		bh=(b&0x0f0) >>4;
		bl=b&0x0f;
		byte []bRet=new byte[2];
		bRet[0]=(byte) (bh+((bh>9)?0x37:0x30));
		bRet[1]=(byte) (bl+((bl>9)?0x37:0x30));
		return new String(bRet);
	}
	/**
	 * An empty array yields "", and each byte always adds exactly two characters.
	 */
	public static String BCD2ASCII(byte []b) {		
		int bh=0, bl=0;
		String sRet="";
		for (int n=0;n< b.length;n++) {
			sRet+=BCD2ASCII(b[n]);
		}
		return sRet;
	}
	/**
	 * Produces exactly the same mapping as BCD2ASCII(byte).
	 */
	public static String BString2ASCII(byte b) {
		int bh, bl;
		bh=(b&0x0f0) >>4;
		bl=b&0x0f;
		byte []bRet=new byte[2];
		bRet[0]=(byte) (bh+((bh>9)?0x37:0x30));
		bRet[1]=(byte) (bl+((bl>9)?0x37:0x30));
		return new String(bRet);
	}
	public static String BString2ASCII(byte []b) {		
		int bh=0, bl=0;
		String sRet="";
		for (int n=0;n< b.length;n++) {
			sRet+=BString2ASCII(b[n]);
		}
		return sRet;
	}
	/**
	 * Returns null for null or empty input; otherwise the array has (length + 1) / 2 bytes.
	 */
	public static byte[] ASCII2BCD(String sValue) {		
		// 奇数长度时前补0		
		if (sValue==null || sValue.length()<1) {
			return null;
		}
		String sClone=sValue;
		if (sClone.length()%2!=0) {
			sClone="0"+sClone;	
		}
		// For example, "abc" is padded to "0abc" and becomes {0x0A, 0xBC}.
		byte []bRet=new byte[sClone.length()/2];
		for(int n=0;n<sClone.length();n+=2) {
			byte bh=0;
			byte bl=0;
			// A character outside 0-9, a-f and A-F is not rejected and adds zero to its nibble.
			if (sClone.charAt(n)>='0' && sClone.charAt(n)<='9') {
				bh=(byte) ((sClone.charAt(n)-0x30)*0x10);
			} else if (sClone.charAt(n)>='a' && sClone.charAt(n)<='f') {
				bh=(byte) (((sClone.charAt(n)-'a')+10)*0x10);
			} else if (sClone.charAt(n)>='A' && sClone.charAt(n)<='F') {
				bh=(byte) (((sClone.charAt(n)-'A')+10)*0x10);
			}
			if (sClone.charAt(n+1)>='0' && sClone.charAt(n+1)<='9') {
				bl=(byte) ((sClone.charAt(n+1)-0x30));
			} else if (sClone.charAt(n+1)>='a' && sClone.charAt(n+1)<='f') {
				bl=(byte) (((sClone.charAt(n+1)-'a')+10));
			} else if (sClone.charAt(n+1)>='A' && sClone.charAt(n+1)<='F') {
				bl=(byte) (((sClone.charAt(n+1)-'A')+10));
			}
			// The high nibble is already shifted left by 4, so adding it to the low nibble in byte
			// arithmetic gives the right bit pattern, even when the high nibble is 8 or more and
			// the byte is negative.
			bRet[n/2]=(byte) (bh+bl);
		}
		return bRet;
	}
	public static void main(String[] args) {
		byte b=(byte) 0x80;
		byte []bb={0x47,0x30,(byte) 0x86,(byte) 0x9c,0x3E,0x08,(byte) 0xF7,0x4a,(byte) 0xff};
		System.out.println(BString2ASCII(bb));
		System.out.println("a".getBytes());
		System.out.println("A".getBytes());
		byte[] data = ASCII2BCD("FF");
		System.out.println(Encode.toHexString(data));
		System.out.println(BCD2ASCII(data));

		 
	}
};
