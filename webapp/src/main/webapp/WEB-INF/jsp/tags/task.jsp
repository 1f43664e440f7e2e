<%@ page contentType="text/vnd.wap.wml; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ctp" prefix="emp" %><?xml version="1.0" encoding="UTF-8"?>
<wml><card id="task" title="tasks">
<p><emp:previousTask/></p>
<p><emp:relativeTask/></p>
</card></wml>
