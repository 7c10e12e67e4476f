/*
 * Started by per-stock alarms, it hands the stock id to Dart in a headless engine and stops this
 * start request once Dart calls finish.
 */
package com.zenranix.ef_photos_task_manager

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PhotosService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("PhotosService extras:${intent?.extras}")
        if(intent != null && intent.extras != null) {
            val stockId = intent.extras!!.getString(Constants.STOCK_ID)
            NotifierToDart.run(applicationContext, "send_photo", stockId) { call, _ ->
                if(call.method == "finish") {
                    Logger.log("PhotosService, Finish method called for stock id $stockId")
                    // stopSelf(startId) stops the service only if no newer start request has come
                    // in, so one stock id finishing doesn't end another still running.
                    stopSelf(startId)
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
