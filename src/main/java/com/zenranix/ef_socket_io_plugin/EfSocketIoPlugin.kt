/*
 * Keeps a registry of socket instances for Dart on the "ef_socket_io_plugin" channel.
 * "newInstance" takes a url string, creates an EFSocketIoImpl whose own channel is named after
 * that url, and stores it under the same key; "clearInstance" drops that key. The messenger must
 * be set, by engine attachment or by registerWith, before any instance is made.
 */
package com.zenranix.ef_socket_io_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class EfSocketIoPlugin: FlutterPlugin, MethodCallHandler {

  /** Plugin registration. */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    messenger = flutterPluginBinding.getBinaryMessenger()
    channel = MethodChannel(messenger, "ef_socket_io_plugin");
    channel.setMethodCallHandler(this);
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val plugin = EfSocketIoPlugin()
      plugin.messenger = registrar.messenger()
      val channel = MethodChannel(registrar.messenger(), "ef_socket_io_plugin");
      channel.setMethodCallHandler(plugin);
    }
  }

  private lateinit var messenger: BinaryMessenger
  private lateinit var channel : MethodChannel
  private val instances = HashMap<String, EFSocketIoImpl>()

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "newInstance") {
      // The same string serves as map key, channel name and socket url; a repeated url replaces
      // the stored instance, and the new channel handler replaces the earlier one for that name.
      instances[call.arguments.toString()] = EFSocketIoImpl(MethodChannel(messenger, call.arguments.toString()), call.arguments.toString())
      result.success(true)
    } else if (call.method == "clearInstance") {
      // Only the map entry is removed; the socket is not disconnected here.
      instances.remove(call.arguments.toString())
      result.success(true)
    } else{
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null);
  }


}
