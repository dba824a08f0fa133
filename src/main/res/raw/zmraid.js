(function() {
  if (window.mraid) {
    return;
  }
  var mraid = window.mraid = {};
  var bridge = window.mraidbridge = {};
  var state = 'loading';
  var viewable = false;
  var placementType = 'inline';
  var properties = {expandProperties: {}, maxSize: {}, screenSize: {}, currentPosition: {}, supportedFeatures: {}};
  var listeners = {};
  var queue = [];
  var sending = false;

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      list[i].apply(window, args);
    }
  }

  function sendNext() {
    if (sending || queue.length === 0) {
      return;
    }
    sending = true;
    window.location = queue.shift();
  }

  // Commands go to the app as mraid://command?name=value navigations, one at a time.
  bridge.sendCommand = function(command, params) {
    var url = 'mraid://' + command;
    var query = [];
    for (var name in params || {}) {
      if (params[name] !== undefined && params[name] !== null) {
        query.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
      }
    }
    if (query.length) {
      url += '?' + query.join('&');
    }
    queue.push(url);
    sendNext();
  };

  bridge.nativeCallComplete = function() {
    sending = false;
    sendNext();
  };

  bridge.fireChangeEvent = function(changes) {
    for (var key in changes) {
      if (key === 'state') {
        state = changes.state;
        fire('stateChange', state);
      } else if (key === 'viewable') {
        viewable = changes.viewable;
        fire('viewableChange', viewable);
      } else if (key === 'placementType') {
        placementType = changes.placementType;
      } else {
        properties[key] = changes[key];
        if (key === 'currentPosition') {
          fire('sizeChange', changes[key].width, changes[key].height);
        }
      }
    }
  };

  bridge.fireReadyEvent = function() {
    fire('ready');
  };

  bridge.fireErrorEvent = function(message, action) {
    fire('error', message, action);
  };

  bridge.getProperty = function(name) {
    return properties[name];
  };

  mraid.getVersion = function() { return '1.0'; };
  mraid.getState = function() { return state; };
  mraid.isViewable = function() { return viewable; };
  mraid.getPlacementType = function() { return placementType; };
  mraid.getExpandProperties = function() { return properties.expandProperties; };
  mraid.setExpandProperties = function(p) {
    for (var key in p) {
      properties.expandProperties[key] = p[key];
    }
  };
  mraid.getMaxSize = function() { return properties.maxSize; };
  mraid.getScreenSize = function() { return properties.screenSize; };
  mraid.getCurrentPosition = function() { return properties.currentPosition; };
  mraid.supports = function(feature) { return !!properties.supportedFeatures[feature]; };

  mraid.addEventListener = function(event, listener) {
    (listeners[event] = listeners[event] || []).push(listener);
  };
  mraid.removeEventListener = function(event, listener) {
    var list = listeners[event] || [];
    for (var i = list.length - 1; i >= 0; i--) {
      if (!listener || list[i] === listener) {
        list.splice(i, 1);
      }
    }
  };

  mraid.close = function() { bridge.sendCommand('close'); };
  mraid.expand = function(url) { bridge.sendCommand('expand', {url: url}); };
  mraid.open = function(url) { bridge.sendCommand('open', {url: url}); };
  mraid.useCustomClose = function(use) { bridge.sendCommand('useCustomClose', {useCustomClose: !!use}); };
  mraid.resize = function() { bridge.sendCommand('resize', properties.resizeProperties || {}); };
  mraid.setResizeProperties = function(p) { properties.resizeProperties = p; };
  mraid.playVideo = function(url) { bridge.sendCommand('playVideo', {url: url}); };
})();
