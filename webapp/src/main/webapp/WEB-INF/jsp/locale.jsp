<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.Map,com.obmerex.emp.web.jsptags.ResourceDefine" %>
<html><body><h3>Locale</h3><p>locale=<%= request.getAttribute("locale") %></p>
<p>appName=<%= ((ResourceDefine) ((Map) request.getAttribute("resource")).get("appName")).getResource(String.valueOf(request.getAttribute("locale"))) %></p></body></html>
