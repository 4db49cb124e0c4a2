// Stand-in for Flutter's messenger (not served): the Dart side's door. What the app sends on a
// channel reaches whoever listens on it for Dart, and the Dart side calls the app's methods here.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class BinaryMessenger {
    /** The reply to a method that the app does not implement. */
    public static final String NOT_IMPLEMENTED = "notImplemented";
    private final Map<String, Consumer<Object>> dartListeners = new HashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The Dart side listens on a message channel. */
    public void listen(String channel, Consumer<Object> listener) {
        dartListeners.put(channel, listener);
    }

    void send(String channel, Object message) {
        StandardMessageCodec.INSTANCE.check(message);
        Consumer<Object> listener = dartListeners.get(channel);
        if (listener != null) listener.accept(message);
    }

    /** The Dart side calls a method on a method channel; the one reply may come later. */
    public CompletableFuture<Object> invoke(String channel, String method, Map<String, Object> arguments) {
        StandardMessageCodec.INSTANCE.check(arguments);
        CompletableFuture<Object> reply = new CompletableFuture<>();
        // A channel with no handler throws here, where Flutter answers Dart with an empty reply.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                StandardMessageCodec.INSTANCE.check(result);
                reply.complete(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Keeps only the code; Flutter passes code, message and details to Dart.
                reply.complete(errorCode);
            }

            @Override
            public void notImplemented() {
                reply.complete(NOT_IMPLEMENTED);
            }
        });
        return reply;
    }
}
