<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<% javax.portlet.PortletURL url = ((javax.portlet.RenderResponse) request.getAttribute("javax.portlet.response")).createActionURL(); url.setParameter("action", "signOn"); %>
<form method="post" action="<%= url %>">User <input name="userName"/> <input type="submit" value="Sign on"/></form>
