/*
 * Splits a sentence into words by dictionary lookup in both directions. doSplit cuts the text at
 * the characters in splitChar via splitSegment2Sub, then runs a forward pass (doSplitSubSegment1)
 * and a reverse pass (doSplitSubSegment2) on each piece and keeps the better result. Each pass
 * takes a window from getCheckWord, shrinks it in findAtDict until DDict.get returns a type, falls
 * back to findAtNumber, and collects characters neither can place into runs that become words not
 * flagged as in the dictionary. Working state is local to each call; the static fields only hold
 * settings.
 */
package com.lanrovio.cmis.pub.digester;

import com.obmerex.emp.log.EMPLog;

import java.util.ArrayList;
import java.util.List;

public class DExecutor {
	
	/**
	 * Direction flags for getCheckWord, findAtDict and findAtNumber: L2R reads from the start of
	 * the text, R2L from its end.
	 */
	private static int DIGESTER_TYPE_L2R = 1;
	private static int DIGESTER_TYPE_R2L = 2;
	/**
	 * Both passes throw a RuntimeException for a piece longer than this, and doSplit lets it
	 * propagate.
	 */
	private static int MAX_SEGMENT_SIZE = 120;
	/**
	 * Any of these characters ends a piece in splitSegment2Sub and is dropped, so it never appears
	 * inside a word; ASCII and full-width forms are both listed.
	 */
	private static char[] splitChar = new char[] {' ',',',';',':','：','，','。','；','?','-','_','!','？','！','\"','\'','（','）','(',')','[',']','{','}','<','>','《','》'};
	/**
	 * 一句话切分成最小的词汇
	 * 1 分句子
	 * 2 正向分
	 * 3 逆向分
	 * 4 找最好的结果 基于高匹配度
	 */
	public static List<DWord> doSplit(String segment){
		List<DWord> result = new ArrayList<DWord>();
		List<String> subSegList = splitSegment2Sub(segment);
		if(subSegList != null){
			for (String sub:subSegList) {
				if(sub==null || sub.trim().equals(""))continue;
				List<DWord> subResult = null;
				List<DWord> subResult1 = doSplitSubSegment1(sub);
				List<DWord> subResult2 = doSplitSubSegment2(sub);
				int dicWddSize1 = checkDictWordSize(subResult1);
				int dicWddSize2 = checkDictWordSize(subResult2);
				int WdSize1 = subResult1.size();
				int WdSize2 = subResult2.size();
				// Fewer words wins; on equal counts more dictionary words wins, and a further tie
				// goes to forward. E.g. 3 forward words against 2 reverse takes reverse; 3 against
				// 3 with 1 against 2 dictionary words also takes reverse.
				if(WdSize1 > WdSize2){
					subResult = subResult2;
				}else if(WdSize1 == WdSize2){
					if(dicWddSize1>=dicWddSize2){
						subResult = subResult1;
					}else{
						subResult = subResult2;
					}
				}else{
					subResult = subResult1;
				}
				
				if(subResult != null && subResult.size()>0){
					result.addAll(subResult);
				}
			}
		}
		return result;
	}
	private static int checkDictWordSize(List<DWord> wordList){
		int dicWordSize = 0;
		if(wordList != null){
			for (DWord dw:wordList) {
				if(dw.isInDictInd()){
					dicWordSize++;
				}
			}
		}
		return dicWordSize;
	}
	/**
	 * Forward pass: at each position takes the longest dictionary word starting there, else a
	 * leading number, else one character joins an unknown run. With "ab" and "cd" in the
	 * dictionary and WORD_MAX_LEN at least 2, "abxcd" yields ab at 0, x at 2 (not in dictionary)
	 * and cd at 3.
	 */
	public static List<DWord> doSplitSubSegment1(String segment){
		List<DWord> result = new ArrayList<DWord>();
		if(segment==null || segment.trim().equals(""))return result;
		if(segment.length()<=2){//不超过两个字的直接返回
			DWord word = new DWord(segment);
			String type = DDict.get(segment);
			if(type != null){
				word.setWordType(type);
				word.setInDictInd(true);
			}
			result.add(word);
			return result;
		}else if(segment.length()>MAX_SEGMENT_SIZE){//超过最大支持长度的句子
			throw new RuntimeException("Surpass max segment lenght "+MAX_SEGMENT_SIZE);
		}
		int currentIdx = 0;//正向分割符位置
		// Start of the pending run of unrecognized characters, or -1 when none; the run is emitted
		// before the next recognized word or after the loop, keeping output in text order.
		int noDictStrIdx = -1;
		String _seg = segment;
		do{
			String _word = null;
			_word = getCheckWord(_seg,DDict.WORD_MAX_LEN,DIGESTER_TYPE_L2R);
			DWord dw = findAtDict(_word,DIGESTER_TYPE_L2R);
			if(dw == null){
				dw = findAtNumber(_word,DIGESTER_TYPE_L2R);
			}
			if(dw != null){
				if(noDictStrIdx !=-1){
					String _wordnotindict = segment.substring(noDictStrIdx,currentIdx);
					result.add(new DWord(_wordnotindict,noDictStrIdx));
					noDictStrIdx = -1;
				}
				dw.setPosition(currentIdx);
				result.add(dw);
				currentIdx = currentIdx + dw.getLength();
			}else{//剩下的不能识别的字符串
				if(noDictStrIdx ==-1){
					noDictStrIdx = currentIdx;
				}
				currentIdx++;
			}
			if(currentIdx>0){
				_seg = segment.substring(currentIdx);
			}
		}while(_seg.length()>0);
		if(noDictStrIdx !=-1){
			String _wordnotindict = segment.substring(noDictStrIdx,segment.length());
			result.add(new DWord(_wordnotindict,noDictStrIdx));
			noDictStrIdx = -1;
		}
		return result;
	}
	/**
	 * Reverse pass: currentIdx is the exclusive end of the still unread prefix, and words are
	 * inserted at index 0 so the list still reads left to right.
	 */
	public static List<DWord> doSplitSubSegment2(String segment){
		List<DWord> result = new ArrayList<DWord>();
		if(segment==null || segment.trim().equals(""))return result;
		if(segment.length()<=2){//不超过两个字的直接返回
			DWord word = new DWord(segment);
			String type = DDict.get(segment);
			if(type != null){
				word.setWordType(type);
				word.setInDictInd(true);
			}
			result.add(0,word);
			return result;
		}else if(segment.length()>MAX_SEGMENT_SIZE){//超过最大支持长度的句子
			throw new RuntimeException("Surpass max segment lenght "+MAX_SEGMENT_SIZE);
		}
		int currentIdx = segment.length();//逆向分割符位置
		int noDictStrIdx = -1;
		String _seg = segment;
		do{
			String _word = null;
			_word = getCheckWord(_seg,DDict.WORD_MAX_LEN,DIGESTER_TYPE_R2L);
			DWord dw = findAtDict(_word,DIGESTER_TYPE_R2L);
			if(dw == null){
				dw = findAtNumber(_word,DIGESTER_TYPE_R2L);
			}
			if(dw != null){
				if(noDictStrIdx !=-1){
					// Here noDictStrIdx is the exclusive end of the run, which spans currentIdx up
					// to it.
					String _wordnotindict = segment.substring(currentIdx,noDictStrIdx);
					result.add(0,new DWord(_wordnotindict,currentIdx));
					noDictStrIdx = -1;
				}
				dw.setPosition(currentIdx - dw.getLength());
				result.add(0,dw);
				currentIdx = currentIdx - dw.getLength();
			}else{//剩下的不能识别的字符串
				if(noDictStrIdx ==-1){
					noDictStrIdx = currentIdx;
				}
				currentIdx--;
			}
			if(currentIdx>0){
				_seg = segment.substring(0,currentIdx);
			}
		}while(_seg.length()>0 && currentIdx>0);
		if(noDictStrIdx !=-1){
			String _wordnotindict = segment.substring(0,noDictStrIdx);
			result.add(0,new DWord(_wordnotindict,0));
			noDictStrIdx = -1;
		}
		return result;
	}
	/**
	 * Returns the first or last length characters for L2R or R2L, the whole text when it is
	 * shorter or length is not positive, and null for blank text or an unknown direction.
	 */
	public static String getCheckWord(String segment,int length,int ditype){
		if(segment==null || segment.trim().equals(""))return null;
		if(segment.length() < length || length <=0)return segment;
		if(ditype == DIGESTER_TYPE_L2R){
			return segment.substring(0,length);
		}else if(ditype == DIGESTER_TYPE_R2L){
			return segment.substring(segment.length()-length,segment.length());
		}else{
			System.err.println("UNKNOW DISTYPE :"+ditype);
			EMPLog.log("DICT", EMPLog.ERROR, 0, "UNKNOW DISTYPE :"+ditype);
		}
		return null;
	}
	/**
	 * Returns null for null input; separators are dropped and runs of them give no empty pieces,
	 * so "ab, cd" yields ab and cd.
	 */
	public static List<String> splitSegment2Sub(String segment){
		List<String> result = null;
		if(segment==null)return null;
		result = new ArrayList<String>();
		int segLen = segment.length();
		char aChar = Character.MIN_VALUE;
		StringBuffer subSeg = new StringBuffer();
		for(int n=0;n<segLen;n++){
			aChar = segment.charAt(n);
			if(isSplitChar(aChar)){
				if(subSeg!=null && subSeg.length()>0){
					result.add(subSeg.toString());
					subSeg.delete(0,subSeg.length());
				}
			}else{
				subSeg.append(aChar);
			}
		}
		if(subSeg.length()>0){
			result.add(subSeg.toString());
		}
		return result;
	}
	private static boolean isSplitChar(char aChar){
		boolean isSC = false;
		for(char c:splitChar){
			if(c == aChar){
				isSC = true;
				break;
			}
		}
		return isSC;
	}
	/**
	 * Recursively drops one character from the end (L2R) or start (R2L) until DDict.get finds a
	 * type; e.g. L2R on "abcx" tries abcx, abc, ab, a in turn.
	 */
	public static DWord findAtDict(String word,int ditype){
		if(word==null)return null;
		String type = DDict.get(word);
		if(type!=null){
			DWord dw = new DWord(word);
			dw.setWordType(type);
			dw.setInDictInd(true);
			return dw;
		}else{
			if(word.length()>0){
				if(ditype == DIGESTER_TYPE_L2R){
					word = word.substring(0,word.length()-1);
				}else if(ditype == DIGESTER_TYPE_R2L){
					word = word.substring(1,word.length());
				}else{
					EMPLog.log("DICT", EMPLog.ERROR, 0, "UNKNOW DISTYPE :"+ditype);
				}
				return findAtDict(word,ditype);
			}else{
				return null;
			}
		}
	}
	/**
	 * L2R takes the longest prefix of digits and dots, with a minus allowed only first, so
	 * "-12.5kg" gives -12.5; R2L takes only trailing digits, so "ab123" gives 123. A prefix that
	 * fails Double.parseDouble, such as "1.2.3", gives null.
	 */
	public static DWord findAtNumber(String word,int ditype){
		if(word==null)return null;
		DWord _numWord = null;
		String _num = null;
		int len = word.length();
		if(ditype == DIGESTER_TYPE_L2R){
			int n=0;
			for(;n<len;n++){
				int chr = word.charAt(n);
				if((chr >= 48 && chr <= 57) 
					|| (n==0 && chr == 45)
					|| (chr == 46)){
				}else{
					break;
				}
			}
			if(n>0){
				_num = word.substring(0,n);
				try{
					Double.parseDouble(_num);
					_numWord = new DWord(_num);
				}catch(NumberFormatException nfe){
					
				}
			}
		}else if(ditype == DIGESTER_TYPE_R2L){
			int n=len-1;
			for(;n>=0;n--){
				int chr = word.charAt(n);
				if(chr >= 48 && chr <= 57){
				}else{
					break;
				}
			}
			if(n<len-1){
				_num = word.substring(n+1,len);
				try{
					Double.parseDouble(_num);
					_numWord = new DWord(_num);
				}catch(NumberFormatException nfe){
					
				}
			}
		}else{
			EMPLog.log("DICT", EMPLog.ERROR, 0, "UNKNOW DISTYPE :"+ditype);
		}
		return _numWord;
	}
}
