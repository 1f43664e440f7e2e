<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>UI flow: result</h3><p>sum=<emp:text dataName="sum"/></p><p>final=<%= request.getAttribute("_isFinal") %></p></body></html>
