// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
