<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Pin checked</h3><p>status=<%= v(request, "status") %> password=<%= v(request, "password") %></p></body></html>
