// Stand-in for the Flutter engine (not served): it holds the messenger that stands for the Dart
// side, and serves as its own DartExecutor.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public FlutterEngine getDartExecutor() {
        return this;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
