package lk.cambridgecouncil.marketer.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends one HTTP request and returns the response text. On a 401, [Api.onUnauthorized] is called
 * only when [notify401] is true and the path is not under /auth/. Any failed response throws
 * [ApiException], using the server's "message" field or "HTTP <code>" as its message.
 */
internal suspend fun requestOnce(path: String, token: String?, body: JSONObject?, method: String, notify401: Boolean): String {
  val builder = Request.Builder().url(Api.BASE_URL + path)
  if (token != null) builder.header("Authorization", "Bearer $token")
  // A null body becomes an empty JSON-typed body, since POST, PUT and PATCH require one. GET
  // ignores it.
  val rb = (body?.toString() ?: "").toRequestBody(Api.JSON)
  when (method) {
    "GET" -> builder.get()
    "POST" -> builder.post(rb)
    "PUT" -> builder.put(rb)
    "PATCH" -> builder.patch(rb)
    else -> throw IllegalArgumentException("Unsupported method $method")
  }
  // The call blocks the current thread. use() closes the response on both return and throw.
  return Api.client.newCall(builder.build()).execute().use { resp ->
    val t = resp.body?.string() ?: ""
    if (!resp.isSuccessful) {
      if (resp.code == 401 && notify401 && !path.startsWith("/auth/"))
        // Errors from the callback are swallowed, so the ApiException below is always thrown.
        runCatching { Api.onUnauthorized?.invoke() }
      // A body that isn't JSON, or has no "message" key, falls back to "HTTP <code>".
      val err = runCatching { JSONObject(t).optString("message") }.getOrNull()
      throw ApiException(resp.code, if (err.isNullOrEmpty()) "HTTP ${resp.code}" else err, t)
    }
    t
  }
}
