<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<% javax.portlet.PortletURL url = ((javax.portlet.RenderResponse) request.getAttribute("javax.portlet.response")).createActionURL(); url.setParameter("action", "stat"); %>
<form method="post" action="<%= url %>"><input name="k"/><input name="v"/><br/><input name="k"/><input name="v"/> <input type="submit" value="Chart"/></form>
