/*
 * A WorkManager job, registered from an Activity to repeat every four hours, that plans the next
 * one-time ForYouWorker run. It acts only when no ForYouWorker run is pending or running. The
 * target time is the last recorded run plus an interval chosen from the ratio of acted to total
 * feedback. That time is then moved to an hour from DayPixelScheduler with a random minute, and
 * pushed later when it would fall before 15 minutes from now. The delay until the target is
 * enqueued as network-constrained one-time work; any exception makes WorkManager retry the job.
 */
package alpha.sticker.maker.workers

import alpha.sticker.maker.ForYouFeedbackTracker
import alpha.sticker.pixel.DayPixelScheduler
import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.ZoneId
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlin.time.toJavaDuration

class ForYouPeriodicWorker(
	private val appContext: Context,
	workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
	
	private val random = Random()
	
	companion object {
		// The attempt count travels to ForYouWorker as input data under "key_attempt_count". The
		// policy decides what happens when a ForYouWorker run is already queued.
		fun enqueueDelayed(context: Context, delayInMinutes: Long, attempt: Int = 0, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
			val constraints = Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build()
			val data = Data.Builder()
				.putInt("key_attempt_count", attempt)
				.build()
			
			// This enqueues ForYouWorker, not this class. KEEP (the periodic run) leaves an already
			// pending run untouched.
			val request =
				OneTimeWorkRequestBuilder<ForYouWorker>()
					.setInputData(data)
					.setInitialDelay(delayInMinutes, TimeUnit.MINUTES)
					.setConstraints(constraints)
					.build()
			
			WorkManager.getInstance(context)
				.enqueueUniqueWork("ForYouWorker", policy, request)
		}
		
		private fun enqueuePeriodic(activity: Activity) {
			val request =
				PeriodicWorkRequestBuilder<ForYouPeriodicWorker>(4, TimeUnit.HOURS)
					.setConstraints(Constraints.Builder().build())
					.build()
			
			// With the KEEP policy, repeated calls from the Activity do not reset an existing
			// four-hour schedule.
			WorkManager.getInstance(activity)
				.enqueueUniquePeriodicWork("ForYouPeriodicWorker", ExistingPeriodicWorkPolicy.KEEP, request)
		}
		
		fun scheduleOnUiThread(activity: Activity) {
			activity.runOnUiThread {
				enqueuePeriodic(activity)
			}
		}
	}

	@OptIn(ExperimentalTime::class)
	override fun doWork(): Result {
		Log.d("ForYouPeriodicWorker", "start ForYouPeriodicWorker")
		
		val preferences = appContext.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
		
		try {
			// The get() call blocks, which is acceptable because doWork runs on a background
			// thread.
			val workInfos = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("ForYouWorker").get()
			// all returns true on an empty list, so a ForYouWorker that has never been enqueued
			// counts as finished.
			val isFinished = workInfos.all { it.state.isFinished }

			if (isFinished) {
				val now = Date(Clock.System.now().toEpochMilliseconds()).toInstant()
				
				// When no last run is stored, two days ago is used, so with a 24-hour interval the
				// target is already past and gets clamped to now.
				val defaultTimeStamp = now.minus(2.days.toJavaDuration())
				val currentTimeStamp = now
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime()
				val currentTimeStampEnd = now
					.plus(15.minutes.toJavaDuration())
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime()
				
				val preferenceLastRunTimeStamp = Date(preferences.getLong("foryou-worker-last-run-ms", defaultTimeStamp.toEpochMilli()))
					.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime()
				
				// adaptive interval based on user feedback
				val stats = ForYouFeedbackTracker.countStats(appContext)
				val engagementRate = if (stats.total > 0) {
					stats.acted.toFloat() / stats.total
				} else 0.3f

				// For example, 6 acted out of 20 gives 0.3, which selects 24 hours.
				val adaptiveInterval = when {
					engagementRate >= 0.5 -> 12.hours  // heavy engagement: 2x daily
					engagementRate >= 0.3 -> 24.hours  // moderate: once a day
					engagementRate >= 0.1 -> 48.hours  // low: every other day
					else -> 72.hours                   // very low: every 3 days
				}
				var nextTimeStamp = preferenceLastRunTimeStamp
					.plus(adaptiveInterval.toJavaDuration())

				if (currentTimeStamp > nextTimeStamp) {
					nextTimeStamp = currentTimeStamp
				}

				val hour = DayPixelScheduler.findHour(appContext, nextTimeStamp.dayOfWeek)
				val minute = random.nextInt(60)

				// Only the time of day changes, so on today's date the result can land earlier
				// than now.
				nextTimeStamp = nextTimeStamp.withHour(hour).withMinute(minute)
				var isInRange = false

				// For example, with now at 10:00 and a target of 09:37 today: when the interval is
				// under 24 hours, each listed hour is tried in order until one passes 10:15.
				// Otherwise, the run moves to the next day.
				if (nextTimeStamp < currentTimeStampEnd) {
					if (adaptiveInterval < 24.hours) {
						val sortedTimes = DayPixelScheduler.listHours(appContext, nextTimeStamp.dayOfWeek)
						for (time in sortedTimes) {
							nextTimeStamp = nextTimeStamp.withHour(time.toInt())
							isInRange = nextTimeStamp > currentTimeStampEnd
							if (isInRange) break
						}
					}

					if (!isInRange) {
						// The next day uses that day's hour and keeps the random minute.
						nextTimeStamp = nextTimeStamp.plusDays(1).let { dayAfter ->
							dayAfter.withHour(DayPixelScheduler.findHour(appContext, dayAfter.dayOfWeek))
						}
					}
				}

				// toMinutes truncates; for example, from 10:00 today to 14:37 tomorrow gives 1717
				// minutes.
				val delayMinutes = Duration.between(currentTimeStamp, nextTimeStamp)
					.toMinutes()
				
				// This call uses the defaults, attempt 0 and KEEP.
				enqueueDelayed(appContext, delayMinutes)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// Returning before the end log asks WorkManager to rerun this periodic job with
			// backoff.
			return Result.retry()
		}
		
		Log.d("ForYouPeriodicWorker", "end ForYouPeriodicWorker")
		return Result.success()
	}
}
