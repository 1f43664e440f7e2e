<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Biz-logic result</h3><p>sum=<emp:text dataName="sum"/></p></body></html>
