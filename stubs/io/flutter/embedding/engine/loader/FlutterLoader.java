// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Nothing to load: the Dart code of this stand-in is the host's own. */
public class FlutterLoader {
    public void startInitialization(Context applicationContext) {}

    public void ensureInitializationComplete(Context applicationContext, String[] args) {}

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
