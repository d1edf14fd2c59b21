package lk.cambridgecouncil.marketer.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A recorded track point of a route, grouped into outbound batches for sync. */
@Entity(tableName = "track_points", indices = [Index("routeId"), Index("batchSeq")])
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val routeId: String,
    val tsSec: Long,
    val lat: Double,
    val lng: Double,
    val accM: Double?,
    val gapBefore: Boolean = false,    // true = preceded by a gap
    val batchSeq: Int? = null,         // point belongs to this outbound batch once stamped
    val synced: Boolean = false
)
