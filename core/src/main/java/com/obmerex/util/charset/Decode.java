/*
 * Expands each "@@" followed by four hex digits into the char with that code and copies other text
 * unchanged, e.g. "a@@0041b" becomes "aAb".
 */
package com.obmerex.util.charset;

public class Decode {

    public Decode() {
    }
    
    
    public static String decode(String src) {
        String des = "";
        
        int len = src.length();
        int i = 0;
        int k = 0;
        while(true) {
            i = src.indexOf("@@", k);
            if(i==-1) {
                if(k<len) {
                    des = des+src.substring(k, len);
                }
                break;
            }
            
            des = des + src.substring(k, i);
            // Too short for four digits: the tail from "@@" on is copied verbatim.
            if(i+6>len) {
                des = des+src.substring(i, len);
                break;
            }
            
            String ts = src.substring(i+2, i+6);
            try {
                char tc = (char)Integer.parseInt(ts, 16);
                des = des + tc;
                k = i+6;
            }
            catch(Exception ex) {
                des = des+"@";
                k = i+1;
            }
        }
        
        return des;
    }
    
}
