package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;

import java.util.Map;

/**
 *Action whose destinations and parameters are taken from its attribute map.
 *execute does not run any flow logic and always returns "0".
 *	
 */
public class CTPAction extends EMPAction {
	private Map attrs;

	public void setAttributes(Map attrs){
		this.attrs=attrs;
	}
	
	/**
	 * The context is ignored. Routing comes from getDestAction reading the attribute map.
	 */
	public String execute(Context context){
		return "0";
	}
	
	public String getDestAction(Context context,String returnCode){
		if(attrs==null) return null;
		// The key is built from the code, e.g. code "0" gives "on0Do". If that key is missing,
		// "onOtherDo" is tried, and null is returned if neither exists.
		String okDest="on"+returnCode+"Do";
		String destAction=(String)attrs.get(okDest);
		if(destAction==null){
			okDest="onOtherDo";
			destAction=(String)attrs.get(okDest);
		}
		
		return destAction;
	}
	
	public String getParamater(String key){
		if(attrs==null) return null;
		return (String)attrs.get(key);
	}
	/**
     * generate xml string for CTP action only , every attribute is written as an xml attribute
     * @see com.obmerex.emp.flow.EMPAction#toString()
     */
    public String toString(){
        if(attrs==null) return "<CTPAction id=\""+getName()+"\"/>";
        StringBuffer strBuf=new StringBuffer("<CTPAction id=\""+getName()+"\" ");
        // Every key and value is cast to String, so the map must hold only strings.
        Object[] keys=attrs.keySet().toArray();
        
        for(int i=0;i<keys.length;i++){
        	String key=(String)keys[i];
        	String value=(String)attrs.get(key);
        	strBuf.append(key);
        	strBuf.append("=\"");
        	strBuf.append(value);
        	strBuf.append("\" ");
        }
        strBuf.append("/>");
        return strBuf.toString();
    }
    
    
}
