/*
 * Runs one photo upload as WorkManager work by handing it to Dart. startWork asks NotifierToDart
 * to run "send_photo" with the stock id from the input data. It returns a future that stays
 * pending until Dart calls "finish" back.
 */
package com.zenranix.ef_photos_task_manager

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UploadWorker(private val ctx: Context, private val params: WorkerParameters) : ListenableWorker(ctx, params) {

    override fun startWork(): ListenableFuture<Result> {
        Logger.log("UploadWorker, Initializing work for stock id ${params.inputData.getString(Constants.STOCK_ID)}")
        return CallbackToFutureAdapter.getFuture { completer ->
            NotifierToDart.run(ctx, "send_photo", params.inputData.getString(Constants.STOCK_ID)) { call: MethodCall, _: MethodChannel.Result ->
                if (call.method == "finish") {
                    Logger.log("UploadWorker, Finish method called for stock id ${params.inputData.getString(Constants.STOCK_ID)}")
                    // Only a "finish" call settles the future, and always as success; calls with
                    // any other method name are ignored.
                    completer.set(Result.success())
                }
            }
        }
    }
}
