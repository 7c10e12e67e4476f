/*
 * Builds one FlutterSvgViewer for each platform view Flutter creates. Creation arguments are
 * decoded with the standard message codec, then passed on together with the view id.
 */
package com.zenranix.efsvgviewer.svg_viewer

import android.content.Context

import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class SvgViewerFactory (private val registrar: PluginRegistry.Registrar) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE){

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {

        return FlutterSvgViewer(registrar, viewId, args)
    }

}
