<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<p>Welcome, <%= ctx.getDataValue("userName") %></p>
<%@ include file="nav.jspf" %>
