// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** A Dart callback by its handle; its code runs on the Dart end of the engine that executes it. */
public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new HashMap<>();
    public final Consumer<BinaryMessenger> callback;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> callback) {
        this.callback = callback;
    }

    /** The Dart side registers a callback under the handle that PluginUtilities.getCallbackHandle gives it. */
    public static void register(long handle, Consumer<BinaryMessenger> callback) {
        callbacks.put(handle, new FlutterCallbackInformation(callback));
    }

    /** Null for a handle that Dart has not registered. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }
}
