// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.common;

/** One end of an engine's channels; method calls travel as objects, with no byte codec. */
public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
