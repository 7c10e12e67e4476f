package com.zenranix.ef_photos_task_manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.icu.util.Calendar
import android.net.Uri
import android.os.Build
import java.util.Date

object MyAlarmManager {
    /**
     * Schedules a one-shot alarm that starts PhotosService for stockId after the stored timer
     * delay.
     */
    fun start(context: Context, stockId: String) {
        Logger.log("MyAlarmManager called...")

        val pendingIntent: PendingIntent = getIntent(context, stockId)

        // alarm delay from the stored timer (minutes), added to the current time
        val alarmTime: Long = Preferences.getTimer(context) * 60 * 1000L;
        // Example: timer 5 gives 5 * 60 * 1000 = 300000 ms after now.
        val timeForAlarm =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Calendar.getInstance().timeInMillis else Date().getTime()) + alarmTime

        // getting the alarm manager
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        Logger.log("MyAlarmManager alarm set after $alarmTime, alarm is null:${alarmManager == null}...")
        // RTC does not wake the device. When AlarmManager is unavailable, no alarm is set and
        // nothing reports it.
        alarmManager?.setExact(AlarmManager.RTC, timeForAlarm, pendingIntent)
    }

    fun cancelAlarms(context: Context, ids: List<*>) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        manager?.let { alarmManager ->
            ids.forEach{
                val intent = getIntent(context, it.toString())
                alarmManager.cancel(intent)
            }
        }
    }

    /**
     * Extras do not count in intent matching, so the stock id also goes in the intent's data: each
     * id gets its own PendingIntent, and so its own alarm, which cancelling that id cancels.
     */
    private fun getIntent(
        context: Context,
        stockId: String,
    ): PendingIntent {

        // creating intent for service
        val intent = Intent(context, PhotosService::class.java)
        // adding the stock id to the intent
        intent.putExtra(Constants.STOCK_ID, stockId)
        intent.data = Uri.fromParts("stock", stockId, null)

        // creating a pending intent for alarms
        return PendingIntent.getService(
            context,
            212121,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
