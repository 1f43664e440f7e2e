<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<% javax.portlet.PortletURL url = ((javax.portlet.RenderResponse) request.getAttribute("javax.portlet.response")).createActionURL(); url.setParameter("action", "wizard"); %>
<form method="post" action="<%= url %>"><input type="hidden" name="pageIndex" value="1"/>Last name <input name="lastName"/>
<button name="command" value="last">Back</button> <button name="command" value="submit">Submit</button></form>
