<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Result</h3><p>sum=<emp:text dataName="sum"/></p><emp:data dataName="age"/><p>age=${age}</p><p>user=<emp:text dataName="userName"/></p></body></html>
