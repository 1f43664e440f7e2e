<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Tab saved</h3><p>memo=<emp:text dataName="memo"/></p></body></html>
