<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Spooler real-time monitor</title>
<style>
body { font-family: sans-serif; margin: 1em; }
table { border-collapse: collapse; }
td, th { border: 1px solid #ccc; padding: 0.2em 0.6em; text-align: left; }
pre { background: #f4f4f4; padding: 0.5em; max-height: 30em; overflow: auto; }
</style>
</head>
<body>
<h1>Spooler real-time monitor</h1>
<p><a href="{{baseUrl}}/spooler-info">spooler info</a></p>
<table id="limits"><tr><th>setting</th><th>value</th></tr></table>
<h2>Monitoring data</h2>
<pre id="data">loading...</pre>
<script>
(function() {
  var vars = {};
  "{{flashVars}}".split("&").forEach(function(aPair) {
    var i = aPair.indexOf("=");
    if (i > 0) vars[aPair.substring(0, i)] = aPair.substring(i + 1);
  });
  var table = document.getElementById("limits");
  Object.keys(vars).forEach(function(aKey) {
    var row = table.insertRow(-1);
    row.insertCell(0).textContent = aKey;
    row.insertCell(1).textContent = vars[aKey];
  });
  function poll() {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", vars.monitoringDataUrl);
    xhr.onload = function() { document.getElementById("data").textContent = xhr.responseText; };
    xhr.send();
  }
  poll();
  setInterval(poll, 5000);
})();
</script>
</body>
</html>
