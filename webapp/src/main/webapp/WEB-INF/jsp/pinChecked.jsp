<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Pin checked</h3><p>status=<emp:text dataName="status"/> password=<emp:text dataName="password"/></p></body></html>
