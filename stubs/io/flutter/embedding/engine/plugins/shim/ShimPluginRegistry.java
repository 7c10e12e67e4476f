// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.embedding.engine.plugins.shim;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** Gives old-style plugins a Registrar over an engine, through a plugin added to it. */
public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        Registrar registrar = new Registrar();
        engine.getPlugins().add(registrar);
        return registrar;
    }

    private static final class Registrar implements FlutterPlugin, PluginRegistry.Registrar {
        private FlutterPluginBinding binding;

        @Override
        public void onAttachedToEngine(FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void onDetachedFromEngine(FlutterPluginBinding binding) {
            this.binding = null;
        }

        @Override
        public BinaryMessenger messenger() {
            return binding.getBinaryMessenger();
        }

        @Override
        public Context context() {
            return binding.getApplicationContext();
        }

        @Override
        public PlatformViewRegistry platformViewRegistry() {
            return binding.getPlatformViewRegistry();
        }
    }
}
