// Stand-in for Flutter's BasicMessageChannel (not served): send hands the message to the Dart side.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Drops the codec, which Flutter's channel encodes with.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
