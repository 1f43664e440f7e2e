<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<p><%= ctx.getDataValue("a") %> + <%= ctx.getDataValue("b") %> = <%= ctx.getDataValue("sum") %></p>
<%@ include file="nav.jspf" %>
