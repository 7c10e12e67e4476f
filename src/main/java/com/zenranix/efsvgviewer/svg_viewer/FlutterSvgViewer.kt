/*
 * Renders SVG markup inside an Android platform view for Flutter. The constructor inflates an
 * SVGImageView, opens a method channel for this view and, when the creation arguments are a map,
 * draws its svg_code entry. Later "setSVG" calls on the channel replace the picture, and dispose
 * detaches the handler.
 */
package com.zenranix.efsvgviewer.svg_viewer

import android.view.LayoutInflater
import android.view.View

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

import java.io.ByteArrayInputStream

class FlutterSvgViewer(registrar : PluginRegistry.Registrar, id: Int, msg : Any?) : PlatformView,
    MethodChannel.MethodCallHandler{

    private val channel : MethodChannel
    private val mView : SVGImageView?
    private val args : Any?

    init {
        args = msg
        // The channel name carries the view id, so each instance answers only its own Dart-side
        // channel; for example, id 3 listens on svg_viewer_3.
        channel = MethodChannel(registrar.messenger(), "svg_viewer_$id")
        mView = makeView(registrar)
        channel.setMethodCallHandler(this)

        // Creation arguments that are absent or not a map leave the view blank until a setSVG call
        // arrives.
        if(args != null && args is Map<*, *>) {
            val dat: String = args["svg_code"].toString()
            // UTF-8, the XML default, keeps every character of the markup.
            val stream = ByteArrayInputStream(dat.toByteArray(Charsets.UTF_8))
            val svg = SVG.getFromInputStream(stream)
            mView?.setSVG(svg)
        }
    }

    override fun getView(): View {
        return mView!!
    }

    override fun dispose() {
        // Clearing the handler stops messages on this channel from reaching a view Flutter has
        // released.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == "setSVG") {
            // Here the whole call argument is the markup text, whereas at creation the markup sits
            // under the svg_code key.
            val dat: String = methodCall.arguments.toString()
            val stream = ByteArrayInputStream(dat.toByteArray(Charsets.UTF_8))
            val svg = SVG.getFromInputStream(stream)
            mView?.setSVG(svg)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun makeView(registrar: PluginRegistry.Registrar): SVGImageView? {

        val myLayout =  LayoutInflater.from(registrar.context()).inflate(R.layout.svg_render, null)
        return myLayout.findViewById<SVGImageView>(R.id.svgRender)
    }

}
