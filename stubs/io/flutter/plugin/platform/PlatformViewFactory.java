// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
