<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Result</h3><p>sum=<%= v(request, "sum") %></p><p>age=<%= v(request, "age") %></p><p>user=<%= v(request, "userName") %></p></body></html>
