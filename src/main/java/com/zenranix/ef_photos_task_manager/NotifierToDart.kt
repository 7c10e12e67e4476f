package com.zenranix.ef_photos_task_manager

import android.content.Context
import android.util.AttributeSet
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.view.FlutterCallbackInformation

object NotifierToDart {
    /**
     * Each call starts a new headless engine. It runs the Dart callback stored as handler, then
     * sends method with stockId on "isolated_callback". The engine is destroyed when Dart calls
     * "finish", or when the callback can't be run.
     */
    fun run(
        ctx: Context,
        method: String,
        stockId: String? = null,
        methodHandler: MethodCallHandler? = null
    ) {
        val flutterLoader = FlutterLoader()
        flutterLoader.startInitialization(ctx)
        // Blocks until the loader is ready, which findAppBundlePath and the engine need.
        flutterLoader.ensureInitializationComplete(ctx, null)

        val backgroundProcess = FlutterEngine(ctx)
        //we should create a temporary view and attach it to our FlutterEngine we just created above
        FlutterView(ctx, null as AttributeSet?).attachToFlutterEngine(backgroundProcess)

        try {
            // An unset handler reads as 0.
            val callbackHandle = Preferences.getHandler(ctx)
            val callback = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
            val dartBundlePath = flutterLoader.findAppBundlePath()
            val assets = ctx.assets
            val dartCallback = DartExecutor.DartCallback(
                assets, dartBundlePath, callback)

            //executing our dart code here
            backgroundProcess.dartExecutor.executeDartCallback(dartCallback)

            //initializing a new MethodChannel so that we can communicate between our plugin and our dart code
            val sendPendingPhotosChannel = MethodChannel(backgroundProcess.dartExecutor.binaryMessenger, "isolated_callback")
            // No result callback is given, so Dart's reply is dropped. Dart answers by calling
            // methods on this channel, which reach methodHandler.
            sendPendingPhotosChannel.invokeMethod(method, stockId)
            sendPendingPhotosChannel.setMethodCallHandler { call, result ->
                if (methodHandler != null) methodHandler.onMethodCall(call, result) else result.notImplemented()
                if (call.method == "finish") backgroundProcess.destroy()
            }
        } catch (ex: Exception) {
            // Any failure in the block above, including a bad callback handle, is only logged.
            Logger.log("Cant retrieve handler: $ex")
            backgroundProcess.destroy()
        }
    }
}
