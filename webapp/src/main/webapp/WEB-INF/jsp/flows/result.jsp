<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ctp" prefix="emp" %>
<html><body><h3>flowsDemo</h3>
<p>result=<emp:text dataName="result"/> size=<emp:text dataName="size"/> errorCode=<emp:text dataName="errorCode"/> errorMsg=<emp:text dataName="errorMsg"/></p>
<p>trace=<emp:text dataName="trace"/> trace2=<emp:text dataName="trace2"/> doubled=<emp:text dataName="doubled"/></p>
<p>total=<emp:text dataName="total"/> grade=<emp:text dataName="grade"/> count=<emp:text dataName="count"/> hasRows=<emp:text dataName="hasRows"/></p>
<p>now=<emp:text dataName="now"/> tranNo=<emp:text dataName="tranNo"/> randStr=<emp:text dataName="randStr"/> ctpResult=<emp:text dataName="ctpResult"/></p>
<p>cipher=<emp:text dataName="cipher"/> plain2=<emp:text dataName="plain2"/> unzipped=<emp:text dataName="unzipped"/></p>
<p>xml=<emp:text dataName="xml"/></p>
<emp:table iCollName="rows" needTableTitle="true">
  <emp:tableColumn label="id" dataName="id"/><emp:tableColumn label="name" dataName="name"/><emp:tableColumn label="amt" dataName="amt"/>
</emp:table>
</body></html>
