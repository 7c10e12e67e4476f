/*
 * Bridges one Socket.IO client to Dart over its own method channel. The constructor builds a
 * websocket-only socket for the url and only then claims the channel, so calls from Dart reach
 * onMethodCall only once the socket exists. Dart drives the socket with on, off, emit, connect,
 * disconnect and isConnected. Events registered through "on" come back as "incoming" calls that
 * carry the event name and the first argument as a string.
 */
package com.zenranix.ef_socket_io_plugin

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.socket.client.IO
import io.socket.client.Socket

class EFSocketIoImpl(private val channel: MethodChannel, url: String): MethodChannel.MethodCallHandler {
    private lateinit var socket: Socket

    init {
        try {
            val options = IO.Options()
            options.hostname = url
            options.transports = arrayOf("websocket")
            socket = IO.socket(url, options)
            channel.setMethodCallHandler(this)
            Logger.log("Socket created to $url")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log("Exception => $e")
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "on" -> {
                val eventName = call.argument<String>("eventName")
                Logger.log("Registering eventName:$eventName")
                // Each "on" call adds another listener, so registering the same name twice
                // delivers each event twice.
                socket.on(eventName) { args ->
                    Logger.log("Event on $eventName received, args.isNotEmpty:${args.isNotEmpty()}")
                    if (args.isNotEmpty()) {
                        // Forward the first event argument to Dart on the main thread
                        Handler(Looper.getMainLooper()).post {
                            val data = args[0]
                            // Only args[0] is sent, converted with toString, so a JSON object
                            // arrives in Dart as its JSON text and any further arguments are
                            // dropped.
                            val dataString: String = data.toString()
                            val map = hashMapOf("eventName" to eventName.toString(), "args" to dataString)
                            Logger.log("Emitting method incoming with (edited) data:$dataString *** map:$map")
                            channel.invokeMethod("incoming", map)
                        }
                    }
                }
                // Answers at once after registering, without waiting for an event or a connection.
                result.success(true)
            }
            "off" -> {
                val eventName = call.argument<String>("eventName")
                Logger.log("Un-registering eventName:$eventName")
                // Removes every listener for this name, including ones added by repeated "on"
                // calls.
                socket.off(eventName)
                result.success(true)
            }
            "emit" -> {
                val eventName = call.argument<String>("eventName")
                val arguments = call.argument<Any>("arguments")
                Logger.log("Emitting to $eventName => $arguments")
                // The arguments value is emitted as a single argument, whatever shape Dart sent.
                socket.emit(eventName, arguments)
                result.success(true)
            }
            "disconnect" -> {
                Logger.log("Disconnecting")
                socket.disconnect()
                result.success(true)
            }
            "isConnected" -> {
                val isConnected = socket.connected()
                Logger.log("isConnected: $isConnected")
                result.success(isConnected)
            }
            "connect" -> {
                Logger.log("Connecting...")
                socket.connect()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

}
