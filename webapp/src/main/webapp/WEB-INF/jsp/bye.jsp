<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Signed off</h3><a href="signOn.do">sign on</a></body></html>
