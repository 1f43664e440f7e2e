/*
 * Reverses ZIPDataAction: takes a Base64 string from the context, decodes it and inflates the
 * bytes, then stores the text in another field, built with the platform default charset.
 * isGZIPCompatible must match the setting used when compressing, because "true" switches to raw
 * deflate data with no zlib header or checksum. Any failure returns "1".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import sun.misc.BASE64Decoder;

public class UNZIPDataAction extends EMPAction {
	String isGZIPCompatible = "false";
	String oriDataName;
	String retDataName;

	public String execute(Context context) throws EMPException{
		try{
			Inflater deCompressor;
			// Only the exact lowercase string "true" selects raw mode.
			if(isGZIPCompatible.equals("true")){
				deCompressor = new Inflater(true);
			}else{
				deCompressor = new Inflater();
			}
			String dataValue = (String)context.getDataValue(oriDataName);
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] compressbytes =  decoder.decodeBuffer(dataValue);
			String result = null;
			result = new String(decompressBytes(compressbytes, deCompressor));

			context.setDataValue(retDataName, result);
			return "0";
		}catch(Exception e) {
			return "1";
		}
	}

	/**
	 * Drops trailing zero bytes, so {5, 7, 0, 0} becomes {5, 7}; an empty or all-zero array throws
	 * IllegalArgumentException.
	 */
	private byte[] trimbyte(byte[] src) throws IllegalArgumentException {
		int count = 0;
		for (int i = src.length - 1; i >= 0; i--) {
			if (src[i] == 0) {
				count++;
			} else {
				break;
			}
		}

		count = src.length - count;
		if (count == 0) {
			throw new IllegalArgumentException(
					this.getClass().getName()
					+ ".trimbyte(byte[] src) parameter Error!");
		}
		byte[] ret = new byte[count];
		System.arraycopy(src, 0, ret, 0, count);
		return ret;
	}

	private void initBytes(byte[] src) {
		for (int i = 0; i < src.length; i++) {
			src[i] = 0;
		}
	}

	private byte []  decompressBytes(byte[] compress,Inflater deCompressor) throws DataFormatException{
		int BUFFERSIZE = 2048;

		byte[] buf = new byte[BUFFERSIZE];
		byte[] ori = (byte[]) null;
		// decompress the data
		int deCompressDataLength = 0;

		try {
			deCompressor.reset();
			deCompressor.setInput(compress);
			while (!deCompressor.finished())

			{
				deCompressDataLength = deCompressor.inflate(buf);
				// Guards against looping forever: getting no output while the inflater still wants
				// input means the stream was cut short.
				if (deCompressDataLength == 0 && deCompressor.needsInput())
					throw new DataFormatException("compressed data ends before the stream end");
				// Only the deCompressDataLength bytes produced in this round are appended, so the
				// rest of buf never enters the result.
				ori = bytesAdd(ori, Arrays.copyOf(buf, deCompressDataLength));
				initBytes(buf);
			}

			// end the inflater
			deCompressor.end();
			return ori;
		}
		catch (DataFormatException dfe) {
			throw dfe;
		}
		finally {
			deCompressor.end();
		}
	}

	/**
	 * Always returns a new array with src first, then append: 3 bytes plus 2 give a 5-byte array
	 * with append at positions 3 and 4. If one side is null, the result is a copy of the other;
	 * two nulls throw.
	 */
	private byte[] bytesAdd(byte[] src, byte[] append) throws
			NullPointerException {
		/*-----------------------------------
		//说明：主要作用，src 和 append 两个数组合到一起，并组成一个新的数组返回
		 -----------------------------------*/
		byte[] ret = (byte[]) null;

		if (src != null && append != null) {
			ret = new byte[src.length + append.length];
			System.arraycopy(src, 0, ret, 0, src.length);
			System.arraycopy(append, 0, ret, src.length, append.length);
		}
		else if (src == null && append != null) {
			ret = new byte[append.length];
			System.arraycopy(append, 0, ret, 0, append.length);
		}
		else if (src != null && append == null) {
			ret = new byte[src.length];
			System.arraycopy(src, 0, ret, 0, src.length);
		}
		else if (src == null && append == null) {
			throw new NullPointerException();
		}

		return ret;
	}

	public void setIsGZIPCompatible(String value){
		isGZIPCompatible = value;
	}

	public void setOriDataName(String name){
		oriDataName = name;
	}

	public void setRetDataName(String name){
		retDataName = name;
	}

}
