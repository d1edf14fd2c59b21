/*
 * Uploads queued track points in the background through WorkManager. enqueue schedules one unique
 * job that waits for a network connection. doWork asks TrackingRepository whether anything is
 * pending and then flushes it with the session token.
 */
package lk.cambridgecouncil.marketer.tracking

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import lk.cambridgecouncil.marketer.data.Session

/** Background worker: flushes queued track points once the network is available. */
class TrackSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val repo = TrackingRepository(applicationContext)
        if (!repo.hasPendingWork()) {
            return Result.success()
        }
        // With no signed-in token the job retries later instead of succeeding, so pending points
        // stay queued.
        val token = Session(applicationContext).token
            ?: return Result.retry()

        val flushed = repo.flushPendingWork(token)
        return if (flushed) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "klc_track_sync"

        fun enqueue(context: Context) {
            val req = OneTimeWorkRequest.Builder(TrackSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build()
            // REPLACE makes a new enqueue cancel any queued or running job of this name; retries
            // back off exponentially from 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                req
            )
        }
    }
}
