/*
 * Loads a static word dictionary from a UTF-8 file where each line reads word|type|..., mapping
 * each word to its type text. init must run before get or contains, because keyDict starts as
 * null. WORD_MAX_LEN is raised to the longest word position seen, so callers that read it get at
 * least that length.
 */
package com.lanrovio.cmis.pub.digester;

import com.obmerex.emp.log.EMPLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class DDict {
	private static HashMap<String,String> keyDict=null;//词典缓存
	private final static String ENCODING = "UTF-8";
	public static int WORD_MAX_LEN = 8;
	public final static int WORD_MIN_LEN = 2;
	
	public static void init(String dictFileName){
		long star = System.currentTimeMillis();
		File dictFile = new File(dictFileName);
		// A missing file leaves an empty map, so lookups return null or false instead of failing.
		if(dictFile.exists() && dictFile.isFile()){
			keyDict = new HashMap<String, String>(8192,0.99F);
			BufferedReader br = null;
			InputStreamReader in = null;
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(dictFile);
				in = new InputStreamReader(fi,ENCODING);
				br = new BufferedReader(in);
				String line = null;
				int n = 0;
				int maxLen = 0;
				int maxLenAtLine = 0;
				while((line = br.readLine())!=null){
					n++;
					int idx = line.indexOf("|");
					// Lines with no '|' or with '|' as the first character are skipped, and these
					// are logged for every line after the first.
					if(idx > 0){
						String word = line.substring(0,idx).trim();
						// Entries must look like word|type|...; the type is read up to the second
						// '|', or to the end of the line when there is none.
						int typeEnd = line.indexOf("|", idx+1);
						String wordType = line.substring(idx+1, typeEnd < 0 ? line.length() : typeEnd);
						if(keyDict.containsKey(word))
							EMPLog.log("DICT", EMPLog.INFO, 0, "Duplicate key :"+word+" at " + n);
						// For a duplicate word the later line wins, after the duplicate is logged.
						keyDict.put(word, wordType);
						
						// idx is measured on the untrimmed line, so for "ab|n" it is 2 and leading
						// spaces count toward the length.
						if(idx > maxLen){
							maxLen = idx;
							maxLenAtLine = n;
						}
					}else{
						if(n > 1)
							EMPLog.log("DICT", EMPLog.INFO, 0, "null row at " + n);
					}
				}
				if(maxLen > WORD_MAX_LEN){
					EMPLog.log("DICT", EMPLog.WARNING, 0, "the Word size supass max length("+DDict.WORD_MAX_LEN+") , System will be adjust WORD_MAX_LEN automatically!");
					WORD_MAX_LEN = maxLen;
				}
				EMPLog.log("DICT", EMPLog.INFO, 0, "Load dict use "+ (System.currentTimeMillis() - star) +"ms, size of dict is "+keyDict.size()+" maxLen " + maxLen + " at " + maxLenAtLine);
				
			} catch (FileNotFoundException e) {
				// An I/O error is only printed, and the map keeps the entries read before it.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					if(br != null) br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(in != null)in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(fi != null) fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			keyDict = new HashMap<String, String>();
			EMPLog.log("DICT", EMPLog.ERROR, 0, "dict file "+dictFileName+" is not exist!");
		}
	}
	
	public static String get(String word){
		return keyDict.get(word);
	}
	
	public static boolean contains(String word){
		return keyDict.containsKey(word);
	}
	
}
