/*
 * A singleton client for the marketer backend. Each public suspend function builds a JSON body,
 * sends it through the private request wrapper, which moves to the IO dispatcher and calls
 * requestOnce, and maps the JSON reply into app data classes. Parsing is tolerant for optional
 * keys: the helpers at the bottom turn missing or null fields into null, empty lists or fixed
 * defaults. Keys read with getString, getJSONObject or getDouble are required, and their absence
 * throws JSONException. BASE_URL, the onUnauthorized hook and one OkHttpClient are shared by every
 * call. Callers get a token from marketerLogin, then pass it to every other function as a bearer
 * token.
 */
package lk.cambridgecouncil.marketer.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject


/** Marketer API client. */
object Api {
    /** Optional hook invoked by [request] on any 401 response. */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /** The API's base URL: a setting, which a run points at its own server (the stub backend here). */
    @Volatile var BASE_URL = "https://test-api.marketer.example/api/v1"

    /**
     * One client instance serves every call, so connections are reused. A connect that takes
     * longer than 20 s, or a read longer than 30 s, fails with an IOException, which reaches
     * callers as-is rather than as ApiException.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * This media type is attached to every request body built in requestOnce. It is also applied
     * on GET, where the body is built but never attached.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Sends [body] as JSON to [BASE_URL] + [path] on the IO dispatcher and returns the response text.
     * A non-2xx response throws [ApiException] with the server's message; a 401 outside /auth/ also
     * calls [onUnauthorized] when [notify401] is set (see [requestOnce]). A null body is sent as "{}".
     */
    private suspend fun request(method: String, path: String, token: String?, body: JSONObject?, notify401: Boolean = true): String =
        withContext(Dispatchers.IO) { requestOnce(path, token, body ?: JSONObject(), method, notify401) }

    // ── Auth ────────────────────────────────────────────────────
    suspend fun marketerLogin(username: String, password: String): Pair<String, Marketer> {
        // No token is passed, so no Authorization header is sent. A 401 here (a wrong password)
        // does not call onUnauthorized, since the path is under /auth/.
        val res = request("POST", "/auth/marketer-login", null,
            JSONObject().put("username", username).put("password", password))
        // The reply must contain a "user" object and an "access_token" string; if either is
        // missing, JSONException is thrown instead of returning an empty token.
        val o = JSONObject(res)
        val u = o.getJSONObject("user")
        // Returns (token, marketer). staffMemberId may be null, while username and fullName fall
        // back to "" when absent.
        return o.getString("access_token") to Marketer(
            u.strOrNull("staffMemberId"), u.optString("username"), u.optString("fullName"),
        )
    }

    // ── Registrations ───────────────────────────────────────────
    suspend fun listRegistrations(token: String): List<Registration> {
        // The reply must contain a "registrations" array; if it is missing, getJSONArray throws.
        val o = JSONObject(request("GET", "/marketer/registrations", token, null))
        val arr = o.getJSONArray("registrations")
        // Each array element becomes one Registration, kept in server order.
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i); val pc = r.optJSONObject("pc") ?: JSONObject()
            // A missing "pc" object is treated as empty, so centreName becomes "(unnamed)" and
            // town becomes null. ptCount defaults to 0, hasAgreement to false and createdCentreId
            // to null.
            Registration(r.getString("id"), r.optString("status"), r.optString("matchState"),
                pc.optString("centreName", "(unnamed)"), pc.strOrNull("town"), r.optInt("ptCount"),
                r.optBoolean("hasAgreement"), r.strOrNull("createdCentreId"))
        }
    }

    // ── PT queue ────────────────────────────────────────────────
    /** GET /marketer/queues/pt — the queued prospective PTs. */
    suspend fun listPtQueue(token: String): List<QueuedPt> {
        // Uses the same endpoint as queueCounts, but maps every entry instead of only counting
        // them.
        val o = JSONObject(request("GET", "/marketer/queues/pt", token, null))
        // The "teachers" array is required.
        val arr = o.getJSONArray("teachers")
        return (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            // Each teacher needs an "id"; fullName falls back to "", and subjects and mobileNo to
            // null.
            QueuedPt(t.getString("id"), t.optString("fullName"), t.strOrNull("subjects"), t.strOrNull("mobileNo"))
        }
    }

    /** Queue sizes as (PT queue count, PC queue count). */
    suspend fun queueCounts(token: String): Pair<Int, Int> {
        // The two requests run one after the other, PT first. If either one fails, its exception
        // propagates and no pair is returned.
        val pt = JSONObject(request("GET", "/marketer/queues/pt", token, null)).getJSONArray("teachers").length()
        val pc = JSONObject(request("GET", "/marketer/queues/pc", token, null)).getJSONArray("centres").length()
        // Only array lengths are used. For example, 3 teachers and 5 centres give (3, 5).
        return pt to pc
    }

    /** Queue a prospective PT, optionally linked to a visit. */
    suspend fun queuePt(token: String, fullName: String, mobile: String?, subjects: String?, visitId: String? = null) {
        // mobileNo and subjects are always present in the body, as JSON null when not given.
        // visitId, by contrast, is left out entirely when null.
        val body = JSONObject().put("fullName", fullName)
            .put("mobileNo", mobile ?: JSONObject.NULL).put("subjects", subjects ?: JSONObject.NULL)
        if (visitId != null) body.put("visitId", visitId)
        // The reply text is discarded, so only success or an ApiException matters here.
        request("POST", "/marketer/pt-prospects", token, body)
    }

    // ── Visits ──────────────────────────────────────────────────
    suspend fun listVisits(token: String, from: String, to: String): List<Visit> {
        // from and to go into the query string exactly as passed. The reply must contain a
        // "visits" array.
        val arr = JSONObject(request("GET", "/marketer/visits?from=$from&to=$to", token, null)).getJSONArray("visits")
        return (0 until arr.length()).map { i ->
            val v = arr.getJSONObject(i)
            // visitDate keeps only its first 10 characters, so a YYYY-MM-DDThh:mm:ss value becomes
            // YYYY-MM-DD. isNull is true for both an absent key and JSON null, so lat and lng
            // become null in either case.
            Visit(v.getString("id"), v.optString("visitDate").take(10), v.optString("targetType"),
                v.optString("targetName"), v.strOrNull("contactPhone"), v.strOrNull("address"),
                if (v.isNull("lat")) null else v.optDouble("lat"), if (v.isNull("lng")) null else v.optDouble("lng"),
                v.strOrNull("notes"), v.optString("status"), v.strOrNull("registrationId"))
        }
    }

    /**
     * This POST has no body of its own; request sends "{}" in place of the null body.
     */
    suspend fun markVisited(token: String, id: String) { request("POST", "/marketer/visits/$id/visited", token, null) }

    /**
     * The result is ignored, so success is signalled only by the absence of an ApiException.
     */
    suspend fun matchPt(token: String, regId: String, ptProspectId: String) {
        // The prospect id is sent in the body, while the registration id is part of the path.
        request("POST", "/marketer/registrations/$regId/match", token, JSONObject().put("ptProspectId", ptProspectId))
    }

    /**
     * Returns the server-assigned id from registration.id. If that object or its id is missing,
     * JSONException is thrown.
     */
    suspend fun createRegistration(token: String, pc: PcProspect, visitId: String? = null): String {
        // toJson always writes all six PC keys.
        val body = JSONObject().put("pc", pc.toJson())
        // The visit link is sent only when a visit id is given.
        if (visitId != null) body.put("visitId", visitId)
        // The request goes through the same error handling as every other call, so a failure
        // throws ApiException before any parsing happens.
        val o = JSONObject(request("POST", "/marketer/registrations", token, body))
        return o.getJSONObject("registration").getString("id")
    }

    /**
     * The pc, teachers, ictOrder and agreement parts of the reply are all optional; only "id" is
     * required.
     */
    suspend fun registrationDetail(token: String, id: String): RegistrationDetail {
        val o = JSONObject(request("GET", "/marketer/registrations/$id", token, null))
        // A missing pc gives centreName "" here, unlike the "(unnamed)" fallback used in
        // listRegistrations.
        val pc = o.optJSONObject("pc") ?: JSONObject()
        val ptArr = o.optJSONArray("teachers")
        // An absent teachers array gives an empty list, but each teacher that is present must have
        // an "id".
        val ptList = if (ptArr != null) (0 until ptArr.length()).map {
            val t = ptArr.getJSONObject(it); Teacher(t.getString("id"), t.optString("fullName"), t.strOrNull("subjects"), t.strOrNull("mobileNo"))
        } else emptyList()
        // When there is no ictOrder object, ict stays null.
        val ictJson = o.optJSONObject("ictOrder")
        // A missing amount becomes 0.0, and paymentProvider and paymentRef become null.
        val ict = ictJson?.let { IctOrder(it.optDouble("amount", 0.0), it.optString("paymentStatus"), it.strOrNull("paymentProvider"), it.strOrNull("paymentRef")) }
        // hasAgreement comes from whether an "agreement" object is present, not from a boolean
        // field.
        return RegistrationDetail(o.getString("id"), o.optString("status"), o.optString("matchState"),
            PcProspect(pc.optString("centreName", ""), pc.strOrNull("localName"), pc.strOrNull("town"),
                pc.strOrNull("address"), pc.strOrNull("publicPhone"), pc.strOrNull("publicEmail")), ptList, ict,
                hasAgreement = o.optJSONObject("agreement") != null)
    }

    /**
     * Adds a PT to an existing registration, using the same fields as queuePt but without a visit
     * link.
     */
    suspend fun addPt(token: String, regId: String, fullName: String, mobile: String?, subjects: String?) {
        // Absent mobile and subjects are sent as JSON null, so both keys are always present.
        request("POST", "/marketer/registrations/$regId/pt-prospects", token,
            JSONObject().put("fullName", fullName).put("mobileNo", mobile ?: JSONObject.NULL).put("subjects", subjects ?: JSONObject.NULL))
    }

    /**
     * Creates or updates the ICT order of a registration; only the amount is chosen by the caller.
     */
    suspend fun upsertIct(token: String, regId: String, amount: Double) {
        // itemTvBox and itemCamera are always true and qty is always 1.
        request("POST", "/marketer/registrations/$regId/ict-order", token,
            JSONObject().put("itemTvBox", true).put("itemCamera", true).put("qty", 1).put("amount", amount))
    }

    /**
     * Records a payment against the registration's ICT order.
     */
    suspend fun recordPayment(token: String, regId: String, provider: String, ref: String) {
        // The status is always "PAID"; provider and ref are passed through unchanged.
        request("POST", "/marketer/registrations/$regId/ict-order/payment", token,
            JSONObject().put("provider", provider).put("status", "PAID").put("paymentRef", ref))
    }

    /** Upload the signed-agreement photo (JPEG) as base64. */
    suspend fun uploadAgreement(token: String, regId: String, fileName: String, base64: String) {
        // The image travels as base64 inside JSON, so the body is about 4/3 the size of the JPEG
        // bytes. The MIME type is always image/jpeg.
        request("POST", "/marketer/registrations/$regId/agreement", token,
            JSONObject().put("fileName", fileName).put("mimeType", "image/jpeg").put("fileBase64", base64))
    }

    /**
     * The response is ignored, and the null body goes out as "{}".
     */
    suspend fun submit(token: String, regId: String) { request("POST", "/marketer/registrations/$regId/submit", token, null) }

    /** Hosted-Checkout session for the ICT order. */
    suspend fun createMpgsSession(token: String, regId: String): MpgsSession {
        // Sent as a POST with "{}" as the body. checkoutUrl and returnUrlPrefix are required and
        // throw if missing.
        val o = JSONObject(request("POST", "/marketer/registrations/$regId/ict-order/mpgs-session", token, null))
        // orderId falls back to "" when absent.
        return MpgsSession(o.getString("checkoutUrl"), o.getString("returnUrlPrefix"), o.optString("orderId"))
    }

    // ── Route planner ───────────────────────────────────────────
    /**
     * POST /marketer/routes/suggest-places. `notes` is only sent when not blank;
     * missing arrays in the response become empty lists.
     */
    suspend fun suggestPlaces(
        token: String, areaName: String, radiusKm: Double, type: String, notes: String?
    ): SuggestResult {
        // areaName, radiusKm and type are always sent.
        val body = JSONObject().put("areaName", areaName).put("radiusKm", radiusKm).put("type", type)
        // notes is left out when it is null, empty or whitespace only.
        if (!notes.isNullOrBlank()) body.put("notes", notes)
        // Errors come from requestOnce as ApiException, before any parsing.
        val o = JSONObject(request("POST", "/marketer/routes/suggest-places", token, body))
        // When there is no center object, centerLat, centerLng and centerAddress are all null.
        val center = o.optJSONObject("center")
        // mode falls back to the requested type, and radiusUsedKm to the requested radius. Every
        // suggestion, existing PT and nearby entry must carry numeric lat and lng, or getDouble
        // throws and the whole call fails.
        return SuggestResult(
            available = o.optBoolean("available", false),
            reason = o.strOrNull("reason"),
            mode = o.optString("mode", type),
            centerLat = center?.numOrNull("lat"),
            centerLng = center?.numOrNull("lng"),
            centerAddress = center?.strOrNull("formattedAddress"),
            radiusUsedKm = o.optDouble("radiusKm", radiusKm),
            suggestions = o.optJSONArray("suggestions").mapObjects { s ->
                PlaceSuggestion(
                    stopName = s.optString("stopName"), category = s.optString("category", "OTHER"),
                    address = s.strOrNull("address"), lat = s.getDouble("lat"), lng = s.getDouble("lng"),
                    placeId = s.strOrNull("placeId"), distanceKm = s.optDouble("distanceKm", 0.0),
                    source = s.optString("source", "PLACES"), rationale = s.strOrNull("rationale"),
                    website = s.strOrNull("website"), phone = s.strOrNull("phone"),
                    existingVisitId = s.strOrNull("existingVisitId"), nearPt = s.nearPtOrNull("nearPt"),
                    existingCentreId = s.strOrNull("existingCentreId"))
            },
            existingPts = o.optJSONArray("existingPts").mapObjects { p ->
                ExistingPt(
                    ptId = p.optString("ptId"), name = p.optString("name"), town = p.strOrNull("town"),
                    lat = p.getDouble("lat"), lng = p.getDouble("lng"), distanceKm = p.optDouble("distanceKm", 0.0))
            },
            nearby = o.optJSONArray("nearby").mapObjects { n ->
                NearbyEntity(
                    stopName = n.optString("stopName"), category = n.optString("category", "OTHER"),
                    address = n.strOrNull("address"), lat = n.getDouble("lat"), lng = n.getDouble("lng"),
                    distanceKm = n.optDouble("distanceKm", 0.0), source = n.optString("source", "EXISTING"),
                    existingCentreId = n.strOrNull("existingCentreId"),
                    nearPt = n.nearPtOrNull("nearPt"), reason = n.optString("reason"))
            },
            excluded = o.optJSONArray("excluded").mapObjects { e ->
                ExcludedPlace(stopName = e.optString("stopName"), address = e.strOrNull("address"), reason = e.optString("reason"))
            },
        )
    }

    /** GET /marketer/routes/home — the marketer's saved home location, or null `home`. */
    suspend fun getHome(token: String): HomeResult =
        parseHome(JSONObject(request("GET", "/marketer/routes/home", token, null)))

    /** PUT /marketer/routes/home — set / replace home. `label` may be null. */
    suspend fun setHome(token: String, lat: Double, lng: Double, label: String?): HomeResult {
        // label is always present in the body, as JSON null when not given.
        val body = JSONObject().put("lat", lat).put("lng", lng).put("label", label ?: JSONObject.NULL)
        // The reply goes through the same parser as getHome.
        return parseHome(JSONObject(request("PUT", "/marketer/routes/home", token, body)))
    }

    /**
     * Used by both getHome and setHome. home is null unless both coordinates are numeric, and
     * vehicle is null when that object is absent.
     */
    private fun parseHome(o: JSONObject): HomeResult = HomeResult(
        home = o.homeOrNull("home"),
        travelMode = o.strOrNull("travelMode"),
        vehicle = o.vehicleOrNull("vehicle"),
    )

    /**
     * Only these fields are serialised; distanceKm, website, phone, existingVisitId and nearPt
     * are never sent. Absent optional fields go out as explicit JSON null rather than being
     * omitted.
     */
    private fun stopToJson(s: PlaceSuggestion): JSONObject = JSONObject()
        .put("stopName", s.stopName).put("category", s.category)
        .put("address", s.address ?: JSONObject.NULL)
        .put("lat", s.lat).put("lng", s.lng)
        .put("placeId", s.placeId ?: JSONObject.NULL)
        .put("source", s.source).put("rationale", s.rationale ?: JSONObject.NULL)
        .put("existingCentreId", s.existingCentreId ?: JSONObject.NULL)

    /**
     * Adds the optional start point: the coordinates only as a pair ([startLat]/[startLng]),
     * [startLabel] only when not blank. Safe to call with all-null.
     */
    private fun JSONObject.putStart(startLat: Double?, startLng: Double?, startLabel: String?) {
        // The coordinates are sent only as a pair; if only one is given, neither is sent.
        if (startLat != null && startLng != null) {
            put("startLat", startLat)
            put("startLng", startLng)
        }
        // The label is handled separately from the coordinates, so a start can have a label
        // without coordinates.
        if (!startLabel.isNullOrBlank()) put("startLabel", startLabel)
    }

    /** POST /marketer/routes/plan. */
    suspend fun planRoute(
        token: String, centerLat: Double, centerLng: Double, radiusKm: Double,
        stops: List<PlaceSuggestion>,
        startLat: Double? = null, startLng: Double? = null, startLabel: String? = null
    ): PlanResult {
        // Stops are serialised in list order through stopToJson.
        val body = JSONObject().put("centerLat", centerLat).put("centerLng", centerLng).put("radiusKm", radiusKm)
            .put("stops", JSONArray().apply { stops.forEach { put(stopToJson(it)) } })
        // The start fields are added after the required fields, and only when supplied.
        body.putStart(startLat, startLng, startLabel)
        // This call does not save anything; saveRoute is the call that stores a route.
        val o = JSONObject(request("POST", "/marketer/routes/plan", token, body))
        // orderedStops follows the server's order. Durations are cut to Int by toInt, so 12.7
        // minutes becomes 12, and lat and lng are required for each stop.
        return PlanResult(
            orderedStops = o.optJSONArray("orderedStops").mapObjects { s ->
                PlannedStop(
                    stopName = s.optString("stopName"), category = s.strOrNull("category"),
                    address = s.strOrNull("address"), lat = s.getDouble("lat"), lng = s.getDouble("lng"),
                    placeId = s.strOrNull("placeId"), source = s.strOrNull("source"), seq = s.optInt("seq"),
                    legKm = s.numOrNull("legKm"), legDurationMin = s.numOrNull("legDurationMin")?.toInt())
            },
            plannedKm = o.numOrNull("plannedKm"),
            plannedDurationMin = o.numOrNull("plannedDurationMin")?.toInt(),
            polyline = o.strOrNull("polyline"),
            travelMode = o.strOrNull("travelMode"),
            start = o.homeOrNull("start"),
            homeLegKm = o.numOrNull("homeLegKm"),
            vehicle = o.vehicleOrNull("vehicle"),
        )
    }

    /**
     * POST /marketer/routes — persist a route + stops.
     * A 409 carrying `{ conflicts: [{stopName, reason}] }` is rethrown as an [ApiException]
     * whose message lists the conflicts.
     */
    suspend fun saveRoute(
        token: String, routeDate: String, areaName: String, centerLat: Double, centerLng: Double,
        radiusKm: Double, travelMode: String, fareAmount: Double?, fareNotes: String?,
        stops: List<PlaceSuggestion>,
        startLat: Double? = null, startLng: Double? = null, startLabel: String? = null
    ): RouteDetail {
        // fareAmount and fareNotes are always present here, as JSON null when absent. finishRoute,
        // by contrast, leaves them out.
        val body = JSONObject().put("routeDate", routeDate).put("areaName", areaName)
            .put("centerLat", centerLat).put("centerLng", centerLng).put("radiusKm", radiusKm)
            .put("travelMode", travelMode).put("fareAmount", fareAmount ?: JSONObject.NULL)
            .put("fareNotes", fareNotes ?: JSONObject.NULL)
            .put("stops", JSONArray().apply { stops.forEach { put(stopToJson(it)) } })
        // The optional start point follows the same pair rule as in planRoute.
        body.putStart(startLat, startLng, startLabel)
        // Only ApiException is caught, so IOException and JSONException propagate unchanged.
        return try {
            // A successful save returns the stored route, parsed like routeDetail.
            parseRouteDetail(JSONObject(request("POST", "/marketer/routes", token, body)))
        } catch (e: ApiException) {
            // requestOnce keeps the raw response text in body.
            val raw = e.body
            // Only a 409 that has a body is inspected; every other error skips to the rethrow.
            if (e.code == 409 && raw != null) {
                // Any other 409 falls through to the original error.
                val conflicts = runCatching { JSONObject(raw).optJSONArray("conflicts") }.getOrNull()
                // A missing, unparsable or empty conflicts array falls through to the original
                // exception.
                if (conflicts != null && conflicts.length() > 0) {
                    // Produces one bullet line per conflict. For example, two conflicts give the
                    // heading followed by two lines of the form "• name — reason".
                    val lines = (0 until conflicts.length()).joinToString("\n") { i ->
                        val c = conflicts.getJSONObject(i)
                        "• ${c.optString("stopName")} — ${c.optString("reason")}"
                    }
                    // The raw body is kept, so callers can still read the server's full reply.
                    throw ApiException(409, "Some places are already taken:\n$lines", raw)
                }
            }
            // The original exception is rethrown unchanged.
            throw e
        }
    }

    /** GET /marketer/routes?from&to — list routes in a date range. */
    suspend fun listRoutes(token: String, from: String, to: String): List<RouteSummary> {
        // The reply must contain a "routes" array.
        val o = JSONObject(request("GET", "/marketer/routes?from=$from&to=$to", token, null))
        val arr = o.getJSONArray("routes")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            // routeDate is cut to 10 characters, as in listVisits. Numeric fields are null when
            // absent, and stopCount and visitedCount default to 0.
            RouteSummary(
                id = r.getString("id"), routeDate = r.optString("routeDate").take(10),
                areaName = r.optString("areaName"), district = r.strOrNull("district"),
                status = r.optString("status"), travelMode = r.optString("travelMode"),
                radiusKm = r.numOrNull("radiusKm"), plannedKm = r.numOrNull("plannedKm"),
                gpsKm = r.numOrNull("gpsKm"), fareAmount = r.numOrNull("fareAmount"),
                stopCount = r.optInt("stopCount"), visitedCount = r.optInt("visitedCount"))
        }
    }

    /** GET /marketer/routes/:id — full detail with ordered stops. */
    suspend fun routeDetail(token: String, id: String): RouteDetail =
        parseRouteDetail(JSONObject(request("GET", "/marketer/routes/$id", token, null)))

    /**
     * Used by both saveRoute and routeDetail. "id" is required, while "center" is optional.
     */
    private fun parseRouteDetail(o: JSONObject): RouteDetail {
        val c = o.optJSONObject("center")
        // arrivalVerified per stop has three states: null when absent or JSON null, otherwise the
        // boolean. A missing stops array gives an empty list, and stop ids fall back to "".
        return RouteDetail(
            id = o.getString("id"), routeDate = o.optString("routeDate").take(10),
            areaName = o.optString("areaName"), status = o.optString("status"),
            requiresAuthorization = o.optBoolean("requiresAuthorization", false),
            rejectionReason = o.strOrNull("rejectionReason"),
            travelMode = o.optString("travelMode"),
            centerLat = c?.numOrNull("lat"), centerLng = c?.numOrNull("lng"),
            radiusKm = o.numOrNull("radiusKm"),
            plannedKm = o.numOrNull("plannedKm"),
            plannedDurationMin = o.numOrNull("plannedDurationMin")?.toInt(),
            gpsKm = o.numOrNull("gpsKm"),
            fareAmount = o.numOrNull("fareAmount"),
            fareNotes = o.strOrNull("fareNotes"),
            polyline = o.strOrNull("polyline"),
            endReason = o.strOrNull("endReason"),
            stops = o.optJSONArray("stops").mapObjects { s ->
                RouteStop(
                    id = s.optString("id"), seq = s.optInt("seq"),
                    visitId = s.strOrNull("visitId"), stopName = s.optString("stopName"),
                    category = s.strOrNull("category"), address = s.strOrNull("address"),
                    lat = s.numOrNull("lat"), lng = s.numOrNull("lng"),
                    legKm = s.numOrNull("legKm"),
                    legDurationMin = s.numOrNull("legDurationMin")?.toInt(),
                    visitStatus = s.strOrNull("visitStatus"),
                    contactPhone = s.strOrNull("contactPhone"),
                    registrationId = s.strOrNull("registrationId"),
                    arrivedAt = s.strOrNull("arrivedAt"),
                    arrivalVerified = if (s.isNull("arrivalVerified")) null else s.optBoolean("arrivalVerified"),
                    arrivalDistanceM = s.numOrNull("arrivalDistanceM"),
                    checklistTotal = s.optInt("checklistTotal"),
                    checklistDone = s.optInt("checklistDone"))
            })
    }

    /**
     * Only success matters here; the reply is not read.
     */
    suspend fun startRoute(token: String, id: String) {
        // Sends "{}" as the body.
        request("POST", "/marketer/routes/$id/start", token, null)
    }

    /**
     * POST /marketer/routes/:id/gps — posts a batch of points and returns the
     * server's `gpsKm`. [notify401] defaults to `false` here.
     */
    suspend fun postGps(token: String, id: String, batchSeq: Int, points: List<GpsPoint>, notify401: Boolean = false): Double? {
        // Each point becomes {ts, lat, lng, acc}, with acc as JSON null when unknown. An empty
        // list sends an empty array.
        val arr = JSONArray().also { a ->
            points.forEach { p ->
                a.put(JSONObject().put("ts", p.ts).put("lat", p.lat).put("lng", p.lng)
                    .put("acc", p.acc ?: JSONObject.NULL))
            }
        }
        // batchSeq is sent exactly as given; this code does not check or increment it.
        val body = JSONObject().put("batchSeq", batchSeq).put("points", arr)
        // Because notify401 defaults to false here, a 401 still throws ApiException but does not
        // call onUnauthorized unless the caller opts in.
        val o = JSONObject(request("POST", "/marketer/routes/$id/gps", token, body, notify401))
        // Returns null when gpsKm is absent, JSON null or not numeric.
        return o.numOrNull("gpsKm")
    }

    /**
     * POST /marketer/routes/:id/finish — `endReason` is always sent; `fareAmount`
     * only when non-null and `fareNotes` only when not blank.
     */
    suspend fun finishRoute(
        token: String,
        id: String,
        fareAmount: Double?,
        fareNotes: String?,
        endReason: String,
        notify401: Boolean = true
    ) {
        // endReason is always sent.
        val body = JSONObject().put("endReason", endReason)
        // fareAmount is left out when null rather than sent as JSON null, unlike in saveRoute.
        if (fareAmount != null) body.put("fareAmount", fareAmount)
        if (!fareNotes.isNullOrBlank()) body.put("fareNotes", fareNotes)
        // The caller's notify401 choice is passed through to requestOnce.
        request("POST", "/marketer/routes/$id/finish", token, body, notify401)
    }

    /**
     * Only success matters here; the reply is not read.
     */
    suspend fun cancelRoute(token: String, id: String) {
        // Sends "{}" as the body.
        request("POST", "/marketer/routes/$id/cancel", token, null)
    }

    // ── Money ──
    /** GET /marketer/rate-card. */
    suspend fun getRateCard(token: String): RateCard = parseRateCard(JSONObject(request("GET", "/marketer/rate-card", token, null)))

    /**
     * PUT /admin/marketer/rate-card.
     *
     * Every field is sent only when non-null (null = omit).
     */
    suspend fun updateRateCard(
        token: String,
        basicSalary: Double? = null,
        mealAllowance: Double? = null,
        mobileAllowance: Double? = null,
        travelPerVisit: Double? = null,
        commissionPerStudent: Double? = null,
        recVisited: Int? = null,
        recCaptured: Int? = null,
        recStudentsPer: Int? = null,
        commissionBase: Double? = null,
        commissionEarlyBonus: Double? = null,
        earlyBonusMonths: Int? = null,
        clawbackDays: Int? = null,
    ): RateCard {
        // Starts empty, so a call with only the token sends "{}" and still returns the parsed
        // card.
        val body = JSONObject()
        // Each of the following checks adds its key only when the argument is non-null. The key
        // names match the RateCard field names.
        if (basicSalary != null) body.put("basicSalary", basicSalary)
        if (mealAllowance != null) body.put("mealAllowance", mealAllowance)
        if (mobileAllowance != null) body.put("mobileAllowance", mobileAllowance)
        if (travelPerVisit != null) body.put("travelPerVisit", travelPerVisit)
        if (commissionPerStudent != null) body.put("commissionPerStudent", commissionPerStudent)
        if (recVisited != null) body.put("recVisited", recVisited)
        if (recCaptured != null) body.put("recCaptured", recCaptured)
        if (recStudentsPer != null) body.put("recStudentsPer", recStudentsPer)
        if (commissionBase != null) body.put("commissionBase", commissionBase)
        if (commissionEarlyBonus != null) body.put("commissionEarlyBonus", commissionEarlyBonus)
        if (earlyBonusMonths != null) body.put("earlyBonusMonths", earlyBonusMonths)
        if (clawbackDays != null) body.put("clawbackDays", clawbackDays)
        // The reply goes through parseRateCard, so any key the server omits takes that parser's
        // default.
        return parseRateCard(JSONObject(request("PUT", "/admin/marketer/rate-card", token, body)))
    }

    /**
     * Sends the commission fields of [card] (recStudentsPer, commissionBase,
     * commissionEarlyBonus, earlyBonusMonths, clawbackDays); all other fields are omitted.
     */
    suspend fun updateRateCard(token: String, card: RateCard): RateCard =
        updateRateCard(
            token,
            recStudentsPer = card.recStudentsPer,
            commissionBase = card.commissionBase,
            commissionEarlyBonus = card.commissionEarlyBonus,
            earlyBonusMonths = card.earlyBonusMonths,
            clawbackDays = card.clawbackDays,
        )

    /** Tolerant RateCard parse — missing keys fall back to the defaults below. */
    private fun parseRateCard(o: JSONObject): RateCard = RateCard(
        basicSalary = o.optDouble("basicSalary", 50000.0),
        mealAllowance = o.optDouble("mealAllowance", 20000.0),
        mobileAllowance = o.optDouble("mobileAllowance", 1200.0),
        travelPerVisit = o.optDouble("travelPerVisit", 300.0),
        commissionPerStudent = o.optDouble("commissionPerStudent", 80.0),
        recVisited = o.optInt("recVisited", 80),
        recCaptured = o.optInt("recCaptured", 50),
        recStudentsPer = o.optInt("recStudentsPer", 15),
        canEdit = o.optBoolean("canEdit", false),
        commissionBase = o.optDouble("commissionBase", 200.0),
        commissionEarlyBonus = o.optDouble("commissionEarlyBonus", 50.0),
        earlyBonusMonths = o.optInt("earlyBonusMonths", 6),
        clawbackDays = o.optInt("clawbackDays", 30),
    )

    // ── My Centres / Commission ──

    /** GET /marketer/my-centres — the centres this marketer owns. */
    suspend fun myCentres(token: String): List<MyCentre> {
        // The reply goes through the usual request path, so failures throw before parsing.
        val o = JSONObject(request("GET", "/marketer/my-centres", token, null))
        // "centres" is optional; when it is missing, mapObjects returns an empty list.
        val arr = o.optJSONArray("centres")
        // centreName falls back to "(unnamed)". daysSinceVisit is null when absent or JSON null,
        // and numeric totals default to 0.
        return arr.mapObjects { c ->
            MyCentre(
                centreId = c.optString("centreId"),
                centreCode = c.strOrNull("centreCode"),
                centreName = c.optString("centreName", "(unnamed)"),
                town = c.strOrNull("town"),
                lifecycleState = c.strOrNull("lifecycleState"),
                assignedAt = c.strOrNull("assignedAt"),
                studentCount = c.optInt("studentCount"),
                activeEnrolments = c.optInt("activeEnrolments"),
                earnedTotal = c.optDouble("earnedTotal", 0.0),
                lastVisitAt = c.strOrNull("lastVisitAt"),
                daysSinceVisit = if (c.isNull("daysSinceVisit")) null else c.optInt("daysSinceVisit"),
                needsVisit = c.optBoolean("needsVisit", false),
            )
        }
    }

    /** GET /marketer/commission/summary — the bucket totals + this-month figure. */
    suspend fun commissionSummary(token: String): CommissionSummary {
        // The reply goes through the usual request path, so failures throw before parsing.
        val o = JSONObject(request("GET", "/marketer/commission/summary", token, null))
        // A missing rates object is treated as empty, so the two rates take the same defaults
        // (200.0 and 50.0) as parseRateCard.
        val rates = o.optJSONObject("rates") ?: JSONObject()
        // Counts default to 0 and amounts to 0.0.
        return CommissionSummary(
            pendingCount = o.optInt("pendingCount"),
            pendingAmount = o.optDouble("pendingAmount", 0.0),
            approvedCount = o.optInt("approvedCount"),
            approvedAmount = o.optDouble("approvedAmount", 0.0),
            paidCount = o.optInt("paidCount"),
            paidAmount = o.optDouble("paidAmount", 0.0),
            thisMonthAmount = o.optDouble("thisMonthAmount", 0.0),
            earlyBonusActive = o.optBoolean("earlyBonusActive", false),
            earlyBonusEndsAt = o.strOrNull("earlyBonusEndsAt"),
            commissionBase = rates.optDouble("commissionBase", 200.0),
            commissionEarlyBonus = rates.optDouble("commissionEarlyBonus", 50.0),
        )
    }

    /** GET /marketer/commission — the commission ledger (with student display fields). */
    suspend fun listCommission(token: String): List<CommissionRow> {
        // The reply goes through the usual request path, so failures throw before parsing.
        val o = JSONObject(request("GET", "/marketer/commission", token, null))
        // "commissions" is optional; when it is missing, the result is an empty list.
        val arr = o.optJSONArray("commissions")
        // status falls back to "", and amount to 0.0.
        return arr.mapObjects { c ->
            CommissionRow(
                id = c.optString("id"),
                centreName = c.strOrNull("centreName"),
                studentName = c.strOrNull("studentName"),
                studentCode = c.strOrNull("studentCode"),
                levelCode = c.strOrNull("levelCode"),
                amount = c.optDouble("amount", 0.0),
                earlyBonusApplied = c.optBoolean("earlyBonusApplied", false),
                status = c.optString("status"),
                accruedAt = c.strOrNull("accruedAt"),
            )
        }
    }

    // ── Check-in ──
    /**
     * POST /marketer/visits/:id/arrive. `acc` is sent only when non-null and
     * `force` only when true; the response may carry the visit's checklist.
     */
    suspend fun arrive(
        token: String, visitId: String, lat: Double, lng: Double, acc: Double?,
        force: Boolean
    ): ArriveResult {
        // lat and lng are always sent.
        val body = JSONObject().put("lat", lat).put("lng", lng)
        if (acc != null) body.put("acc", acc)
        // force is sent only when true, so false never appears in the body.
        if (force) body.put("force", true)
        // The visit id is part of the path.
        val o = JSONObject(request("POST", "/marketer/visits/$visitId/arrive", token, body))
        // arrived and verified default to false. A checklist is parsed only when the reply
        // contains a checklist object.
        return ArriveResult(
            arrived = o.optBoolean("arrived", false),
            verified = o.optBoolean("verified", false),
            distanceM = o.numOrNull("distanceM"),
            message = o.strOrNull("message"),
            checklist = o.optJSONObject("checklist")?.let { parseChecklist(it) },
        )
    }

    // ── Checklist ──
    suspend fun getChecklist(token: String, visitId: String): Checklist =
        parseChecklist(JSONObject(request("GET", "/marketer/visits/$visitId/checklist", token, null)))

    /**
     * POST …/checklist/:itemId/check | /uncheck — turn ONE item on/off and return
     * the fresh [Checklist] from the response. [check] `true` →
     * `/check`, `false` → `/uncheck`.
     */
    suspend fun setChecklistItem(
        token: String, visitId: String, itemId: String, check: Boolean,
        notify401: Boolean = true
    ): Checklist {
        // Chooses the last path segment: true gives "/check" and false gives "/uncheck".
        val action = if (check) "check" else "uncheck"
        // Sent as a POST with "{}" as the body, and notify401 is passed through.
        val o = JSONObject(request(
            "POST", "/marketer/visits/$visitId/checklist/$itemId/$action", token,
            null, notify401,
        ))
        // The reply is the updated checklist, so callers can replace their copy instead of
        // patching it.
        return parseChecklist(o)
    }

    /**
     * Used by getChecklist, setChecklistItem and arrive. A missing items array gives an empty
     * list, and isRequired defaults to true when absent.
     */
    private fun parseChecklist(o: JSONObject): Checklist = Checklist(
        visitId = o.optString("visitId"),
        visitStatus = o.optString("visitStatus"),
        arrivedAt = o.strOrNull("arrivedAt"),
        arrivalVerified = if (o.isNull("arrivalVerified")) null else o.optBoolean("arrivalVerified"),
        items = o.optJSONArray("items").mapObjects { i ->
            ChecklistItem(
                id = i.optString("id"),
                seq = i.optInt("seq"),
                label = i.optString("label"),
                isRequired = i.optBoolean("isRequired", true),
                checkedAt = i.strOrNull("checkedAt"),
            )
        },
    )
}


// ── internal JSON helpers ──────────
internal fun JSONObject.strOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null
/**
 * Returns null for an absent key, for JSON null, or for a value optDouble cannot read as a number.
 * For example, "abc" gives NaN, which becomes null.
 */
internal fun JSONObject.numOrNull(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/** Map each object of a JSON array through [block], or empty when the array is null. */
internal inline fun <T> JSONArray?.mapObjects(block: (JSONObject) -> T): List<T> {
  // A null array gives an empty list, so optJSONArray results can be passed straight in.
  if (this == null) return emptyList()
  // getJSONObject throws JSONException if any element is not an object.
  return (0 until length()).map { block(getJSONObject(it)) }
}

/**
 * Returns null when the key is absent. name falls back to "" and distanceKm to 0.0.
 */
internal fun JSONObject.nearPtOrNull(key: String): NearPt? =
  optJSONObject(key)?.let { NearPt(it.optString("name"), it.optDouble("distanceKm", 0.0)) }

/**
 * Returns null when the object is absent or either coordinate is not numeric. For example,
 * {"lat":7.1} alone gives null.
 */
internal fun JSONObject.homeOrNull(key: String): Home? =
  optJSONObject(key)?.let { h ->
    val lat = h.numOrNull("lat"); val lng = h.numOrNull("lng")
    // label is null when it is missing or empty.
    if (lat != null && lng != null) Home(lat, lng, h.strOrNull("label")) else null
  }

/**
 * Returns null when the object is absent. Both flags default to false.
 */
internal fun JSONObject.vehicleOrNull(key: String): VehicleStatus? =
  optJSONObject(key)?.let { VehicleStatus(it.optBoolean("hasOwnVehicle"), it.optBoolean("found")) }

// PC prospect → JSON body with its 6 known keys; missing values are sent as JSON null.
internal fun PcProspect.toJson(): JSONObject = JSONObject().apply {
  // centreName is put as is, with no null substitute.
  put("centreName", centreName)
  // org.json's put with a null value removes the key, so JSONObject.NULL is used to keep each key
  // in the body.
  put("localName", localName ?: JSONObject.NULL)
  put("town", town ?: JSONObject.NULL)
  put("address", address ?: JSONObject.NULL)
  put("publicPhone", publicPhone ?: JSONObject.NULL)
  put("publicEmail", publicEmail ?: JSONObject.NULL)
}
