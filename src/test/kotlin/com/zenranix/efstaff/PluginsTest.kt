/*
 * Exercises the three registered plugins end to end: the socket plugin against a real Socket.IO
 * server on a free local port, its older registrar path on a second engine, and the SVG platform
 * view. The socket test follows one instance through newInstance, connect, on, emit, off,
 * disconnect and clearInstance, with the URL serving as the instance key and as the channel name
 * for per-instance calls and incoming events. Waits poll through Host.waitFor because the socket
 * client and the server run on their own threads.
 */
package com.zenranix.efstaff

import com.caverock.androidsvg.SVGImageView
import com.zenranix.ef_socket_io_plugin.EfSocketIoPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val activity = Host.launch()
    private val dart = activity.flutterEngine.dartExecutor.dart

    @Test
    fun socketInstanceTalksToARealServer() {
        // Binding port 0 picks a free port; closing that socket frees it for the server.
        val port = ServerSocket(0).use { it.localPort }
        val atServer = mutableListOf<Pair<String, Any?>>()
        // Server threads add to the list, so additions are synchronized.
        val server = Host.echoServer(port, listOf("position", "status")) { event, data -> synchronized(atServer) { atServer += event to data } }
        try {
            val url = "http://127.0.0.1:$port"
            val incoming = mutableListOf<MethodCall>()
            // Events the socket receives reach Dart on a channel named by the URL.
            MethodChannel(dart, url).setMethodCallHandler { call, _ -> incoming += call }
            assertEquals(listOf("success", true), Host.call(dart, "ef_socket_io_plugin", "newInstance", url).value)
            Host.call(dart, url, "connect")
            // connect replies before the socket is up, so the test polls isConnected until it
            // answers true.
            Host.waitFor { Host.call(dart, url, "isConnected").value == listOf("success", true) }
            assertEquals(listOf("success", true), Host.call(dart, url, "isConnected").value)

            Host.call(dart, url, "on", mapOf("eventName" to "position"))
            // A JSONObject arrives at the server as a map; status has no on listener, so only
            // position can come back to Dart.
            Host.call(dart, url, "emit", mapOf("eventName" to "position", "arguments" to JSONObject(mapOf("id" to 1))))
            Host.call(dart, url, "emit", mapOf("eventName" to "status", "arguments" to "busy"))
            // Waits for one echoed event at Dart and both events at the server.
            Host.waitFor { incoming.isNotEmpty() && atServer.size == 2 }
            assertEquals(mapOf("id" to 1), atServer[0].second)
            assertEquals("status" to "busy", atServer[1])
            // Extra time lets any further incoming event arrive before the exact list is checked.
            Host.waitFor(500)
            // The echoed payload reaches Dart as its JSON text under args.
            assertEquals(listOf("incoming" to mapOf("eventName" to "position", "args" to """{"id":1}""")), incoming.map { it.method to it.arguments })

            Host.call(dart, url, "off", mapOf("eventName" to "position"))
            Host.call(dart, url, "emit", mapOf("eventName" to "position", "arguments" to "again"))
            // The server still receives and echoes position after off.
            Host.waitFor { atServer.size == 3 }
            Host.waitFor(500)
            // Still one: off stopped delivery to Dart even though the server echoed again.
            assertEquals(1, incoming.size)

            Host.call(dart, url, "disconnect")
            Host.waitFor { Host.call(dart, url, "isConnected").value == listOf("success", false) }
            assertEquals(listOf("success", false), Host.call(dart, url, "isConnected").value)
            // clearInstance answers true once the instance is disconnected.
            assertEquals(listOf("success", true), Host.call(dart, "ef_socket_io_plugin", "clearInstance", url).value)
        } finally {
            server.stop()
        }
    }

    @Test
    fun oldRegistrarPathMakesInstancesToo() {
        // A second engine for the activity, separate from the one the app started.
        val engine = FlutterEngine(activity)
        // Registers through a shim registrar, the path GeneratedPluginRegistrant uses for the SVG
        // plugin.
        EfSocketIoPlugin.registerWith(ShimPluginRegistry(engine).registrarFor("ef_socket_io_plugin"))
        assertEquals(listOf("success", true), Host.call(engine.dartExecutor.dart, "ef_socket_io_plugin", "newInstance", "http://127.0.0.1:9").value)
    }

    /**
     * One rect fills the picture, and width and height become the drawable's intrinsic size.
     */
    private fun svg(width: Int, height: Int) = """<svg xmlns="http://www.w3.org/2000/svg" width="$width" height="$height"><rect width="$width" height="$height" fill="#00796b"/></svg>"""

    @Test
    fun svgViewShowsItsPictureAndSetSvgReplacesIt() {
        // Id 3 makes the view's channel svg_viewer_3, and svg_code gives its first picture.
        val view = activity.flutterEngine.platformViewRegistry.create("svg_viewer", 3, mapOf("svg_code" to svg(40, 20))).view as SVGImageView
        assertEquals(40 to 20, view.drawable.intrinsicWidth to view.drawable.intrinsicHeight)
        // setSVG replaces the picture: 40×20 becomes 10×30.
        Host.call(dart, "svg_viewer_3", "setSVG", svg(10, 30))
        assertEquals(10 to 30, view.drawable.intrinsicWidth to view.drawable.intrinsicHeight)
        // Only setSVG is handled on the view's channel.
        assertEquals(listOf("notImplemented"), Host.call(dart, "svg_viewer_3", "clear").value)
    }
}
