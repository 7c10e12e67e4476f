// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/** The factories of one engine, by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Context context;

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** The Dart end creates a view: the factory registered for the type makes it. */
    public PlatformView create(String viewType, int id, Object creationParams) {
        return factories.get(viewType).create(context, id, creationParams);
    }
}
