/*
 * Sets up the app-wide notification channel at startup and connects Firebase Cloud Messaging to
 * Flutter through one MethodChannel. MainActivity must call setNotificationsChannel before
 * anything reaches Flutter. Until then sendNewToken sends nothing, and sendNewNotification still
 * updates the stored route ids but does not notify Flutter. MyFirebaseService calls both senders
 * on the main thread, and Flutter can fetch the current token with require-new-token.
 */
package com.zenranix.efstaff

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class App: Application() {
    private var notificationsChannel: MethodChannel? = null

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            // The id must match channelId in MyFirebaseService, which builds its notifications on
            // this channel; notification channels exist only from Android 8.0 (API 26), hence the
            // version check.
            val mChannel = NotificationChannel("efstaff_notification_channel", "efstaff_notification_channel", NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = name
            mChannel.setShowBadge(true)
            val notificationManager:NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun setNotificationsChannel(channel: MethodChannel){
        notificationsChannel = channel

        channel.setMethodCallHandler{ call, result ->

            when(call.method){
                "require-new-token" -> {
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful){
                            // When the token fetch fails, Flutter gets an empty string rather than
                            // an error.
                            result.success("")
                        }else{
                            result.success(task.result)
                        }
                    })
                }
            }
        }
    }

    fun sendNewToken(token: String){
        notificationsChannel?.invokeMethod("on-new-token",token)
    }

    fun sendNewNotification(data: Map<String, Any>){
        if (data.containsKey("extraData")) {
            val it = data["extraData"]
            val json = JSONObject(it.toString())
            // Queue the route order id so the Flutter side can drop it
            if (json.has("action") && json.has("orderRouteId") && (json.get("action") == "order_removed_from_route" || json.get("action") == "order_added_to_route")){
                val preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // The ids form one comma-separated string under the file name and flutter. key
                // prefix that the Flutter shared_preferences plugin reads on Android: a stored
                // "12" plus id 15 gives "12,15", and an empty store gives "15".
                val orders = preferences.getString("flutter.OrderRouteIdToEliminate","")
                val idToAdd = if (orders == "") {
                    "${json.get("orderRouteId")}"
                }else{
                    "${orders},${json.get("orderRouteId")}"
                }
                val editor = preferences.edit()
                editor.putString("flutter.OrderRouteIdToEliminate",idToAdd)
                // commit writes synchronously, so the updated list is stored before
                // on-new-notification reaches Flutter below.
                editor.commit()
            }
        }
        notificationsChannel?.invokeMethod("on-new-notification",data)
    }
}
