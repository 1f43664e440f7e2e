<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Session ended</h3><p>exception=<%= request.getAttribute("exception") %></p><a href="signOn.do">sign on</a></body></html>
