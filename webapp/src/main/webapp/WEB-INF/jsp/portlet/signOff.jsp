<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.emp.core.Context" %><% Context ctx = (Context) request.getAttribute("context"); %>
<p>Signed off.</p>
