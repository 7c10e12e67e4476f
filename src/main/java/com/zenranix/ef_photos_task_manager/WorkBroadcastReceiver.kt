/*
 * Forwards device boot and the custom "sendPendingPhotos" broadcast to Dart as a
 * "send_pending_photos" run; any other action, or a null intent or action, is only logged.
 */
package com.zenranix.ef_photos_task_manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WorkBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Logger.log("WorkBroadcastReceiver called, action:${intent?.action}")
        if (intent?.action != null) {
            if (intent.action == Intent.ACTION_BOOT_COMPLETED || intent.action == "sendPendingPhotos") {
                NotifierToDart.run(context, "send_pending_photos")
            }
        }
    }
}
