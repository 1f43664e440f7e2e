/*
 * Collects, for one request, what page tags register during rendering: script text, dotted field
 * references, field ids and data dictionaries. Page stores one instance under PARAM_NAME. When the
 * outermost page ends, Page writes the collected scripts and the text that getJsonDefine builds
 * from the ids and dictionaries.
 */
package com.obmerex.emp.ext.tag.eui.page;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.ext.tag.EMPExtTagSupport;
import com.lanrovio.cmis.pub.language.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageObject {
	public static final String PARAM_NAME = "EMP_JQUERY_PAGE_OBJECTS";
	
	int depth = 0;
	
	StringBuffer includes = new StringBuffer();
	
	StringBuffer scripts = new StringBuffer();
	
	StringBuffer onload = new StringBuffer();
	
	/**
	 * Maps the first segment of a dotted field name to a buffer of object-literal fragments.
	 */
	Map dataFields;
	
	/**
	 * Maps each dictionary name to a two-element array: the language, which may be null, and the
	 * entry collection.
	 */
	Map dataDics = new HashMap();
	
	List<String> dataFieldIDs;
	
	public PageObject(){
		dataFields = new HashMap();
		dataFieldIDs = new ArrayList<String>();
	}
	
	public void appendInclude(String content){
		includes.append(content);
	}
	
	public void appendScript(String content){
		scripts.append(content);
	}
	
	public void appendOnload(String content){
		onload.append(content);
	}
	
	/**
	 * For a.b.c, the buffer under a receives ,{b:{c:$('#a\\.b\\.c')}}. Each middle segment opens a
	 * brace that tempStr closes, and the dots are escaped so jQuery reads them as part of the id.
	 * A name with no dot becomes a var statement in scripts.
	 */
	public void addDataField(String name){
		String[] names = name.split("\\.");
		if(names.length>1){
			if(!dataFields.containsKey(names[0])){
				dataFields.put(names[0], new StringBuffer());
			}
			StringBuffer content = (StringBuffer)dataFields.get(names[0]);
			String tempStr = "}";
			content.append(",{");
			for(int i=1;i<=names.length -1;i++){
				if(i==names.length-1){
					content.append(names[i]).append(":$('#").append(name.replace(".", "\\\\.")).append("')");
				}else{
					content.append(names[i]).append(":{");
					tempStr += "}";
				}
			}
			content.append(tempStr);
		}else{
			this.appendScript(new StringBuilder(" var ").append(name).append("=$('#").append(name).append("');\n").toString());
		}
	}
	
	/**
	 * Keeps insertion order and ignores repeated ids.
	 */
	public void addDataFieldID(String id){
		if(!dataFieldIDs.contains(id))
			dataFieldIDs.add(id);
	}
	
	/**
	 * Produces single-quoted items separated by commas, e.g. 'x','y'; an empty list gives an empty
	 * string.
	 */
	public String dataFieldIDsToStr(){
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<dataFieldIDs.size();i++){
			if(i==0){
				sb.append("'").append(dataFieldIDs.get(i)).append("'");
			}else{
				sb.append(",'").append(dataFieldIDs.get(i)).append("'");
			}
		}
		return sb.toString();
	}
	
	/**
	 * A later call with the same name replaces the earlier dictionary.
	 */
	public void addDataDic(String name,IndexedCollection iColl,String language){
		Object[] obj = new Object[2];
		obj[0] = language;
		obj[1] = iColl;
		this.dataDics.put(name, obj);
	}
	
	/**
	 * Dictionaries come out in HashMap order, not insertion order. An exception ends the loop, the
	 * unfinished entry is dropped, the complete ones stay and the closing brace is still added.
	 */
	public String getJsonDefine(){
		StringBuffer sb = new StringBuffer();
		sb.append("\tdataFields : [").append(dataFieldIDsToStr()).append("],\n")
		  .append("\tdataDics : { ");
		int mark = sb.length();
		try{
			Set entries = dataDics.entrySet();
			Iterator iter = entries.iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				String key = (String)entry.getKey();
				Object[] obj = (Object[])entry.getValue();
				// With a language, the label key becomes ATTR_CNNAME plus an underscore and the
				// language. Entries lacking that key fall back to plain ATTR_CNNAME, and the
				// chosen text is then translated.
				String labelName = EMPExtTagSupport.ATTR_CNNAME;
				if(obj[0]!=null){
					labelName += "_"+(String)obj[0];
				}
				IndexedCollection value = (IndexedCollection)obj[1];
				sb.append("'").append(key).append("' :[ ");
				for(int j=0;j<value.size();j++){
					sb.append("{enname:");
					KeyedCollection kColl = (KeyedCollection)value.get(j);
					sb.append("'").append(kColl.getDataValue(EMPExtTagSupport.ATTR_ENNAME));
					sb.append("',cnname:");
					sb.append("'");
					String cnname = null;
					if(kColl.containsKey(labelName)){
						cnname = (String)kColl.getDataValue(labelName);
					}else{
						cnname = (String)kColl.getDataValue(EMPExtTagSupport.ATTR_CNNAME);
					}
					if(obj[0]!=null)
						cnname = LanguageManager.translation((String)obj[0], cnname);
					sb.append(cnname);
					sb.append("'}");
					if(j!= value.size()-1){
						sb.append(", ");
					}
				}
				sb.append("]");
				// mark is taken before the separator is added, so truncating to it on failure also
				// drops the trailing comma.
				mark = sb.length();
				if(iter.hasNext()){
					sb.append(", ");
				}
			}
		}catch(Exception e){
			sb.setLength(mark);
		}
		sb.append(" }\n");
		return sb.toString();
	}
	
	public boolean hasDataDic(String name){
		return dataDics.containsKey(name);
	}
}
