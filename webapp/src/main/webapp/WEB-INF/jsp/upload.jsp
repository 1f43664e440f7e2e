<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<html><head><style>.prog-border{width:300px;border:1px solid #888}.prog-bar{height:10px;background:#4a4}</style>
<script>
function poll(){ var x=new XMLHttpRequest(); x.open('GET','uploadStatus.do',true);
  x.onload=function(){document.getElementById('status').innerHTML=x.responseText;}; x.send(); }
</script></head><body><h3>Upload</h3>
<form method="post" action="upload.do" enctype="multipart/form-data" onsubmit="setInterval(poll,500)">
note: <input name="note"/><br/>file 1: <input type="file" name="file1"/><br/>file 2: <input type="file" name="file2"/><br/>
<input type="submit" value="Upload"/></form>
<div id="status"></div>
</body></html>
