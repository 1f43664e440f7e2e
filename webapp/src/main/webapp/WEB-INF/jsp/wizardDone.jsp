<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Wizard done</h3><p>x=<%= v(request, "x") %></p><p>y=<%= v(request, "y") %></p><p>sum=<%= v(request, "sum") %></p></body></html>
