// Stands in for the marketer REST API server (the app's data/Api.kt talks to it under .../api/v1),
// which can't be had here: a small working replacement on 127.0.0.1 with in-memory state seeded
// from stubs/seed.json (see StubApi.kt). Tests and the start run it in-process and point
// Api.BASE_URL at what start() returns. It also serves the plain MPGS checkout page.
package lk.cambridgecouncil.marketer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubServer(seedFile: File = File("stubs/seed.json")) {
    private val api = StubApi(JSONObject(seedFile.readText()))
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0

    /** Binds a free port the first time and the same port after [stop]; returns the base URL. */
    @Synchronized fun start(): String {
        if (server == null) {
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                setExecutor(pool)
                start()
                this@StubServer.port = address.port
            }
            executor = pool
        }
        return base()
    }

    /** Stops serving; the state stays in memory for a later [start]. */
    @Synchronized fun stop() {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
    }

    private fun base() = "http://127.0.0.1:$port$PREFIX"

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val text = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val uri = ex.requestURI
            val query = uri.rawQuery?.split('&')?.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            } ?: emptyMap()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val path = if (uri.path.startsWith(PREFIX)) uri.path.removePrefix(PREFIX) else "?" + uri.path
            when (val out = synchronized(api) { api.dispatch(ex.requestMethod, path, query, token, body, base()) }) {
                is String -> { type = "text/html; charset=utf-8"; out }
                else -> out.toString()
            }
        } catch (e: Fail) {
            code = e.code; e.extra.put("message", e.message).toString()
        } catch (e: Exception) {
            code = if (e is JSONException || e is IllegalArgumentException || e is java.time.DateTimeException) 400 else 500
            JSONObject().put("message", "${if (code == 400) "Bad request" else "Server error"}: ${e.message}").toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    companion object { const val PREFIX = "/api/v1" }
}

/** A failed request: its HTTP code, message, and any extra fields of the error body. */
internal class Fail(val code: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

// ── JSON and geometry helpers ──
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
internal fun objs(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
internal fun jarr(items: List<Any?>) = JSONArray().apply { items.forEach { put(it) } }
internal fun copy(o: JSONObject) = JSONObject(o.toString())
internal fun round(x: Double, places: Int) = 10.0.pow(places).let { Math.round(x * it) / it }

/** Great-circle distance in km between two objects carrying lat and lng. */
internal fun km(a: JSONObject, b: JSONObject): Double {
    val rad = Math.PI / 180
    val (la1, la2) = a.getDouble("lat") * rad to b.getDouble("lat") * rad
    val dLat = la2 - la1; val dLng = (b.getDouble("lng") - a.getDouble("lng")) * rad
    val h = sin(dLat / 2).pow(2) + cos(la1) * cos(la2) * sin(dLng / 2).pow(2)
    return 2 * 6371.0088 * asin(sqrt(h))
}

/** Google's encoded polyline format of the points (lat/lng objects), 5 decimals. */
internal fun encodePolyline(points: List<JSONObject>): String {
    val sb = StringBuilder(); var pLat = 0L; var pLng = 0L
    fun enc(v: Long) {
        var x = if (v < 0) (v shl 1).inv() else v shl 1
        while (x >= 0x20) { sb.append(((0x20L or (x and 0x1f)) + 63).toInt().toChar()); x = x shr 5 }
        sb.append((x + 63).toInt().toChar())
    }
    for (p in points) {
        val lat = Math.round(p.getDouble("lat") * 1e5); val lng = Math.round(p.getDouble("lng") * 1e5)
        enc(lat - pLat); enc(lng - pLng); pLat = lat; pLng = lng
    }
    return sb.toString()
}
