/*
 * Feeds MyFirebaseService messages and tokens as Firebase would, then checks what reaches Dart on
 * notifications-channel and what the notification manager shows. Each message goes through push,
 * which idles the main looper so posted calls and notifications land before the asserts. shown
 * reads a posted notification's title and text by id; the id comes from the message's orderID,
 * then orderId, else 0. Route change pushes are checked in the Flutter shared preferences store,
 * where the service appends order route ids.
 */
package com.zenranix.efstaff

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val activity = Host.launch()
    private val dart = activity.flutterEngine.dartExecutor.dart
    /**
     * Created and started once per test; every push goes straight to its onMessageReceived.
     */
    private val service = Robolectric.setupService(MyFirebaseService::class.java)
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    /**
     * Calls the app makes to Dart on notifications-channel; the handler never replies.
     */
    private val calls = mutableListOf<MethodCall>()

    init {
        MethodChannel(dart, "notifications-channel").setMethodCallHandler { call, _ -> calls += call }
    }

    private fun push(data: Map<String, String>, notification: RemoteMessage.Notification? = null) {
        service.onMessageReceived(RemoteMessage("sender", data, notification))
        Host.idle()
    }

    /**
     * A missing text stays null, while a missing title would read as "null" after toString.
     */
    private fun shown(id: Int) = notifications.getNotification(id).extras.let {
        listOf(it.getCharSequence(Notification.EXTRA_TITLE).toString(), it.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun requireNewTokenAnswersThisInstallsToken() {
        // require-new-token answers success with a non-empty token.
        val token = Host.call(dart, "notifications-channel", "require-new-token").value!!
        assertEquals("success", token[0])
        assertTrue((token[1] as String).isNotEmpty())
        // A second call gives the same token.
        assertEquals(token, Host.call(dart, "notifications-channel", "require-new-token").value)
    }

    @Test
    fun newTokenReachesDart() {
        // A refreshed token is passed to Dart as on-new-token with the token string.
        service.onNewToken("token-2")
        Host.idle()
        assertEquals(listOf("on-new-token" to "token-2"), calls.map { it.method to it.arguments })
    }

    @Test
    fun dataMessageReachesDartAndPostsItsNotification() {
        val data = mapOf("orderID" to "7", "orderId" to "8", "message" to "Order picked", "body" to "unused")
        push(data)
        // The whole data map reaches Dart unchanged.
        assertEquals(listOf("on-new-notification" to data), calls.map { it.method to it.arguments })
        // orderID wins over orderId for the id and message over body for the text, and the title
        // is efstaff when none is given.
        assertEquals(listOf("efstaff", "Order picked"), shown(7))
    }

    @Test
    fun notificationIdAndTextFallBack() {
        // With only orderId, body and title present, those three are used.
        push(mapOf("orderId" to "8", "body" to "Route changed", "title" to "Route"))
        assertEquals(listOf("Route", "Route changed"), shown(8))
        push(mapOf("title" to "Unread"))
        // No id and no text give id 0 and empty text.
        assertEquals(listOf("efstaff", ""), shown(0))
        for (id in listOf(8, 0)) {
            // Tapping either notification opens MainActivity.
            notifications.getNotification(id).contentIntent.send()
            assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun routeChangesAppendTheOrderRouteId() {
        val preferences = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Flutter's shared_preferences plugin keeps keys with the flutter. prefix in this file, so
        // this is the value Dart reads.
        preferences.edit().putString("flutter.OrderRouteIdToEliminate", "12").commit()
        push(mapOf("extraData" to """{"action":"order_added_to_route","orderRouteId":34}"""))
        // order_delivered is not a route change and leaves the list as it is.
        push(mapOf("extraData" to """{"action":"order_delivered","orderRouteId":56}"""))
        assertEquals("12,34", preferences.getString("flutter.OrderRouteIdToEliminate", null))
        push(mapOf("extraData" to """{"action":"order_removed_from_route","orderRouteId":78}"""))
        // Added and removed both append, joined with commas.
        assertEquals("12,34,78", preferences.getString("flutter.OrderRouteIdToEliminate", null))
    }

    @Test
    fun notificationPayloadPostsItsOwnNotificationUnlessEmpty() {
        // With an empty data map, the notification payload's title and body go to Dart as a map
        // and post a notification.
        push(mapOf(), RemoteMessage.Notification("Route", "Updated"))
        assertEquals(listOf(mapOf("title" to "Route", "body" to "Updated")), calls.map { it.arguments })
        assertEquals(1, notifications.allNotifications.size)
        // An empty body sends nothing to Dart and posts nothing.
        push(mapOf(), RemoteMessage.Notification("Route", ""))
        assertEquals(1, calls.size)
        assertEquals(1, notifications.allNotifications.size)
    }
}
