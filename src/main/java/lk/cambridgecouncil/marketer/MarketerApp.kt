package lk.cambridgecouncil.marketer

import android.app.Application
import androidx.work.Configuration

/**
 * Sets WorkManager up on first use (TrackSyncWorker.enqueue), naming this app's process as the one
 * that runs the work.
 */
class MarketerApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()
}
