<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<html><body><h3>Build the search index</h3>
<form method="post" action="searchIndex.do">
web path: <input name="srcPath" value="/WEB-INF/conf/emp/biz"/> <input type="submit" value="Index"/></form>
</body></html>
