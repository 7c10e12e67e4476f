package com.zenranix.efstaff

import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The hosts' part that Robolectric and the Flutter stand-in leave to the start and the tests. */
object Host {
    /** Starts the app as a device does: its keystore, WorkManager's start-up provider, then MainActivity. */
    fun launch(): MainActivity {
        AndroidKeyStoreProvider.install()
        // WorkManager's and androidx.startup's singletons outlive an app in the same sandbox.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenranix.efstaff.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper, background work and sockets run until the condition holds or time is up. */
    fun waitFor(millis: Long = 10_000, condition: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    /** Dart calls a method; the reply is there once the main looper has delivered it. */
    fun call(dart: BinaryMessenger, channel: String, method: String, arguments: Any? = null, reply: Reply = Reply()): Reply {
        MethodChannel(dart, channel).invokeMethod(method, arguments, reply)
        idle()
        return reply
    }

    /** The user answers the pending permission prompt, which Android hands back to the activity. */
    fun answerPrompt(activity: Activity, grant: Boolean): List<String> {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { answer })
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data))
        return request.requestedPermissions.toList()
    }

    /** Time passes to the next alarm, which fires; Android runs the services that it starts, which this returns. */
    fun fireNextAlarm(): List<Service> {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm() ?: return listOf()
        SystemClock.setCurrentTimeMillis(alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        idle()
        val services = mutableListOf<Service>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return services
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
            idle()
        }
    }

    /** The network becomes unmetered Wi-Fi. */
    fun wifi() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val manager = shadowOf(connectivity)
        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        for (capability in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            shadowOf(capabilities).addCapability(capability)
        }
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        manager.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** A Socket.IO server on 127.0.0.1 that hands on each of these events and sends it back to its sender. */
    fun echoServer(port: Int, events: List<String>, received: (String, Any?) -> Unit): SocketIOServer {
        val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; this.port = port })
        for (event in events) {
            server.addEventListener(event, Any::class.java) { client, data, _ ->
                received(event, data)
                client.sendEvent(event, data)
            }
        }
        server.start()
        return server
    }
}

/** What Dart got back: [success, value], [error, code, message, details], [notImplemented], or null for no reply yet. */
class Reply(private val report: (List<Any?>) -> Unit = {}) : MethodChannel.Result {
    var value: List<Any?>? = null
        private set(reply) {
            field = reply
            report(reply!!)
        }

    override fun success(result: Any?) { value = listOf("success", result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = listOf("error", errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() { value = listOf("notImplemented") }
}
