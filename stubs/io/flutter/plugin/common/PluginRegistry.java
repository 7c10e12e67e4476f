// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.common;

import android.content.Context;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        PlatformViewRegistry platformViewRegistry();
    }
}
