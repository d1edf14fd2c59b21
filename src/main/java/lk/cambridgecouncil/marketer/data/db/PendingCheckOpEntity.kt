package lk.cambridgecouncil.marketer.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Offline-queued individual check toggles. */
@Entity(tableName = "pending_check_ops")
data class PendingCheckOpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val visitId: String,
    val itemId: String,
    val check: Boolean,
    val createdAtMs: Long
)
