/*
 * Receives calls from Dart on the "ef_photos_task_manager" channel and dispatches them by method
 * name to native helpers. scheduleWork turns a list of stock ids into a chain of upload workers
 * that run one after another on an unmetered network, and cancelAlarmsAndWorks undoes that by tag
 * and also cancels the per-stock alarms. Session values go into Preferences and come back from it,
 * including the Dart callback handle that later background runs look up. The context and channel
 * are set in onAttachedToEngine, so every other method relies on that having run first.
 */
package com.zenranix.ef_photos_task_manager

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** EfPhotosTaskManagerPlugin */
class EfPhotosTaskManagerPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ef_photos_task_manager")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Errors thrown by the helpers for wrongly shaped arguments propagate out of this call; only
    // getSessionValues and unknown method names answer through result.
    when (call.method) {
      "scheduleWork" -> scheduleWork(call.arguments)
      "startService" -> startService()
      "cancelAlarmsAndWorks" -> cancelAlarmsAndWorks(call.arguments)
      "saveSessionValues" -> saveSessionValues(call.arguments)
      "getSessionValues" -> getSessionValues(result)
      "setAlarmToRetry" -> setAlarmToRetry(call.arguments)
      else -> result.notImplemented()
    }
  }

  private fun cancelAlarmsAndWorks(args: Any) {
    // The tagged work is cancelled before stock_ids is read, so if that key is missing, all work
    // is still cancelled before the cast throws.
    args is Map<*,*> || throw Exception("args must be Map<String, Any>")
    Logger.log("Cancelando trabajos...")
    WorkManager.getInstance(context).cancelAllWorkByTag("photos_manager")
    val ids = args["stock_ids"] as List<*>
    Logger.log("Cancelando alarmas $ids...")
    MyAlarmManager.cancelAlarms(context, ids)
  }

  private fun setAlarmToRetry(arguments: Any?) {
    // The stock id must arrive as an Int; any other argument type is ignored and no alarm is set.
    if(arguments is Int) {
      MyAlarmManager.start(context, arguments.toString())
    }
  }

  private fun startService() {
    // The intent names its receiver class, so only WorkBroadcastReceiver gets this broadcast.
    var intent = Intent(context, WorkBroadcastReceiver::class.java)
    intent.action = "sendPendingPhotos"
    context.sendBroadcast(intent)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun scheduleWork(args: Any) {
    var works = ArrayList<OneTimeWorkRequest>()

    args is Map<*,*> || throw Exception("args must be Map<String, Any>")

    val stockIds = args["stock_ids"] as List<*>
    // The handle goes through a string so it becomes a Long whether Dart sent an Int or a Long; it
    // is stored only while none is saved (0 means unset), so an earlier handle, e.g. one from
    // saveSessionValues, is kept.
    val handler = args[Constants.HANDLER].toString().toLong()
    if(Preferences.getHandler(context) == 0L) {
      Preferences.setHandler(context, handler)
    }

    stockIds.forEach {
      var informationForWork = Data.Builder()
      informationForWork.putString(Constants.STOCK_ID, it.toString())
      informationForWork.putLong(Constants.HANDLER, handler)

      // Each stock id gets its own worker, with that id and the handle as input, and all of them
      // share the photos_manager tag that cancelAlarmsAndWorks cancels by.
      val work = OneTimeWorkRequest.Builder(UploadWorker::class.java)
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .build()
        )
        .addTag("photos_manager")
        .setInputData(informationForWork.build())
        .build()

      works.add(work)
    }

    //TODO...Agregar constraints tambien a cadena?
    Logger.log("Scheduling ${works.size} works...")
    // An empty stock_ids list has nothing to enqueue.
    if (works.isEmpty()) return
    // The works are chained rather than enqueued side by side: for ids A, B and C, B starts only
    // after A succeeds, and C only after B.
    var init = WorkManager.getInstance(context).beginWith(works[0])

    // With a single work the range is 1..0, which is empty, so the chain is just the first work.
    for (i in 1..(works.size - 1)) {
      init = init.then(works[i])
    }

    init.enqueue()
  }

  private fun saveSessionValues(args: Any) {
    Preferences.save(context, args)
  }

  private fun getSessionValues(result: Result) {
    result.success(Preferences.getAll(context))
  }
}
