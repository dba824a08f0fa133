(function() {
  var mraid = window.mraid;
  var bridge = window.mraidbridge;
  if (!mraid || mraid.credit) {
    return;
  }
  // Only creatives with internal access may use these; others get an error event.
  mraid.credit = function(action, custom) { bridge.sendCommand('credit', {action: action, custom: custom}); };
  mraid.report = function(eventType, data) { bridge.sendCommand('report', {eventType: eventType, data: JSON.stringify(data || {})}); };
  mraid.proceed = function() { bridge.sendCommand('proceed'); };
  mraid.toast = function(message, duration) { bridge.sendCommand('toast', {message: message, duration: duration}); };
  mraid.facebookRequest = function(params) { bridge.sendCommand('facebookRequest', params); };
})();
