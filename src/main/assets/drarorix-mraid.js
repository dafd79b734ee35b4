// window.mraid for Drarorix creatives. MraidBridge evaluates this at page start, with %%PLACEMENT%%
// replaced by the placement type. Actions go to window.DrarorixMraidNative (MraidBridge's
// @JavascriptInterface methods); the bridge pushes state back through the underscore methods.
(function () {
  if (window.mraid) return;
  var nativeBridge = window.DrarorixMraidNative;
  var state = 'loading';
  var viewable = false;
  var listeners = {};
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, allowOffscreen: true };
  var screenSize = { width: 0, height: 0 };
  var maxSize = { width: 0, height: 0 };
  var position = { x: 0, y: 0, width: 0, height: 0 };

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args); } catch (e) { /* one creative listener must not stop the rest */ }
    });
  }

  function merge(target, source) {
    for (var key in source) if (Object.prototype.hasOwnProperty.call(source, key)) target[key] = source[key];
    return target;
  }

  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return '%%PLACEMENT%%'; },
    isViewable: function () { return viewable; },
    getScreenSize: function () { return merge({}, screenSize); },
    getMaxSize: function () { return merge({}, maxSize); },
    getCurrentPosition: function () { return merge({}, position); },

    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      if (!listener) { delete listeners[event]; return; }
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },

    expand: function () { nativeBridge.expand(); },
    resize: function () { nativeBridge.resize(resizeProperties.width, resizeProperties.height); },
    close: function () { nativeBridge.close(); },
    open: function (url) { nativeBridge.open(String(url)); },
    setExpandProperties: function (properties) {
      merge(expandProperties, properties);
      nativeBridge.setExpandProperties(JSON.stringify(expandProperties));
    },
    getExpandProperties: function () { return merge({}, expandProperties); },
    setResizeProperties: function (properties) {
      merge(resizeProperties, properties);
      nativeBridge.setResizeProperties(JSON.stringify(resizeProperties));
    },
    getResizeProperties: function () { return merge({}, resizeProperties); },

    // ---- called by MraidBridge ----
    _exposure: function (pct, rect) {
      fire('exposureChange', [pct, rect, null]);
      var nowViewable = pct > 0;
      if (nowViewable !== viewable) {
        viewable = nowViewable;
        fire('viewableChange', [viewable]);
      }
    },
    _sizes: function (screenW, screenH, maxW, maxH) {
      screenSize = { width: screenW, height: screenH };
      maxSize = { width: maxW, height: maxH };
    },
    _position: function (x, y, w, h) {
      var resized = w !== position.width || h !== position.height;
      position = { x: x, y: y, width: w, height: h };
      if (resized) fire('sizeChange', [w, h]);
    },
    _ready: function () {
      state = 'default';
      fire('stateChange', [state]);
      fire('ready', []);
    },
    _setState: function (newState) {
      if (newState === state) return;
      state = newState;
      fire('stateChange', [state]);
    },
    _fireError: function (message, action) {
      fire('error', [message, action]);
    }
  };
})();
