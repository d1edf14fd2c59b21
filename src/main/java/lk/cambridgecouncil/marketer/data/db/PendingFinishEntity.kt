package lk.cambridgecouncil.marketer.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Queued route end awaiting delivery. */
@Entity(tableName = "pending_finishes")
data class PendingFinishEntity(
    @PrimaryKey val routeId: String,
    val fareAmount: Double?,
    val fareNotes: String?,
    val endReason: String,
    val queuedAtMs: Long
)
