/*
 * Checks MainActivity's platform channels from the Dart side: each test launches the app through
 * Host, calls a channel with Host.call and reads the Reply, answering permission prompts or
 * returning from opened screens where the app waits on them. A reply that stays null means the app
 * is still waiting, so the order of call, prompt answer and second read matters.
 */
package com.zenranix.efstaff

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh launch; Host.launch clears
     * the WorkManager and startup singletons first.
     */
    private val activity = Host.launch()
    /**
     * The Dart end of the engine's messenger: calls sent through it reach the app's channels, and
     * handlers set on it receive what the app sends to Dart.
     */
    private val dart = activity.flutterEngine.dartExecutor.dart

    @Test
    fun appStartMakesTheHighImportanceChannelAndInitialisesFirebase() {
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("efstaff_notification_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Getting the messaging instance needs a default Firebase app, so this passes only if the
        // app start initialised Firebase.
        FirebaseMessaging.getInstance()
    }

    @Test
    fun cameraPermitPromptsUntilGrantedThenAnswersAtOnce() {
        val prompted = Host.call(dart, "permits-channel", "camera-permit")
        // The first call prompts and holds its reply until the prompt is answered.
        assertNull(prompted.value)
        assertEquals(listOf(Manifest.permission.CAMERA), Host.answerPrompt(activity, true))
        // Granting delivers the held reply as success true.
        assertEquals(listOf("success", true), prompted.value)
        // Once granted, a second call answers at once with no prompt.
        assertEquals(listOf("success", true), Host.call(dart, "permits-channel", "camera-permit").value)
    }

    @Test
    fun permitAnswersFromThePrompt() {
        val camera = Host.call(dart, "permits-channel", "camera-permit")
        Host.answerPrompt(activity, false)
        // A denied camera prompt answers with an error whose details are false.
        assertEquals(listOf("error", "Permission required", "The camera permission is needed", false), camera.value)
        val location = Host.call(dart, "permits-channel", "require-location-permit")
        // The location permit asks for fine location only.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), Host.answerPrompt(activity, true))
        assertEquals(listOf("success", true), location.value)
    }

    @Test
    fun openSettingsOpensLocationSettings() {
        Host.call(dart, "permits-channel", "open-settings")
        // Only the started screen is checked; no reply is asserted.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun apiKeyChannelAnswersTheConstants() {
        assertEquals(listOf("success", "YOUR_API_V2_KEY"), Host.call(dart, "api_key-channel", "get-api-v2-key").value)
        assertEquals(listOf("success", "YOUR_OPS_KEY"), Host.call(dart, "api_key-channel", "get-ops-key").value)
        // Any other method on this channel is notImplemented.
        assertEquals(listOf("notImplemented"), Host.call(dart, "api_key-channel", "get-other-key").value)
    }

    @Test
    fun downloadUpdateOpensTheUriAndAnswersWhenItReturns() {
        // The argument is the URI to open.
        val reply = Host.call(dart, "go_to_play_store_channel", "download_update", "market://details?id=com.zenranix.efstaff")
        // Started for a result, so the reply waits until the activity gets that result back.
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, opened.intent.action)
        assertEquals("market://details?id=com.zenranix.efstaff", opened.intent.dataString)
        assertNull(reply.value)
        // Even a cancelled result answers success true.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("success", true), reply.value)
    }

    @Test
    fun deviceIdAndUnnamedChannelsAnswerAsTheCodeSays() {
        assertEquals(listOf("notImplemented"), Host.call(dart, "device_id_channel", "get-shared-imei").value)
        val calls = mutableListOf<MethodCall>()
        // The app answers a "method" call on the empty channel by calling Dart back on the same
        // channel, which this handler records without replying.
        MethodChannel(dart, "").setMethodCallHandler { call, _ -> calls += call }
        // No reply arrives for "method"; its one effect is that call back, whose method name is
        // empty.
        assertNull(Host.call(dart, "", "method").value)
        assertEquals("", calls.single().method)
        assertEquals(listOf("notImplemented"), Host.call(dart, "", "other").value)
    }

    @Test
    fun registrantJoinsThePlugins() {
        // Both plugin channels answer through the activity's own engine, so the generated
        // registrant ran at start.
        assertEquals(listOf("success", true), Host.call(dart, "ef_socket_io_plugin", "newInstance", "http://127.0.0.1:9").value)
        assertEquals("success", Host.call(dart, "ef_photos_task_manager", "getSessionValues").value!![0])
    }
}
