/*
 * Compresses a string from the context with Deflater and stores it as Base64 text in another
 * field, the inverse of UNZIPDataAction. The string becomes bytes in the platform default charset.
 * With isGZIPCompatible set to "true" the output is raw deflate data with no zlib header or
 * checksum, so the unzipping side must use the same setting. Any failure returns "1".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.util.zip.Deflater;

import sun.misc.BASE64Encoder;

public class ZIPDataAction extends EMPAction {
	String isGZIPCompatible = "false";
	String oriDataName;
	String retDataName;

	public String execute(Context context) throws EMPException{
		try{
			Deflater compressor;
			if(isGZIPCompatible.equals("true")){
				compressor = new Deflater(
						Deflater.DEFAULT_COMPRESSION, true);
			}else{
				compressor = new Deflater();
			}

			byte[] ret;
			try{
				String dataValue = (String)context.getDataValue(oriDataName);
				ret = compressBytes(dataValue.getBytes(),compressor);
			}finally{
				// end frees the Deflater's native resources even when reading the value or
				// compressing throws; the instance is not used after this.
				compressor.end();
			}
			BASE64Encoder encoder = new BASE64Encoder();
			String result = encoder.encode(ret);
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
				this.getClass().getName() +
				".trimbyte(byte[] src) parameter Error!");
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

	private byte [] compressBytes(byte[] ori,Deflater compressor){
		int BUFFERSIZE = 10;
		byte[] buf = new byte[BUFFERSIZE];
		byte[] compress = (byte[]) null;

		// compress the data
		int compressDataLength = 0;
		// reset clears earlier state, and finish marks all input as given, so deflate keeps
		// emitting output until finished reports that the stream is complete.
		compressor.reset();
		compressor.setInput(ori);
		compressor.finish();
		while (!compressor.finished()) {
			// buf holds 10 bytes, so output comes in chunks of at most 10. For example, 23
			// compressed bytes take at least three rounds (10, 10, 3), each copied to an
			// exact-length part and appended.
			compressDataLength = compressor.deflate(buf);
			byte[] part = new byte[compressDataLength];
			System.arraycopy(buf, 0, part, 0, compressDataLength);
			compress = bytesAdd(compress, part);
		}
		return compress;
	}

	/**
	 * Concatenates into a new array with src first and append after it; one null side gives a copy
	 * of the other, and two nulls throw.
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
