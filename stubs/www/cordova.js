// Stand-in for Cordova 2.x's cordova.js: the page-side half of the plug-in bridge.
// cordova.exec(success, fail, service, action, args) calls the native _cordovaNative.exec with a fresh
// callback id; the native side answers with cordova.callbackFromNative(id, ok, message, keep).
(function () {
    var callbacks = {};
    var nextId = 0;
    window.cordova = {
        exec: function (success, fail, service, action, args) {
            var id = service + (nextId++);
            callbacks[id] = { success: success, fail: fail };
            window._cordovaNative.exec(service, action, id, JSON.stringify(args || []));
        },
        callbackFromNative: function (id, ok, message, keep) {
            var callback = callbacks[id];
            if (!callback) {
                return;
            }
            if (!keep) {
                delete callbacks[id];
            }
            var f = ok ? callback.success : callback.fail;
            if (typeof f === "function") {
                f(message);
            }
        }
    };
})();
