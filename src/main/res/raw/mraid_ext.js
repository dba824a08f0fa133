(function() {
  var mraid = window.mraid;
  var bridge = window.mraidbridge;
  if (!mraid || mraid.start) {
    return;
  }
  // A creative using the extensions tells the app when it has started, or could not.
  mraid.start = function() { bridge.sendCommand('start'); };
  mraid.failedToStart = function() { bridge.sendCommand('failedToStart'); };
  mraid.openMRAID = function(url) { bridge.sendCommand('openMRAID', {url: url}); };
  mraid.collapse = function() { bridge.sendCommand('collapse'); };
})();
