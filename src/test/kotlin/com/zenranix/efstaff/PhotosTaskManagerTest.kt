/*
 * Drives the photo task manager plugin over its ef_photos_task_manager channel and watches what
 * reaches Dart code run in background engines. A callback registered under handle starts each
 * background engine; the test records the engine's Dart end and every call on isolated_callback,
 * and answers "finish" through that end to let the next upload go on. Session values saved first
 * supply the handler and the retry timer that alarms and services read. WorkManager, alarms and
 * started services move only through Host, so work, the network and time advance only when a test
 * says.
 */
package com.zenranix.efstaff

import android.app.AlarmManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class PhotosTaskManagerTest {
    private val activity = Host.launch()
    private val dart = activity.flutterEngine.dartExecutor.dart
    private val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
    /**
     * The handle that the session and scheduled work name; init registers it, while the 7 used in
     * unknownHandlerReachesNoDartCode is never registered.
     */
    private val handle = 1L shl 40
    /**
     * "handler" carries the callback handle and "timer" the retry delay in minutes: 2 gives an
     * alarm 2 × 60 000 ms ahead.
     */
    private val session = mapOf("user_id" to "u1", "device_id" to "d1", "url" to "https://api.example", "app_version" to "2.9.0",
        "socket_url" to "https://socket.example", "request_timeout" to 30, "lang" to "es", "handler" to handle, "timer" to 2)

    /** What the Dart callback got on isolated_callback, and the Dart end of each background engine that ran it. */
    private val received = mutableListOf<MethodCall>()
    /**
     * Index 0 is the first background engine started, index 1 the next.
     */
    private val isolates = mutableListOf<BinaryMessenger>()

    init {
        // Runs once for each background engine the app starts for this handle.
        FlutterCallbackInformation.register(handle) { isolate ->
            isolates += isolate
            // Records each call and never replies.
            MethodChannel(isolate, "isolated_callback").setMethodCallHandler { call, _ -> received += call }
        }
    }

    private fun call(method: String, arguments: Any? = null) = Host.call(dart, "ef_photos_task_manager", method, arguments)

    /**
     * Works the plugin schedules are found by the photos_manager tag, in whatever state they are.
     */
    private fun works() = WorkManager.getInstance(activity).getWorkInfosByTag("photos_manager").get()

    @Test
    fun sessionValuesAreStoredAndReadBack() {
        call("saveSessionValues", session)
        assertEquals(listOf("success", session), call("getSessionValues").value)
    }

    @Test
    fun scheduledUploadsRunOneAfterAnotherOnUnmeteredNetwork() {
        call("scheduleWork", mapOf("stock_ids" to listOf(11, 12), "handler" to handle))
        // One second without an unmetered network: both works exist but neither has run.
        Host.waitFor(1_000)
        assertEquals(2, works().size)
        assertTrue(received.isEmpty())
        Host.wifi()
        // Only after Wi-Fi does the first work start a background engine and send its stock id, as
        // a string.
        Host.waitFor { received.isNotEmpty() }
        // Gives the second work time to start too, so the next assert shows it is waiting.
        Host.waitFor(500)
        assertEquals(listOf("send_photo" to "11"), received.map { it.method to it.arguments })
        // finish from the Dart side ends the first work's run, which lets the second start.
        MethodChannel(isolates[0], "isolated_callback").invokeMethod("finish", null)
        Host.waitFor { received.size == 2 }
        // The first engine is gone by now, so its channel no longer takes messages.
        assertThrows(IllegalStateException::class.java) { MethodChannel(isolates[0], "isolated_callback").invokeMethod("finish", null) }
        assertEquals("12", received[1].arguments)
        MethodChannel(isolates[1], "isolated_callback").invokeMethod("finish", null)
        // Both works succeed only after each has answered finish.
        Host.waitFor { works().all { it.state == WorkInfo.State.SUCCEEDED } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), works().map { it.state })
    }

    @Test
    fun startServiceAndBootSendPendingPhotos() {
        call("saveSessionValues", session)
        call("startService")
        // The boot broadcast is a second start route; each route sends send_pending_photos once.
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertEquals(listOf("send_pending_photos", "send_pending_photos"), received.map { it.method })
    }

    @Test
    fun retryAlarmsFireAfterTheStoredTimerAndSendThePhotos() {
        call("saveSessionValues", session)
        // Int ids set alarms; both calls come before any alarm fires.
        call("setAlarmToRetry", 42)
        call("setAlarmToRetry", 43)
        // The next alarm is wall-clock RTC and due after the stored timer of 2 minutes.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC, alarm.getType())
        assertEquals(2 * 60_000L, alarm.triggerAtMs - ShadowSystem.currentTimeMillis())
        // Both alarms' photos reach Dart before any finish; one finish on the first engine is
        // enough for the first alarm's service to stop itself.
        val service = Host.fireNextAlarm().single()
        Host.fireNextAlarm()
        assertEquals(listOf("send_photo" to "42", "send_photo" to "43"), received.map { it.method to it.arguments })
        MethodChannel(isolates[0], "isolated_callback").invokeMethod("finish", null)
        Host.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun retryAlarmDefaultsToFiveMinutesAndNeedsAnIntId() {
        // A string id sets no alarm.
        call("setAlarmToRetry", "42")
        assertNull(alarms.peekNextScheduledAlarm())
        call("setAlarmToRetry", 42)
        // With no saved session values the delay falls back to five minutes.
        assertEquals(5 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtMs - ShadowSystem.currentTimeMillis())
    }

    @Test
    fun cancelAlarmsAndWorksCancelsTaggedWorksAndTheAlarm() {
        call("scheduleWork", mapOf("stock_ids" to listOf(21, 22), "handler" to handle))
        call("setAlarmToRetry", 21)
        // Cancelling with one stock id cancels both tagged works and the alarm.
        call("cancelAlarmsAndWorks", mapOf("stock_ids" to listOf(21)))
        Host.waitFor { works().all { it.state == WorkInfo.State.CANCELLED } }
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), works().map { it.state })
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun unknownHandlerReachesNoDartCode() {
        // Handle 7 has no registered callback, so no background engine runs Dart code for the
        // service or the alarm.
        call("saveSessionValues", session + ("handler" to 7L))
        call("startService")
        call("setAlarmToRetry", 5)
        Host.fireNextAlarm()
        assertTrue(received.isEmpty())
    }
}
