<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<p>PIN accepted (<%= String.valueOf(ctx.getDataValue("pin")).length() %> digits)</p>
<%@ include file="nav.jspf" %>
