/*
 * Shows a notification built from an alarm broadcast's string extras. If the periodic keys are
 * present, it schedules the next alarm one day after the stored start date. Only a daily interval
 * is accepted; any other interval throws.
 */
package com.alsator.template

import app.core.AppUtils
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class NotificationsReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		if (context == null || intent == null) {
			return
		}

		/* Get the notification extras */
		val extras = intent.extras ?: return

		/* Display the notification */
		val data = HashMap<String, String>()
		for (s in extras.keySet()) {
			// Extras that are not strings come back null from getString and are left out of the
			// notification data.
			val value = extras.getString(s) ?: continue
			data[s] = value
		}

		AppUtils.showNotification(context, data)

		/* If it is periodic, schedule the next event */
		if (extras.containsKey("2f4dbe89") && extras.containsKey("aded4b6e") && extras.containsKey("9af6bc92")) {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

			/* Basic info */
			val id = extras.getString("aded4b6e")
			val startDate = Date(extras.getLong("9af6bc92"))
			val interval = extras.getLong("2f4dbe89")

			if (interval != AlarmManager.INTERVAL_DAY)
				throw Exception("Unsupported interval for notification")

			/* Determine the next schedule */
			val calendar = Calendar.getInstance(Locale.getDefault())
			calendar.time = startDate
			// For example, a start at 09:00 on one day becomes 09:00 on the next calendar day.
			calendar.add(Calendar.DAY_OF_YEAR, 1)
			val nextStartDate = Date(calendar.timeInMillis)

			/* Set the next schedule */
			val nextIntent = Intent(context, NotificationsReceiver::class.java)

			intent.putExtra("aded4b6e", id)
			intent.putExtra("9af6bc92", nextStartDate.time)
			intent.putExtra("2f4dbe89", interval)

			for (entry in data) {
				nextIntent.putExtra(entry.key, entry.value)
			}

			val flagsObsolete = PendingIntent.FLAG_UPDATE_CURRENT
			// The update flag replaces the extras of an existing matching PendingIntent. The
			// immutable flag stops the receiver of the intent from changing it.
			val flagsNew = flagsObsolete or PendingIntent.FLAG_IMMUTABLE

			// The request code comes from the id's hash, so alarms with the same id share one
			// PendingIntent; a null id uses 0.
			val pendingIntent = PendingIntent.getBroadcast(context, id?.hashCode() ?: 0, intent, flagsNew)

			try {
				/* Non-exact */
				alarmManager.set(AlarmManager.RTC_WAKEUP, nextStartDate.time, pendingIntent)
			} catch (ex: Exception) {
				// A failure to schedule is only logged, so the notification already shown stands
				// and no next alarm is set.
				ex.printStackTrace()
			}
		}
	}
}
