// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry;

    public FlutterEngine(Context context) {
        this.context = context;
        platformViewRegistry = new PlatformViewRegistry(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** The engine's plugin registry: add attaches a plugin to this engine. */
    public FlutterEngine getPlugins() {
        return this;
    }

    public void add(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger(), platformViewRegistry));
    }

    /** Ends the engine: its Dart isolate is gone and neither end can send any more. */
    public void destroy() {
        dartExecutor.onDetachedFromJNI();
    }
}
