package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Registers the app's plugins with an engine. Flutter's tool generates this file in a real build.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        flutterEngine.getPlugins().add(new com.zenranix.ef_photos_task_manager.EfPhotosTaskManagerPlugin());
        flutterEngine.getPlugins().add(new com.zenranix.ef_socket_io_plugin.EfSocketIoPlugin());
        com.zenranix.efsvgviewer.svg_viewer.SvgViewerPlugin.registerWith(
                shimPluginRegistry.registrarFor("com.zenranix.efsvgviewer.svg_viewer.SvgViewerPlugin"));
    }
}
