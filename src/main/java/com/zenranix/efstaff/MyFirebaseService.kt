/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, shows each push as a system
 * notification that opens MainActivity, and forwards the payload or token to Flutter through App.
 * Data fields and notification payloads are handled separately, and each part that is present
 * posts its own work to the main looper. sendNotification builds the notification on the channel
 * App creates at startup.
 */
package com.zenranix.efstaff

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

class MyFirebaseService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        log("From: " + remoteMessage.from)
        log("Message data payload: " + remoteMessage.data)

        // Channel calls in App must run on the main thread. onMessageReceived runs off it. A
        // message with no data fields has nothing for this branch.
        if (remoteMessage.data.isNotEmpty()) Handler(Looper.getMainLooper()).post {
            // orderID is read first, with orderId as a fallback: data {"orderId":"42"} gives 42,
            // which becomes the notification id and the PendingIntent request code; text that is
            // not a whole number makes toInt throw inside the posted block.
            var orderID: Int? = null
            if (remoteMessage.data.containsKey("orderID")) {
                val orderText = remoteMessage.data["orderID"]
                orderID = orderText?.toInt()
            }
            if (orderID == null && remoteMessage.data.containsKey("orderId")) {
                val orderText = remoteMessage.data["orderId"]
                orderID = orderText?.toInt()
            }
            var messageText = ""
            var titleText: String? = null

            // message wins over body when both are present, and title is read only when one of
            // them is; with neither, the text stays empty and the title null, so the app name is
            // shown.
            if (remoteMessage.data.containsKey("message") || remoteMessage.data.containsKey("body")
            ) {
                messageText = (if (remoteMessage.data.containsKey("message")) remoteMessage.data["message"] else remoteMessage.data["body"])
                    .toString()

                if (remoteMessage.data.containsKey("title")) {
                    titleText = remoteMessage.data["title"].toString()
                }
            }

            val app = application as App
            app.sendNewNotification(remoteMessage.data)
            sendNotification(orderID, titleText, messageText)
        }


        // A message with both data and a notification payload posts a second notification here.
        val notification = remoteMessage.notification
        if (notification != null) {
            log("Message Notification body:" + notification.body)
            val titleText = notification.title ?: ""
            val body = notification.body ?: ""

            val data = mapOf("title" to titleText, "body" to body)
            // A notification payload with an empty or missing body is neither shown nor forwarded.
            if (body.isNotEmpty()) {
                Handler(Looper.getMainLooper()).post {
                    // A random id keeps this notification from replacing earlier ones, and the
                    // same value serves as the PendingIntent request code.
                    sendNotification(Random.nextInt(), titleText, body)
                    val app = application as App
                    app.sendNewNotification(data)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        log("NewToken:$token")
        // If MainActivity has not yet handed App its channel, the token does not reach Flutter.
        Handler(Looper.getMainLooper()).post {
            val app = application as App
            app.sendNewToken(token)
        }
    }

    private fun sendNotification(
        order: Int?,
        title: String?,
        messageBody: String?
    ) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id is the request code, so each notification gets its own
        // PendingIntent. FLAG_ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            order ?: 0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "efstaff_notification_channel"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(if (title.isNullOrEmpty()) getString(R.string.app_name) else title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists leaves its importance unchanged, so this call
        // changes nothing in App's channel except the name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                channelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(mChannel)
        }

        // Pushes without an order id all use id 0, so each replaces the previous one: two such
        // pushes leave a single notification.
        notificationManager.notify(order ?: 0, notificationBuilder.build())
    }

    private fun log(message: String) {}
}
