<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<% javax.portlet.PortletURL url = ((javax.portlet.RenderResponse) request.getAttribute("javax.portlet.response")).createActionURL(); url.setParameter("action", "pin"); %>
<form method="post" action="<%= url %>"><input type="password" name="pin"/> <input type="submit" value="OK"/></form>
