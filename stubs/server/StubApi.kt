// Stands in for the marketer REST API server's data and rules, which can't be had here:
// the stub marketer API's state and handlers (served by StubServer, which calls dispatch one
// request at a time). Seeded from stubs/seed.json; day offsets there count from today.
package lk.cambridgecouncil.marketer.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class StubApi(seed: JSONObject) {
    private val today = LocalDate.now()
    private val marketers = objs(seed.getJSONArray("marketers"))
    private val areas = objs(seed.getJSONArray("areas"))
    private val places = objs(seed.getJSONArray("places"))
    private val centres = objs(seed.getJSONArray("centres"))
    private val ptQueue = objs(seed.getJSONArray("ptQueue")).toMutableList()
    private val pcQueue = objs(seed.getJSONArray("pcQueue"))
    private val template = objs(seed.getJSONArray("checklistTemplate"))
    private val rateCard = seed.getJSONObject("rateCard")
    private val commissions = objs(seed.getJSONArray("commissions"))
    private val speeds = seed.getJSONObject("speedsKmh")
    private val arriveRadiusM = seed.getDouble("arriveRadiusM")
    private val needsVisitAfterDays = seed.getLong("needsVisitAfterDays")
    private val routes = mutableListOf<JSONObject>()
    private val visits = mutableListOf<JSONObject>()
    private val registrations = mutableListOf<JSONObject>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val gpsBatches = mutableMapOf<String, MutableSet<Int>>()   // route id -> batchSeqs received
    private val gpsLastPoint = mutableMapOf<String, JSONObject>()     // route id -> last point received
    private val orders = mutableMapOf<String, JSONObject>()            // MPGS order id -> registration
    private val agreementFiles = mutableMapOf<String, ByteArray>()     // registration id -> photo
    private var lastId = 100

    private fun day(offset: Long) = today.plusDays(offset).toString()
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun next(prefix: String) = "$prefix-${++lastId}"
    private fun JSONObject.owner() = getString("marketer")
    private fun mine(list: List<JSONObject>, me: JSONObject) = list.filter { it.owner() == me.owner() }
    private fun <T> found(x: T?, what: String): T = x ?: throw Fail(404, "$what not found")

    init {
        marketers.forEach { it.put("marketer", it.getString("username")).put("startDate", day(it.getLong("startDayOffset"))) }
        centres.forEach { c ->
            c.put("assignedAt", day(c.getLong("assignedDayOffset")))
            if (c.has("lastVisitDayOffset")) c.put("lastVisitAt", day(c.getLong("lastVisitDayOffset")))
        }
        commissions.forEach { it.put("accruedAt", day(it.getLong("accruedDayOffset"))) }
        objs(seed.getJSONArray("visits")).forEach { visits += it.put("visitDate", day(it.getLong("dayOffset"))) }
        for (r in objs(seed.getJSONArray("routes"))) {
            val me = marketers.first { it.owner() == r.owner() }
            val area = areas.first { it.getString("name") == r.getString("area") }
            val stops = objs(r.getJSONArray("stops")).map { s ->
                copy(places.first { it.getString("placeId") == s.getString("placeId") }).put("visitId", s.getString("visitId"))
            }
            val route = newRoute(me, JSONObject().put("routeDate", day(r.getLong("dayOffset")))
                .put("areaName", area.getString("name")).put("centerLat", area.getDouble("lat")).put("centerLng", area.getDouble("lng"))
                .put("radiusKm", r.getDouble("radiusKm")).put("fareAmount", r.opt("fareAmount")).put("fareNotes", r.opt("fareNotes"))
                .put("stops", jarr(stops)), r.getString("id"))
            route.put("status", r.getString("status")).put("gpsKm", r.opt("gpsKm")).put("endReason", r.opt("endReason"))
            for (s in objs(r.getJSONArray("stops")).filter { it.str("visitStatus") == "VISITED" }) {
                val v = visits.first { it.getString("id") == s.getString("visitId") }
                val checked = JSONObject().also { c -> template.forEach { c.put(it.getString("id"), "${v.getString("visitDate")}T10:00:00Z") } }
                v.put("status", "VISITED").put("arrivedAt", "${v.getString("visitDate")}T09:55:00Z")
                    .put("arrivalVerified", true).put("arrivalDistanceM", 20).put("checked", checked)
            }
        }
        objs(seed.getJSONArray("registrations")).forEach { registrations += it.put("createdAt", day(it.getLong("createdDayOffset"))) }
    }

    /** One request: [path] is below /api/v1; answers a JSONObject, or a String of HTML. */
    fun dispatch(method: String, path: String, q: Map<String, String>, token: String?, b: JSONObject, base: String): Any {
        val r = Match(method, path.trim('/').split('/'))
        if (r.on("POST auth/marketer-login")) return login(b)
        if (r.on("GET mpgs/checkout")) return checkoutPage(q, base)
        if (r.on("GET mpgs/return")) return checkoutReturn(q)
        val me = tokens[token] ?: throw Fail(401, "Not signed in")
        return when {
            r.on("POST marketer/routes/suggest-places") -> suggest(b)
            r.on("POST marketer/routes/plan") -> plan(me, b)
            r.on("GET marketer/routes/home") -> home(me)
            r.on("PUT marketer/routes/home") -> home(me.put("home", JSONObject()
                .put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng")).put("label", b.str("label"))))
            r.on("POST marketer/routes") -> saveRoute(me, b)
            r.on("GET marketer/routes") -> JSONObject().put("routes", jarr(mine(routes, me)
                .filter { inRange(it.getString("routeDate"), q) }.sortedBy { it.getString("routeDate") }.map { routeSummary(it) }))
            r.on("GET marketer/routes/*") -> routeJson(route(me, r.id))
            r.on("POST marketer/routes/*/start") -> routeJson(route(me, r.id).put("status", "IN_PROGRESS").put("startedAt", now()))
            r.on("POST marketer/routes/*/finish") -> finish(route(me, r.id), b)
            r.on("POST marketer/routes/*/cancel") -> cancel(route(me, r.id))
            r.on("POST marketer/routes/*/gps") -> gps(route(me, r.id), b)
            r.on("GET marketer/visits") -> JSONObject().put("visits", jarr(mine(visits, me)
                .filter { inRange(it.getString("visitDate"), q) }.sortedBy { it.getString("visitDate") }.map { copy(it) }))
            r.on("POST marketer/visits/*/arrive") -> arrive(visit(me, r.id), b)
            r.on("GET marketer/visits/*/checklist") -> checklist(visit(me, r.id))
            r.on("POST marketer/visits/*/checklist/*/check") -> check(visit(me, r.id), r.ids[1], true)
            r.on("POST marketer/visits/*/checklist/*/uncheck") -> check(visit(me, r.id), r.ids[1], false)
            r.on("POST marketer/visits/*/visited") -> copy(visit(me, r.id).put("status", "VISITED"))
            r.on("GET marketer/registrations") -> JSONObject().put("registrations", jarr(mine(registrations, me).map { regJson(it) }))
            r.on("POST marketer/registrations") -> createRegistration(me, b)
            r.on("GET marketer/registrations/*") -> regJson(reg(me, r.id))
            r.on("POST marketer/registrations/*/match") -> match(reg(me, r.id), b)
            r.on("POST marketer/registrations/*/pt-prospects") -> regJson(reg(me, r.id).also {
                it.getJSONArray("teachers").put(teacher(next("t"), b))
            })
            r.on("POST marketer/registrations/*/ict-order") -> ictOrder(reg(me, r.id), b)
            r.on("POST marketer/registrations/*/ict-order/payment") -> copy(ict(reg(me, r.id)).put("paymentStatus", b.getString("status"))
                .put("paymentProvider", b.getString("provider")).put("paymentRef", b.str("paymentRef")).put("paidAt", now()))
            r.on("POST marketer/registrations/*/ict-order/mpgs-session") -> mpgsSession(reg(me, r.id), base)
            r.on("POST marketer/registrations/*/agreement") -> agreement(reg(me, r.id), b)
            r.on("POST marketer/registrations/*/submit") -> regJson(reg(me, r.id).put("status", "SUBMITTED").put("submittedAt", now()))
            r.on("GET marketer/queues/pt") -> JSONObject().put("teachers", jarr(ptQueue.map { copy(it) }))
            r.on("GET marketer/queues/pc") -> JSONObject().put("centres", jarr(pcQueue.map { copy(it) }))
            r.on("POST marketer/pt-prospects") -> queuePt(me, b)
            r.on("GET marketer/rate-card") -> copy(rateCard).put("canEdit", me.optBoolean("canEdit"))
            r.on("PUT admin/marketer/rate-card") -> updateRateCard(me, b)
            r.on("GET marketer/my-centres") -> JSONObject().put("centres", jarr(mine(centres, me).map { myCentre(it) }))
            r.on("GET marketer/commission") -> JSONObject().put("commissions", jarr(mine(commissions, me)
                .sortedByDescending { it.getString("accruedAt") }.map { commissionRow(it) }))
            r.on("GET marketer/commission/summary") -> commissionSummary(me)
            else -> throw Fail(404, "No such endpoint: $method $path")
        }
    }

    /** Matches a "METHOD a/b/c" pattern (a "*" segment matches any, landing in [ids]) against the request. */
    private class Match(val method: String, val segs: List<String>) {
        var ids = listOf<String>()
        val id get() = ids[0]
        fun on(pattern: String): Boolean {
            val (m, p) = pattern.split(' '); val ps = p.split('/')
            if (m != method || ps.size != segs.size || ps.indices.any { ps[it] != "*" && ps[it] != segs[it] }) return false
            ids = ps.indices.filter { ps[it] == "*" }.map { segs[it] }
            return true
        }
    }

    private fun inRange(date: String, q: Map<String, String>) = date >= (q["from"] ?: "") && date <= (q["to"] ?: "9999")
    private fun route(me: JSONObject, id: String) = found(mine(routes, me).find { it.getString("id") == id }, "Route $id")
    private fun visit(me: JSONObject, id: String) = found(mine(visits, me).find { it.getString("id") == id }, "Visit $id")
    private fun reg(me: JSONObject, id: String) = found(mine(registrations, me).find { it.getString("id") == id }, "Registration $id")
    private fun ict(reg: JSONObject) = reg.optJSONObject("ictOrder") ?: throw Fail(400, "This registration has no ICT order yet")

    // ── Auth ──
    private fun login(b: JSONObject): JSONObject {
        val m = marketers.find { it.getString("username") == b.str("username") && it.getString("password") == b.str("password") }
            ?: throw Fail(401, "Wrong username or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = m
        return JSONObject().put("access_token", token).put("user", JSONObject().put("staffMemberId", m.opt("staffMemberId"))
            .put("username", m.getString("username")).put("fullName", m.getString("fullName")))
    }

    // ── Route planner ──
    private fun suggest(b: JSONObject): JSONObject {
        val name = b.getString("areaName").trim()
        val radius = b.getDouble("radiusKm")
        val out = JSONObject().put("mode", b.optString("type")).put("radiusKm", radius)
        val area = areas.find { it.getString("name").equals(name, ignoreCase = true) }
            ?: return out.put("available", false).put("reason", "Unknown area \"$name\"; known areas: ${areas.joinToString { it.getString("name") }}")
        fun near(list: List<JSONObject>, from: JSONObject, within: Double) =
            list.filter { it.has("lat") }.map { it to round(km(from, it), 2) }.filter { it.second <= within }.sortedBy { it.second }
        fun nearPt(o: JSONObject) = near(ptQueue, o, NEAR_PT_KM).firstOrNull()?.let { (t, d) ->
            JSONObject().put("name", t.getString("fullName")).put("distanceKm", d)
        }
        val inside = near(places, area, radius)
        val suggestions = inside.map { (p, d) ->
            copy(p).put("distanceKm", d).put("source", "PLACES").put("nearPt", nearPt(p))
                .put("rationale", "${p.getString("category").lowercase()} $d km from ${area.getString("name")} centre")
                .put("existingVisitId", openStop(p.str("placeId"), p.getString("stopName"))?.second?.getString("visitId"))
        }
        val excluded = places.filter { it.getString("area") == area.getString("name") && inside.none { (p, _) -> p === it } }.map {
            JSONObject().put("stopName", it.getString("stopName")).put("address", it.str("address"))
                .put("reason", "${round(km(area, it), 2)} km away, outside the ${radius} km radius")
        }
        val pts = near(ptQueue, area, radius).map { (t, d) ->
            JSONObject().put("ptId", t.getString("id")).put("name", t.getString("fullName")).put("town", t.str("town"))
                .put("lat", t.getDouble("lat")).put("lng", t.getDouble("lng")).put("distanceKm", d)
        }
        val nearby = near(centres, area, radius).map { (c, d) ->
            JSONObject().put("stopName", c.getString("centreName")).put("category", "CENTRE").put("address", c.str("town"))
                .put("lat", c.getDouble("lat")).put("lng", c.getDouble("lng")).put("distanceKm", d).put("source", "EXISTING")
                .put("existingCentreId", c.getString("centreId")).put("nearPt", nearPt(c))
                .put("reason", "Existing centre with ${c.getInt("studentCount")} students")
        }
        return out.put("available", true).put("center", JSONObject().put("lat", area.getDouble("lat"))
            .put("lng", area.getDouble("lng")).put("formattedAddress", area.getString("formattedAddress")))
            .put("suggestions", jarr(suggestions)).put("existingPts", jarr(pts)).put("nearby", jarr(nearby)).put("excluded", jarr(excluded))
    }

    /** The stop of an open route holding this place (by placeId or name), with its route. */
    private fun openStop(placeId: String?, name: String): Pair<JSONObject, JSONObject>? {
        for (r in routes.filter { it.getString("status") in OPEN }) for (s in objs(r.getJSONArray("stops")))
            if ((placeId != null && placeId == s.str("placeId")) || name.equals(s.getString("stopName"), ignoreCase = true)) return r to s
        return null
    }

    /** Given start, else the stored home, else the area centre. */
    private fun startOf(me: JSONObject, b: JSONObject): JSONObject = when {
        b.has("startLat") && b.has("startLng") -> JSONObject().put("lat", b.getDouble("startLat"))
            .put("lng", b.getDouble("startLng")).put("label", b.str("startLabel") ?: "Start")
        me.has("home") -> copy(me.getJSONObject("home"))
        else -> JSONObject().put("lat", b.getDouble("centerLat")).put("lng", b.getDouble("centerLng")).put("label", "Area centre")
    }

    /** Sets seq, legKm and legDurationMin on [stops] in their order from [start]; returns the trip figures. */
    private fun legs(start: JSONObject, stops: List<JSONObject>, mode: String): JSONObject {
        val speed = speeds.optDouble(mode.uppercase(), speeds.getDouble("DEFAULT"))
        var prev = start; var total = 0.0
        stops.forEachIndexed { i, s ->
            val k = km(prev, s); total += k; prev = s
            s.put("seq", i + 1).put("legKm", round(k, 2)).put("legDurationMin", round(k / speed * 60, 1))
        }
        return JSONObject().put("plannedKm", round(total, 2)).put("plannedDurationMin", round(total / speed * 60, 1))
            .put("polyline", encodePolyline(listOf(start) + stops)).put("travelMode", mode)
    }

    private fun plan(me: JSONObject, b: JSONObject): JSONObject {
        val start = startOf(me, b)
        val left = objs(b.getJSONArray("stops")).toMutableList()
        val ordered = mutableListOf<JSONObject>()
        while (left.isNotEmpty()) left.minBy { km(ordered.lastOrNull() ?: start, it) }.let { left.remove(it); ordered += it }
        return legs(start, ordered, me.getString("travelMode")).put("orderedStops", jarr(ordered)).put("start", start)
            .put("homeLegKm", ordered.firstOrNull()?.getDouble("legKm")).put("vehicle", vehicle(me))
    }

    private fun vehicle(me: JSONObject) = JSONObject().put("found", me.has("vehicle"))
        .put("hasOwnVehicle", me.optJSONObject("vehicle")?.optBoolean("hasOwnVehicle") ?: false)

    private fun home(me: JSONObject) = JSONObject().put("home", me.optJSONObject("home"))
        .put("travelMode", me.getString("travelMode")).put("vehicle", vehicle(me))

    private fun saveRoute(me: JSONObject, b: JSONObject): JSONObject {
        val conflicts = objs(b.getJSONArray("stops")).mapNotNull { s ->
            openStop(s.str("placeId"), s.getString("stopName"))?.let { (r, _) ->
                val who = marketers.first { it.owner() == r.owner() }.getString("fullName")
                JSONObject().put("stopName", s.getString("stopName"))
                    .put("reason", "already a stop of $who's ${r.getString("status")} route on ${r.getString("routeDate")} (${r.getString("areaName")})")
            }
        }
        if (conflicts.isNotEmpty()) throw Fail(409, "Some places are already taken", JSONObject().put("conflicts", jarr(conflicts)))
        return routeJson(newRoute(me, b))
    }

    /** Stores a PLANNED route from a save body, with a PLANNED visit per stop. */
    private fun newRoute(me: JSONObject, b: JSONObject, id: String = next("route")): JSONObject {
        val date = LocalDate.parse(b.getString("routeDate").take(10)).toString()
        val stops = objs(b.getJSONArray("stops")).map { s ->
            val place = places.find { it.getString("placeId") == s.str("placeId") }
            val v = JSONObject().put("id", s.str("visitId") ?: next("visit")).put("marketer", me.owner()).put("routeId", id)
                .put("visitDate", date).put("targetType", if (s.str("category") == "SCHOOL") "PT" else "PC")
                .put("targetName", s.getString("stopName")).put("contactPhone", place?.str("phone")).put("address", s.str("address"))
                .put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")).put("status", "PLANNED")
            visits += v
            JSONObject().put("visitId", v.getString("id")).put("stopName", s.getString("stopName")).put("category", s.str("category"))
                .put("address", s.str("address")).put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")).put("placeId", s.str("placeId"))
        }
        val route = legs(startOf(me, b), stops, b.str("travelMode") ?: me.getString("travelMode"))
        stops.forEach { it.put("id", "$id-s${it.getInt("seq")}") }
        route.put("id", id).put("marketer", me.owner()).put("routeDate", date).put("status", "PLANNED").put("requiresAuthorization", false)
            .put("areaName", b.getString("areaName")).put("district", areas.find { it.getString("name").equals(b.getString("areaName"), true) }?.str("district"))
            .put("center", JSONObject().put("lat", b.getDouble("centerLat")).put("lng", b.getDouble("centerLng")))
            .put("radiusKm", b.getDouble("radiusKm")).put("fareAmount", b.opt("fareAmount")).put("fareNotes", b.str("fareNotes"))
            .put("stops", jarr(stops))
        routes += route
        return route
    }

    /** The route with each stop's visit state. */
    private fun routeJson(r: JSONObject): JSONObject = copy(r).also { o ->
        for (s in objs(o.getJSONArray("stops"))) {
            val v = visits.first { it.getString("id") == s.getString("visitId") }
            s.put("visitStatus", v.getString("status")).put("contactPhone", v.str("contactPhone")).put("registrationId", v.str("registrationId"))
                .put("arrivedAt", v.str("arrivedAt")).put("arrivalVerified", v.opt("arrivalVerified")).put("arrivalDistanceM", v.opt("arrivalDistanceM"))
                .put("checklistTotal", template.size).put("checklistDone", v.optJSONObject("checked")?.length() ?: 0)
        }
    }

    private fun routeSummary(r: JSONObject) = routeJson(r).also { o ->
        val stops = objs(o.remove("stops") as JSONArray)
        o.put("stopCount", stops.size).put("visitedCount", stops.count { it.getString("visitStatus") == "VISITED" })
    }

    private fun finish(r: JSONObject, b: JSONObject): JSONObject {
        val reason = b.getString("endReason")
        r.put("status", if (reason.contains("CANCEL", ignoreCase = true)) "CANCELLED" else "COMPLETED")
            .put("endReason", reason).put("finishedAt", now())
        if (b.has("fareAmount")) r.put("fareAmount", b.getDouble("fareAmount"))
        if (b.has("fareNotes")) r.put("fareNotes", b.str("fareNotes"))
        return routeJson(r)
    }

    private fun cancel(r: JSONObject): JSONObject {
        r.put("status", "CANCELLED")
        visits.filter { it.str("routeId") == r.getString("id") && it.getString("status") == "PLANNED" }.forEach { it.put("status", "CANCELLED") }
        return routeJson(r)
    }

    private fun gps(r: JSONObject, b: JSONObject): JSONObject {
        val points = objs(b.getJSONArray("points"))
        if (gpsBatches.getOrPut(r.getString("id")) { mutableSetOf() }.add(b.getInt("batchSeq"))) {
            // The leg from the last point of the batch before joins this one's first point.
            val legs = listOfNotNull(gpsLastPoint[r.getString("id")]) + points
            r.put("gpsKm", round(r.optDouble("gpsKm", 0.0) + legs.zipWithNext { a, c -> km(a, c) }.sum(), 3))
            points.lastOrNull()?.let { gpsLastPoint[r.getString("id")] = it }
        }
        return JSONObject().put("gpsKm", r.optDouble("gpsKm", 0.0))
    }

    // ── Check-in ──
    private fun arrive(v: JSONObject, b: JSONObject): JSONObject {
        val m = km(b, v) * 1000
        val ok = m <= arriveRadiusM
        val far = if (m >= 1000) String.format(Locale.US, "%.1f km", m / 1000) else "${Math.round(m)} m"
        val out = JSONObject().put("distanceM", Math.round(m))
        if (!ok && !b.optBoolean("force")) return out.put("arrived", false).put("verified", false)
            .put("message", "You are $far from ${v.getString("targetName")}")
        v.put("arrivedAt", now()).put("arrivalVerified", ok).put("arrivalDistanceM", Math.round(m))
        return out.put("arrived", true).put("verified", ok).put("checklist", checklist(v))
            .put("message", if (ok) null else "Arrival recorded $far from ${v.getString("targetName")}, not verified")
    }

    private fun checklist(v: JSONObject): JSONObject {
        val done = v.optJSONObject("checked") ?: JSONObject()
        return JSONObject().put("visitId", v.getString("id")).put("visitStatus", v.getString("status"))
            .put("arrivedAt", v.str("arrivedAt")).put("arrivalVerified", v.opt("arrivalVerified"))
            .put("items", jarr(template.map { copy(it).put("checkedAt", done.str(it.getString("id"))) }))
    }

    private fun check(v: JSONObject, itemId: String, on: Boolean): JSONObject {
        found(template.find { it.getString("id") == itemId }, "Checklist item $itemId")
        val done = v.optJSONObject("checked") ?: JSONObject().also { v.put("checked", it) }
        if (!on) done.remove(itemId) else if (!done.has(itemId)) done.put(itemId, now())
        if (template.all { !it.optBoolean("isRequired", true) || done.has(it.getString("id")) }) v.put("status", "VISITED")
        return checklist(v)
    }

    // ── Registrations and queues ──
    private fun regJson(r: JSONObject): JSONObject {
        val n = r.getJSONArray("teachers").length()
        return copy(r).put("ptCount", n).put("matchState", if (n == 0) "UNMATCHED" else "MATCHED").put("hasAgreement", r.has("agreement"))
    }

    private fun teacher(id: String, b: JSONObject) = JSONObject().put("id", id).put("fullName", b.getString("fullName"))
        .put("mobileNo", b.str("mobileNo")).put("subjects", b.str("subjects"))

    private fun createRegistration(me: JSONObject, b: JSONObject): JSONObject {
        val pc = b.getJSONObject("pc")
        if (pc.str("centreName").isNullOrBlank()) throw Fail(400, "centreName is required")
        val reg = JSONObject().put("id", next("reg")).put("marketer", me.owner()).put("status", "DRAFT")
            .put("pc", pc).put("teachers", JSONArray()).put("createdAt", now())
        b.str("visitId")?.let { vid -> visit(me, vid).put("registrationId", reg.getString("id")); reg.put("visitId", vid) }
        registrations += reg
        return JSONObject().put("registration", regJson(reg))
    }

    private fun match(reg: JSONObject, b: JSONObject): JSONObject {
        val t = found(ptQueue.find { it.getString("id") == b.getString("ptProspectId") }, "Queued teacher")
        ptQueue.remove(t)
        reg.getJSONArray("teachers").put(teacher(t.getString("id"), t))
        return regJson(reg)
    }

    private fun ictOrder(reg: JSONObject, b: JSONObject): JSONObject {
        val o = reg.optJSONObject("ictOrder") ?: JSONObject().put("paymentStatus", "UNPAID").also { reg.put("ictOrder", it) }
        for (k in listOf("itemTvBox", "itemCamera", "qty", "amount")) o.put(k, b.get(k))
        return copy(o)
    }

    private fun agreement(reg: JSONObject, b: JSONObject): JSONObject {
        val bytes = Base64.getDecoder().decode(b.getString("fileBase64"))
        agreementFiles[reg.getString("id")] = bytes
        reg.put("agreement", JSONObject().put("fileName", b.getString("fileName")).put("mimeType", b.str("mimeType"))
            .put("sizeBytes", bytes.size).put("uploadedAt", now()))
        return regJson(reg)
    }

    private fun queuePt(me: JSONObject, b: JSONObject): JSONObject {
        val t = teacher(next("pt"), b).put("queuedAt", now()).put("marketer", me.owner())
        b.str("visitId")?.let { vid ->
            val v = visit(me, vid)
            t.put("visitId", vid).put("lat", v.opt("lat")).put("lng", v.opt("lng"))
        }
        ptQueue += t
        return JSONObject().put("teacher", copy(t))
    }

    // ── MPGS hosted checkout (the page the app's WebView shows) ──
    private fun mpgsSession(reg: JSONObject, base: String): JSONObject {
        val orderId = next("ORD")
        ict(reg).put("mpgsOrderId", orderId)
        orders[orderId] = reg
        return JSONObject().put("orderId", orderId).put("checkoutUrl", "$base/mpgs/checkout?orderId=$orderId")
            .put("returnUrlPrefix", "$base/mpgs/return")
    }

    /**
     * Pay and Cancel here are plain links back to the return URL, and there is no card entry; the
     * MPGS hosted checkout, by contrast, collects the payer's card details before returning.
     */
    private fun checkoutPage(q: Map<String, String>, base: String): String {
        val id = q["orderId"] ?: ""
        val amount = ict(found(orders[id], "Order $id")).getDouble("amount")
        val back = "$base/mpgs/return?orderId=$id"
        return page("Pay LKR ${String.format(Locale.US, "%.2f", amount)} (order $id)",
            "<p><a id=\"pay\" href=\"$back&result=SUCCESS\">Pay</a></p><p><a id=\"cancel\" href=\"$back&result=CANCEL&cancelled=1\">Cancel</a></p>")
    }

    private fun checkoutReturn(q: Map<String, String>): String {
        val id = q["orderId"] ?: ""
        val reg = found(orders[id], "Order $id")
        if (q["result"] != "SUCCESS") return page("Payment cancelled", "")
        ict(reg).put("paymentStatus", "PAID").put("paymentProvider", "MPGS").put("paymentRef", id).put("paidAt", now())
        return page("Payment received", "")
    }

    private fun page(title: String, body: String) = "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    // ── Money ──
    private fun updateRateCard(me: JSONObject, b: JSONObject): JSONObject {
        if (!me.optBoolean("canEdit")) throw Fail(403, "Only an administrator may change the rate card")
        for (k in b.keys()) if (rateCard.has(k)) rateCard.put(k, b.get(k))
        return copy(rateCard).put("canEdit", true)
    }

    private fun myCentre(c: JSONObject): JSONObject {
        val days = c.str("lastVisitAt")?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), today) }
        return copy(c).put("daysSinceVisit", days).put("needsVisit", days == null || days > needsVisitAfterDays)
            .put("earnedTotal", commissions.filter { it.getString("centreId") == c.getString("centreId") }.sumOf { it.getDouble("amount") })
    }

    private fun commissionRow(c: JSONObject) =
        copy(c).put("centreName", centres.find { it.getString("centreId") == c.getString("centreId") }?.str("centreName"))

    private fun commissionSummary(me: JSONObject): JSONObject {
        val rows = mine(commissions, me)
        val o = JSONObject()
        for (status in listOf("PENDING", "APPROVED", "PAID")) {
            val these = rows.filter { it.getString("status") == status }
            o.put("${status.lowercase()}Count", these.size).put("${status.lowercase()}Amount", these.sumOf { it.getDouble("amount") })
        }
        val month = today.toString().take(7)
        val bonusEnds = LocalDate.parse(me.getString("startDate")).plusMonths(rateCard.getLong("earlyBonusMonths"))
        val rates = JSONObject()
        for (k in listOf("commissionBase", "commissionEarlyBonus", "earlyBonusMonths", "clawbackDays")) rates.put(k, rateCard.get(k))
        return o.put("thisMonthAmount", rows.filter { it.getString("accruedAt").startsWith(month) }.sumOf { it.getDouble("amount") })
            .put("earlyBonusActive", today.isBefore(bonusEnds)).put("earlyBonusEndsAt", bonusEnds.toString()).put("rates", rates)
    }

    companion object {
        val OPEN = setOf("PLANNED", "IN_PROGRESS")
        const val NEAR_PT_KM = 2.0
    }
}
