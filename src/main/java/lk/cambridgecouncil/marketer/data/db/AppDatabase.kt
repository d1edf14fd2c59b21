/*
 * Opens one shared Room database over the tracking and offline-queue tables, building it lazily on
 * the first get call and reusing it afterwards.
 */
package lk.cambridgecouncil.marketer.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Process-wide singleton guarded by a lock and built on `applicationContext`. */
@Database(
    entities = [TrackPointEntity::class, ActiveRouteEntity::class, PendingFinishEntity::class,
                PendingCheckOpEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun trackDao(): TrackDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            // Reading the volatile field once lets later calls return without taking the lock.
            val existing = instance
            if (existing != null) return existing
            return synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database; a schema mismatch with no migration makes Room
                // recreate the tables, dropping queued rows.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "klc_marketer_track.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
