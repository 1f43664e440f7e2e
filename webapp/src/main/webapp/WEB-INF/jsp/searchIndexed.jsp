<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<html><body><h3>Index built</h3><a href="search.do">Search</a></body></html>
