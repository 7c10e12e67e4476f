/*
 * Runs the app once and replays a script of host actions against it, printing each line, what the
 * app replies and what changed afterwards. run reads the file line by line and sends the first
 * word to a Host helper or straight to the activity, the push service or the platform view
 * registry, then idles the main looper and calls report. report keeps what it already printed in
 * the fields (notifications, work states, alarms, opened screens and view sizes), so each line
 * prints only what changed since the last one. Channel and view arguments are JSON, which typed
 * turns into the plain maps, lists and values the standard codec hands to Android code.
 */
package com.zenranix.efstaff

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.ImageView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.corundumstudio.socketio.SocketIOServer
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystem
import java.io.File
import java.util.UUID
import java.util.function.BiConsumer

/**
 * The start: runs the app under Robolectric as Android would, then plays the hosts' part from the
 * script named by -Dscript, one action a line (see README), printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Keyed by the Notification object, so a re-post with a new object prints again.
     */
    private val seen = mutableSetOf<Any>()
    /**
     * The last printed state per work id; a work prints when first seen and on each change of
     * state.
     */
    private val works = mutableMapOf<UUID, WorkInfo.State>()
    /**
     * Each view with the size text last printed, empty until report first prints it.
     */
    private val views = mutableMapOf<Int, Pair<ImageView, String>>()
    /**
     * The screen opened most recently, which back returns a result to; null before any has opened.
     */
    private var screen: Intent? = null
    /**
     * Alarms as of the last report, compared by equality with the current list to find added and
     * removed ones.
     */
    private var alarms = listOf<ShadowAlarmManager.ScheduledAlarm>()

    /** An argument from Dart, typed as Flutter's standard codec types it. */
    private fun typed(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { typed(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { typed(value.get(it)) }
        // JSONObject.NULL is matched by equality, so a JSON null becomes Kotlin null at any depth.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Blank or absent text means no argument; otherwise the text is read as one JSON value, so
     * {"stock_ids":[11]} becomes a map holding a list.
     */
    private fun json(text: String?) = if (text.isNullOrBlank()) null else typed(JSONTokener(text).nextValue())

    @Test
    fun run() {
        // Set before launch so calls the app makes to Dart while it starts are printed too.
        DartExecutor.platformCalls = BiConsumer { channel, call -> println("  dart <- [$channel] ${call.method} ${call.arguments}") }
        val activity = Host.launch()
        val app = activity.application
        val dart = activity.flutterEngine.dartExecutor.dart
        // The Firebase service is set up only when a push or token line first needs it.
        val push by lazy { Robolectric.setupService(MyFirebaseService::class.java) }
        var server: SocketIOServer? = null
        try {
            // The script path comes from the script system property, and each line is trimmed
            // before use.
            for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                // The first word is the action and the rest its arguments: "call permits-channel
                // camera-permit" gives call and "permits-channel camera-permit".
                val words = line.split(" ", limit = 2)
                val rest = words.getOrElse(1) { "" }
                when (words[0]) {
                    "call" -> {
                        // Channel, method, then a JSON argument that may hold spaces; a literal ""
                        // stands for the empty channel name.
                        val parts = rest.split(" ", limit = 3)
                        val reply = Host.call(dart, if (parts[0] == "\"\"") "" else parts[0], parts[1],
                            json(parts.getOrNull(2)), Reply { println("  reply: $it") })
                        // Not answered after the looper idled; a later line, such as grant or
                        // back, can still bring the answer.
                        if (reply.value == null) println("  no reply")
                    }
                    "view" -> {
                        // A view line takes an id and then optional JSON creation params.
                        val id = rest.substringBefore(" ").toInt()
                        val params = json(rest.substringAfter(" ", ""))
                        val view = activity.flutterEngine.platformViewRegistry.create("svg_viewer", id, params).view
                        // An empty size makes the first report print the view's picture.
                        views[id] = (view as ImageView) to ""
                    }
                    "callback" -> FlutterCallbackInformation.register(rest.toLong()) { isolate ->
                        MethodChannel(isolate, "isolated_callback").setMethodCallHandler { call, _ ->
                            println("  callback got ${call.method} ${call.arguments}, answers finish")
                            // Answering finish at once lets the app go on to its next task without
                            // a further script line.
                            MethodChannel(isolate, "isolated_callback").invokeMethod("finish", null)
                        }
                    }
                    "push" -> {
                        val message = JSONObject(rest)
                        // Data values are read as strings, as Firebase data payloads hold them.
                        val data = message.optJSONObject("data")?.let { d -> d.keys().asSequence().associateWith { d.getString(it) } }
                        val notification = message.optJSONObject("notification")?.let {
                            // A null default keeps a missing title or body null instead of an
                            // empty string.
                            RemoteMessage.Notification(it.optString("title", null), it.optString("body", null))
                        }
                        // A missing data object becomes an empty map.
                        push.onMessageReceived(RemoteMessage("push", data ?: mapOf(), notification))
                    }
                    "token" -> push.onNewToken(rest)
                    "grant", "deny" -> Host.answerPrompt(activity, words[0] == "grant")
                    "back" -> shadowOf(activity).receiveResult(screen, rest.toIntOrNull() ?: Activity.RESULT_OK, null)
                    "broadcast" -> app.sendBroadcast(Intent(rest))
                    "wifi" -> Host.wifi()
                    "alarm" -> Host.fireNextAlarm()
                    "server" -> {
                        val args = rest.split(" ")
                        // The first word is the port and the rest are the events the server
                        // echoes.
                        server = Host.echoServer(args[0].toInt(), args.drop(1)) { event, data -> println("  server <- $event $data") }
                    }
                    "wait" -> Host.waitFor(rest.toLong())
                    else -> println("  unknown action")
                }
                // Lets posted work and replies finish before report reads the state.
                Host.idle()
                report(activity)
            }
        } finally {
            // Stops the echo server even when a line throws.
            server?.stop()
        }
    }

    /** What the app showed or set going since the last action. */
    private fun report(activity: MainActivity) {
        // Only active notifications are listed, so a cancelled one is never reported.
        for (posted in activity.getSystemService(NotificationManager::class.java).activeNotifications) {
            val extras = posted.notification.extras
            if (seen.add(posted.notification)) {
                println("  notification ${posted.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        while (true) {
            // Drains every started activity and keeps the last as the screen for back.
            val opened = shadowOf(activity).nextStartedActivity ?: break
            screen = opened
            println("  screen opened: ${opened.action} ${opened.dataString ?: ""}")
        }
        val scheduled = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // List minus removes by equality, so only alarms not set at the last report print, with
        // their delay from now.
        for (alarm in scheduled - alarms) println("  alarm set: type ${alarm.getType()}, in ${alarm.triggerAtMs - ShadowSystem.currentTimeMillis()} ms")
        // Any alarm gone since the last report, fired or cancelled, prints this once.
        if ((alarms - scheduled).isNotEmpty()) println("  alarm no longer set")
        alarms = scheduled
        // A query over every state, so finished and cancelled works are listed too.
        val query = WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()
        for (work in WorkManager.getInstance(activity).getWorkInfos(query).get()) {
            // put returns the previous state, null for a new work, so both new works and changed
            // states print.
            if (works.put(work.id, work.state) != work.state) println("  work ${work.id}: ${work.state}")
        }
        for ((id, shown) in views) {
            val drawable = shown.first.drawable
            // A missing drawable gives "nullxnull", which still differs from the initial empty
            // text and prints.
            val size = "${drawable?.intrinsicWidth}x${drawable?.intrinsicHeight}"
            if (size != shown.second) {
                println("  view $id shows a picture of $size")
                views[id] = shown.first to size
            }
        }
    }
}
