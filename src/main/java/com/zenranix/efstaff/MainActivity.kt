/*
 * Hosts the Flutter UI and registers the native MethodChannels it calls: runtime permission
 * prompts, key lookup, opening an update link, a device-id channel and the notifications channel
 * handed to App. Calls that need the user to act answer later: the channel's Result is stored in a
 * field, the system dialog or activity is started, and onRequestPermissionsResult or
 * onActivityResult completes the stored Result. Channel names and method strings must match those
 * used on the Dart side.
 */
package com.zenranix.efstaff

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {

    companion object {
        private const val LOCATION_PERMIT = 101
        private const val CAMERA_PERMIT = 102
        private const val INTENT_TO_UPDATE = 103
    }

    /**
     * Shared by the camera and location requests, it holds at most one pending caller, so a second
     * request before the dialog returns replaces the first Result and only the latest caller is
     * answered.
     */
    private var permitChannelResult: MethodChannel.Result? = null
    /**
     * Completed in onActivityResult once the update activity returns.
     */
    private var goToPlayStoreChannelResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val tokenChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"")
        tokenChannel.setMethodCallHandler{ call,result ->
            when(call.method){
                "method" -> {
                    tokenChannel.invokeMethod("",null)
                }
                else -> result.notImplemented()
            }
        }

        val permitChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"permits-channel")

        permitChannel.setMethodCallHandler{ call, result ->

            when(call.method){
            "camera-permit" -> {
                // A permission already granted is answered at once with true; otherwise the Result
                // waits for onRequestPermissionsResult under the CAMERA_PERMIT request code.
                if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permitChannelResult = result
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMIT)
                }else{
                    result.success(true)
                }

            }
            "open-settings" -> {
                // Opens the system location settings and replies null right away, without waiting
                // for the user to come back.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
                result.success(null)
            }
            "require-location-permit" -> {
                if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permitChannelResult = result
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMIT)
                }else{
                    result.success(true)
                }

            }
            else -> result.notImplemented()
            }
        }

        val apiKeyChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"api_key-channel")
        apiKeyChannel.setMethodCallHandler { call, result ->

            when(call.method){
                "get-api-v2-key" -> {
                    result.success(Constants.apiV2Key)
                }
                "get-ops-key" -> {
                    result.success(Constants.opsKey)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        val goToPlayStoreChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"go_to_play_store_channel")
        goToPlayStoreChannel.setMethodCallHandler( { call, result ->

            when(call.method){
                "download_update" -> {
                    // The argument must be a String URL, or the cast throws; the Result is
                    // answered with true when the opened activity returns, whatever its result
                    // code.
                    goToPlayStoreChannelResult = result
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(call.arguments as String)
                    startActivityForResult(intent, INTENT_TO_UPDATE)
                }
                else -> {
                    result.notImplemented()
                }
            }
        })

        val deviceIdChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"device_id_channel")
        deviceIdChannel.setMethodCallHandler( { call, result ->

            when(call.method){
                "get-shared-imei" -> {
                    result.notImplemented()
                }
                else -> {
                    result.notImplemented()
                }
            }
        })

        // The cast holds only while App is the application class declared for the app; App keeps
        // this channel so Firebase callbacks can reach Flutter.
        val app = application as App
        val notificationsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"notifications-channel")
        app.setNotificationsChannel(notificationsChannel)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            LOCATION_PERMIT -> {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as denied; a denial reaches Dart as an error whose code and message come
                // from string resources, with false as details.
                val permition = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (permition) permitChannelResult?.success(true)
                else permitChannelResult?.error(getString(R.string.permit_required),getString(R.string.location_permit_needed),permition)
                // Clearing the field keeps a later callback from answering the same Result twice.
                permitChannelResult = null
            }
            CAMERA_PERMIT -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permitChannelResult?.success(true)
                    permitChannelResult = null
                } else {
                    permitChannelResult?.error(getString(R.string.permit_required),getString(R.string.camera_permit_needed),false)
                    permitChannelResult = null
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            INTENT_TO_UPDATE -> {
                // resultCode and data are ignored, so any return from the update activity is
                // reported as true.
                goToPlayStoreChannelResult?.success(true)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
