// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.embedding.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

/** Where the engine would draw the Dart UI. */
public class FlutterView extends FrameLayout {
    private FlutterEngine flutterEngine;

    public FlutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }
}
