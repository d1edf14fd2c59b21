package lk.cambridgecouncil.marketer.data

import org.json.JSONArray
import org.json.JSONObject

// ── internal JSON helpers ──────────
internal fun JSONObject.strOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null
/**
 * optDouble gives NaN for non-numeric values, which are treated as absent here.
 */
internal fun JSONObject.numOrNull(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/** Map each object of a JSON array through [block], or empty when the array is null. */
internal inline fun <T> JSONArray?.mapObjects(block: (JSONObject) -> T): List<T> {
  if (this == null) return emptyList()
  // getJSONObject throws if any element is not an object.
  return (0 until length()).map { block(getJSONObject(it)) }
}

/**
 * A missing name becomes "" and a missing distance becomes 0.0.
 */
internal fun JSONObject.nearPtOrNull(key: String): NearPt? =
  optJSONObject(key)?.let { NearPt(it.optString("name"), it.optDouble("distanceKm", 0.0)) }

internal fun JSONObject.homeOrNull(key: String): Home? =
  optJSONObject(key)?.let { h ->
    val lat = h.numOrNull("lat"); val lng = h.numOrNull("lng")
    // The home is dropped unless both coordinates are present.
    if (lat != null && lng != null) Home(lat, lng, h.strOrNull("label")) else null
  }

internal fun JSONObject.vehicleOrNull(key: String): VehicleStatus? =
  optJSONObject(key)?.let { VehicleStatus(it.optBoolean("hasOwnVehicle"), it.optBoolean("found")) }

// PC prospect → JSON body with its 6 known keys; missing values are sent as JSON null.
internal fun PcProspect.toJson(): JSONObject = JSONObject().apply {
  put("centreName", centreName)
  // JSONObject.NULL is used because put(null) would remove the key. This keeps all six keys
  // present.
  put("localName", localName ?: JSONObject.NULL)
  put("town", town ?: JSONObject.NULL)
  put("address", address ?: JSONObject.NULL)
  put("publicPhone", publicPhone ?: JSONObject.NULL)
  put("publicEmail", publicEmail ?: JSONObject.NULL)
}
