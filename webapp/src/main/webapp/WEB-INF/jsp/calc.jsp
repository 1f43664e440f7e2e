<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Calc (user <%= v(request, "userName") %>)</h3>
<form method="post" action="calc.do">
x: <input name="x" value="<%= v(request, "x") %>"/> <span class="err">x: <%= err(request, "x") %></span><br/>
y: <input name="y" value="<%= v(request, "y") %>"/> <span class="err">y: <%= err(request, "y") %></span><br/>
age: <input name="age"/> <span class="err">age: <%= err(request, "age") %></span><br/>
<input type="submit" value="Add"/></form>
</body></html>
