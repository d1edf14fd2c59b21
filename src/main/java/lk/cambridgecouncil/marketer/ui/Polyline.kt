package lk.cambridgecouncil.marketer.ui

/**
 * Decodes Google's encoded polyline (1e-5 degree steps, zig-zag signed, 5-bit chunks offset by 63)
 * into (lat, lng) pairs for [InteractiveRouteMap]'s road.
 */
fun decodePolyline(encoded: String): List<Pair<Double, Double>> {
    val out = ArrayList<Pair<Double, Double>>()
    var i = 0
    fun next(): Int {
        var shift = 0
        var result = 0
        var b: Int
        do {
            b = encoded[i++].code - 63
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    var lat = 0
    var lng = 0
    while (i < encoded.length) {
        lat += next()
        lng += next()
        out.add(lat / 1e5 to lng / 1e5)
    }
    return out
}
