<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Spooler web-socket</title>
<style>
body { font-family: sans-serif; margin: 1em; }
textarea { width: 100%; height: 8em; font-family: monospace; }
pre { background: #f4f4f4; padding: 0.5em; max-height: 30em; overflow: auto; }
</style>
</head>
<body>
<h1>Spooler web-socket</h1>
<p>Endpoint: <code id="endpoint">{{websocketEndpoint}}</code> &mdash; <span id="state">not connected</span></p>
<p>Message (JSON, e.g. <code>{"type": "login", "user": "...", "password": "...", "correlationId": "1"}</code>):</p>
<textarea id="message">{"type": "echo", "message": "hello", "correlationId": "1"}</textarea>
<p><button id="send" disabled>Send</button></p>
<pre id="log"></pre>
<script>
(function() {
  var endpoint = document.getElementById("endpoint").textContent;
  var url = (location.protocol === "https:" ? "wss://" : "ws://") + location.host + endpoint;
  var log = document.getElementById("log");
  var state = document.getElementById("state");
  var send = document.getElementById("send");
  function append(aPrefix, aText) {
    log.textContent += aPrefix + " " + aText + "\n";
    log.scrollTop = log.scrollHeight;
  }
  var socket = new WebSocket(url);
  socket.onopen = function() { state.textContent = "connected to " + url; send.disabled = false; };
  socket.onclose = function(e) { state.textContent = "closed (" + e.code + ")"; send.disabled = true; };
  socket.onerror = function() { append("!", "error"); };
  socket.onmessage = function(e) { append("<", e.data); };
  send.onclick = function() {
    var text = document.getElementById("message").value;
    append(">", text);
    socket.send(text);
  };
})();
</script>
</body>
</html>
