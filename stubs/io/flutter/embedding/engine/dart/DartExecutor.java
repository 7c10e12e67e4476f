// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The two ends of an engine's channels: the platform end (getBinaryMessenger) and the Dart end
 * (dart). A call on one end reaches the handler set for that channel on the other, later on the main
 * looper, as the engine delivers platform messages.
 */
public class DartExecutor {
    /** The host's view of every call that the platform side makes to Dart, on any engine. */
    public static BiConsumer<String, MethodCall> platformCalls;

    private final End platform = new End();
    public final BinaryMessenger dart = new End();

    private boolean detached;

    public void onDetachedFromJNI() {
        detached = true;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** Runs the Dart callback on this engine's Dart end; a null callback throws, as in the engine. */
    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackHandle.callback.accept(dart);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }

    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        public void success(Object result) {}

        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        public void notImplemented() {}
    };

    private final class End implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            if (detached) throw new IllegalStateException("The engine is destroyed");
            End to = this == platform ? (End) dart : platform;
            if (to == dart && platformCalls != null) platformCalls.accept(channel, call);
            new Handler(Looper.getMainLooper()).post(() -> {
                MethodChannel.MethodCallHandler handler = to.handlers.get(channel);
                if (handler != null) handler.onMethodCall(call, reply == null ? NO_REPLY : reply);
                else if (reply != null) reply.notImplemented();
            });
        }

        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }
    }
}
