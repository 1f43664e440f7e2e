/*
 * Renders task menus as a WML deck for small-screen browsers: each request shows one level of the
 * task tree as plain links, and choosing a group reloads the same URI with cmd=task and a
 * colon-separated pNodeID path. getTaskMenu writes the deck and, when a group's parent has group
 * display turned on, inlines that group's children through getSubTaskMenu. Task links carry the
 * task id in the _TSKID parameter, and every URL passes through encodeURL, which escapes '&' so
 * the markup stays valid XML. Help and related-task menus are not produced and return null.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.servlet.mvc.AbstractController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPWMLTaskMenuMaker implements TaskMenuMaker {
    /**
     * Query parameter name used to pass the selected task id to its action.
     */
    private String taskIdParam = "_TSKID";

    public String getHelpMenu(HttpServletRequest request,
            HttpServletResponse response, AbstractController controller,
            TaskInfo task) {
        return null;
    }

    public String getRelativeTaskMenu(HttpServletRequest request,
            HttpServletResponse response, AbstractController controller,
            List tasks) {
        return null;
    }

    public String getTaskMenu( HttpServletRequest request,
            HttpServletResponse response, AbstractController controller,
            List tasks ){
        String reqURL = request.getRequestURI();
        String ctxName = request.getContextPath();
        String pNodeID = request.getParameter( "pNodeID" );
        StringBuffer buffer = new StringBuffer();
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
        "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml>"+
        "<head><meta http-equiv=\"Cache-Control\" content=\"max-age=0\"/></head>"+
        "<card><p>\n";
        buffer.append( head );
        
        List childs = tasks;
        // The already-started head is discarded when there are no children.
        if( childs == null ) return null;// 如果找不到子节点，直接返回null

        for( int i = 0; i < childs.size(); i++ ){
            Object obj = childs.get( i );
            if(obj instanceof TaskGroup) {
                TaskGroup taskGroup = (TaskGroup)obj;
                // Each listed group must have a parent; the parent's isGroupShow flag decides
                // whether the group is shown expanded or as a drill-down link.
                TaskGroup pGroup = taskGroup.getParent();
                String label = taskGroup.getName();
                label = controller.getResourceValue( request, label );
                if( pGroup.isGroupShow() ){
                    buffer.append( "<b>" );
                    buffer.append( label);
                    buffer.append( "</b><br/>" );
                    // The inlined children extend the path with ':': pNodeID a and group b give
                    // a:b, and at the top level just b.
                    String pnd = null;
                    if( pNodeID == null ){
                        pnd = taskGroup.getId();
                    }else{
                        pnd = pNodeID + ":" + taskGroup.getId(); 
                    }
                    
                    String tmp = getSubTaskMenu( request, response, controller, taskGroup.getChilds(), pnd);
                    buffer.append( tmp );
                    buffer.append( "<br/>" );
                }else{
                    buffer.append( "<a href=\"" );
                    // Drill-down link: pNodeID a and group b request pNodeID=a:b; at the top level
                    // just pNodeID=b.
                    String url = reqURL +"?cmd=task&pNodeID=";
                    if( pNodeID != null )
                        url = url + encodeParam( pNodeID ) + ":";
                    url = url + taskGroup.getId();
                    url = encodeURL( request, response, url );
                    buffer.append( url );
                    buffer.append( "\">" );
                    buffer.append( label );
                    buffer.append( "</a><br/>\n" );
                }
            }else if( obj instanceof TaskInfo ){
                TaskInfo taskInfo = (TaskInfo)obj;
                String label = taskInfo.getName();
                label = controller.getResourceValue( request, label );
                String url = taskInfo.getAction();
                if( url.startsWith( "/WebContent" ) ){
                    url = url.substring( 12 );
                }
                url = ctxName + "/" + url;
                // Adds _TSKID with '?' or '&' depending on whether the action already has a query:
                // a.do gives a.do?_TSKID=t1, a.do?x=1 gives a.do?x=1&_TSKID=t1.
                if( url.indexOf( '?' ) == -1 ){
                    url +=  "?" + taskIdParam + "=" + taskInfo.getId();
                }else{
                    url +=  "&" + taskIdParam + "=" + taskInfo.getId();
                }
                
                url = encodeURL( request, response, url );
                buffer.append( "<a href=\"" );
                buffer.append( url );
                buffer.append( "\">" );
                buffer.append( label );
                buffer.append( "</a><br/>" );
            }
        }
        
        // Prev link goes one level up by dropping the last ':' segment: a:b gives pNodeID=a, while
        // a single segment such as a leads back to the top with no pNodeID.
        if( pNodeID != null ){
            buffer.append( "<a href=\"" );
            String url = reqURL +"?cmd=task";
            int idx = pNodeID.lastIndexOf( ':' );
            if( idx != -1 ){
                url += "&pNodeID=";
                url += encodeParam( pNodeID.substring( 0, idx ) );
            }
            
            buffer.append( encodeURL( request, response, url ) );
            String prevLabel = controller.getResourceValue( request, "Prev" );
            buffer.append( "\">" );
            buffer.append( prevLabel );
            buffer.append( "</a>" );
        }
        
        buffer.append( "</p></card></wml>\n" );
        
        return buffer.toString();
    }
    
    /**
     * Writes one level of links without the deck wrapper; unlike getTaskMenu, groups are always
     * drill-down links with pNodeID extended by ':' and never inlined. Returns null for a null
     * list.
     */
    public String getSubTaskMenu( HttpServletRequest request,
            HttpServletResponse response, AbstractController controller,
            List tasks, String pNodeID ){
        String reqURL = request.getRequestURI();
        String ctxName = request.getContextPath();
        
        StringBuffer buffer = new StringBuffer();

        List childs = tasks;
        if( childs == null ) return null;// 如果找不到子节点，直接返回null

        for( int i = 0; i < childs.size(); i++ ){
            Object obj = childs.get( i );
            if(obj instanceof TaskGroup) {
                TaskGroup taskGroup = (TaskGroup)obj;
                String label = taskGroup.getName();
                label = controller.getResourceValue( request, label );
                buffer.append( "<a href=\"" );
                String url = reqURL + "?cmd=task&pNodeID=";
                if( pNodeID != null )
                    url = url + encodeParam( pNodeID ) + ":";
                url = url + taskGroup.getId();
                url = encodeURL( request, response, url );
                buffer.append( url );
                buffer.append( "\">" );
                buffer.append( label );
                buffer.append( "</a><br/>\n" );
            }else if( obj instanceof TaskInfo ){
                TaskInfo taskInfo = (TaskInfo)obj;
                String label = taskInfo.getName();
                label = controller.getResourceValue( request, label );
                String url = taskInfo.getAction();
                if( url.startsWith( "/WebContent" ) ){
                    url = url.substring( 12 );
                }
                url = ctxName + "/" + url;
                if( url.indexOf( '?' ) == -1 ){
                    url +=  "?" + taskIdParam + "=" + taskInfo.getId();
                }else{
                    url +=  "&" + taskIdParam + "=" + taskInfo.getId();
                }
                
                url = encodeURL( request, response, url );
                buffer.append( "<a href=\"" );
                buffer.append( url );
                buffer.append( "\">" );
                buffer.append( label );
                buffer.append( "</a><br/>" );
            }
        }
        return buffer.toString();
    }
    
    
    
    /**
     * UTF-8 is a charset every Java platform must support, so the empty fallback is not expected
     * to be reached.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String encodeURL(HttpServletRequest request, HttpServletResponse response, String url) {
        SessionManager sessionManager = (SessionManager)request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
        if(sessionManager!=null){
                 String retURL = sessionManager.encodeURL(request, response, url, "GET");
                 // Escaping runs after session encoding so any '&' the rewriting adds is escaped
                 // too; a.do?x=1&y=2 becomes a.do?x=1&amp;y=2.
                 retURL = replaceAll(retURL,"&","&amp;");
                 return retURL;
        }else{
                 String retURL = response.encodeURL(url);
                 retURL = replaceAll(retURL,"&","&amp;");
                 return retURL;
        }
    }
 
    
    /**
     * Literal, non-regex substring replacement scanning left to right: each match is replaced and
     * the text after the last match is appended, so a source with no match comes back unchanged.
     * Expects a non-empty regx.
     */
    protected String replaceAll(String src, String regx, String replacement){
        int idx = 0;
        int len = regx.length();
        String dst = "";
        while(true){
                int idx1 = src.indexOf(regx, idx);
                if(idx1==-1){
                        break;
                }
                dst =  dst + src.substring(idx, idx1) + replacement;
                
                idx = idx1 + len;
                // A match at the very end leaves nothing to copy, e.g. a& gives a&amp;.
                if(idx >= src.length()){
                        break;
                }
        }
        if(idx <src.length() ){
                dst = dst + src.substring(idx);
        }
        return dst;
    }    
}
