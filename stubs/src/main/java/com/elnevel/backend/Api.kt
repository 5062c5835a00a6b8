// Stands in for the NeoTrack server's API: one function per request the app sends, each answering from Backend's state.
package com.elnevel.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

internal object Api {
    private val b = Backend

    fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
        is Sample -> obj("ti" to v.ti, "lat" to round6(v.lat), "lon" to round6(v.lon), "sp" to v.sp, "di" to v.di, "co" to v.co)
        else -> b.gson.toJsonTree(v)
    }

    private fun round6(x: Double) = Math.round(x * 1e6) / 1e6

    fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, json(v)) } }

    fun ok(message: String, data: Any?) = obj("status" to "success", "code" to "200", "message" to message, "data" to data)

    fun fail(message: String, data: Any? = JsonObject()) = obj("status" to "fail", "code" to "400", "message" to message, "data" to data)

    private fun JsonObject.str(vararg keys: String): String = keys.firstNotNullOfOrNull { k ->
        get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    } ?: ""

    private fun JsonObject.strings(key: String) = getAsJsonArray(key)?.map { it.asString }?.toMutableList() ?: mutableListOf()

    fun answer(method: String, path: String, query: Map<String, String>, auth: String?, body: JsonObject): Answer {
        when ("$method $path") {
            "POST login" -> return Answer(200, loginOtp(body))
            "POST login/phone" -> return Answer(200, loginPassword(body))
            "POST otp" -> return Answer(200, otp(body))
            "GET contactus" -> return Answer(200, ok("", b.seed.contactUs[query["timeZone"]] ?: b.seed.contactUs["default"]))
        }
        if (method == "GET" && path.startsWith("photo/")) return photo(path.removePrefix("photo/").removeSuffix(".png"))
        val a = b.tokens[auth ?: ""]?.let { b.user(it) } ?: return Answer(401, obj("code" to 401))
        val json = when {
            method == "GET" && path == "user/profile" -> profile(a)
            method == "GET" && path == "logout" -> { b.tokens.remove(auth); ok("Logged out successfully", JsonObject()) }
            method == "GET" && path == "user/notification" -> notifications(a)
            method == "GET" && path.startsWith("admin/dashboard/") -> dashboard(a, path.removePrefix("admin/dashboard/"))
            method == "POST" && path == "user/track/new" -> track(a, body, false)
            method == "POST" && path == "admin/track/new" -> track(a, body, true)
            method == "POST" && path == "route/reference" -> reference(body)
            method == "POST" && path == "user/bp/route" -> pbpRoute(body)
            method == "POST" && path == "user/bp" -> saveBoardingPoint(body)
            method == "POST" && path == "vehicle/history" -> history(body)
            method == "PUT" && path == "user/profile/update" -> updateProfile(a, body)
            method == "POST" && path.startsWith("device/") -> device(path.removePrefix("device/"), body)
            else -> return Answer(404, fail("Not found: $method $path"))
        }
        return Answer(200, json)
    }

    private fun payment() = fail("Your subscription has expired. Please make the payment to continue.", obj("doPayment" to true))

    private fun session(a: Account) = ok("Login successful",
        obj("token" to b.newToken(a), "admin" to a.admin, "userid" to a.userid, "name" to a.name, "doPayment" to false))

    private fun otp(body: JsonObject): JsonObject {
        val a = b.account(body.str("mobileNumber")) ?: return fail("This mobile number is not registered")
        if (a.userid !in b.paid) return payment()
        b.sendOtp(a)
        return ok("OTP sent to ${a.mobile}", JsonObject())
    }

    private fun loginOtp(body: JsonObject): JsonObject {
        val a = b.account(body.str("mobileNumber")) ?: return fail("This mobile number is not registered")
        if (a.userid !in b.paid) return payment()
        val code = body.str("otp")
        if (code.isEmpty() || code != b.pendingOtp[a.userid]) return fail("Invalid OTP")
        b.pendingOtp.remove(a.userid)
        return session(a)
    }

    private fun loginPassword(body: JsonObject): JsonObject {
        val a = b.account(body.str("mobileNumber"))
        if (a == null || a.password != body.str("password")) return fail("Invalid mobile number or password")
        if (a.userid !in b.paid) return payment()
        return session(a)
    }

    private fun schoolDetails(s: School?) = s?.let {
        obj("name" to it.name, "showOffTrip" to it.showOffTrip, "show24x7" to it.show24x7, "showRefRoute" to it.showRefRoute,
            "showBP" to it.showBP, "showPinBP" to it.showPinBP, "showPlayback" to it.showPlayback)
    }

    private fun trackers(ids: List<String>) = ids.mapNotNull { b.route(it) }
        .map { obj("clientId" to it.id, "sno" to it.sno, "pno" to it.pno, "name" to it.name) }

    private fun profile(a: Account): JsonObject {
        fun user(name: String, userid: String, address: String, type: String, classStd: String) = obj("name" to name,
            "parentName" to a.name, "phone" to a.phone, "address" to address, "userid" to userid,
            "countryCode" to a.countryCode, "type" to type, "classStd" to classStd)
        val details = if (a.admin) a.schools.mapNotNull { b.school(it) }.map {
            obj("userProfile" to user(it.name, it.userid, it.address, it.type, ""), "schoolDetails" to schoolDetails(it),
                "trackerDetails" to trackers(it.vehicles), "boardingPoints" to listOf<Any>())
        } else a.children.mapNotNull { b.child(it) }.map {
            obj("userProfile" to user(it.name, it.userid, a.address, it.type, it.classStd),
                "schoolDetails" to schoolDetails(b.school(it.school)), "trackerDetails" to trackers(it.routes),
                "boardingPoints" to it.boardingPoints)
        }
        return ok("", obj("userMetaDetails" to details))
    }

    private fun updateProfile(a: Account, body: JsonObject): JsonObject {
        body.str("parentName").takeIf { it.isNotEmpty() }?.let { a.name = it }
        body.str("address").takeIf { it.isNotEmpty() }?.let { a.address = it }
        body.getAsJsonArray("children")?.map { it.asJsonObject }?.forEach { c ->
            val child = b.child(c.str("userid"))?.takeIf { c.str("userid") in a.children } ?: return fail("Unknown child ${c.str("userid")}")
            c.str("name").takeIf { it.isNotEmpty() }?.let { child.name = it }
            if (c.has("classStd")) child.classStd = c.str("classStd")
        }
        return ok("Profile updated successfully", JsonObject())
    }

    private fun unread(a: Account) = a.notifications.count { !it.read }

    private fun notifications(a: Account): JsonObject {
        val list = a.notifications.sortedByDescending { it.minutesAgo }
            .map { obj("msg" to it.msg, "time" to (b.base - (it.minutesAgo * 60_000).toLong()).toString(), "read" to it.read) }
        a.notifications.forEach { it.read = true }
        return ok("", list)
    }

    private fun dashboard(a: Account, schoolId: String): JsonObject {
        val s = b.school(schoolId)?.takeIf { schoolId in a.schools } ?: return fail("No vehicle here", listOf<Any>())
        val now = System.currentTimeMillis()
        val vehicles = s.vehicles.mapNotNull { b.route(it) }.map { r ->
            val t = Trip(r, b.base)
            val samples = t.samples(now)
            val eta = t.eta(now, null).firstOrNull()?.let { obj("covered" to it.first, "time" to it.second.toString()) }
            obj("isDoRefresh" to false, "clientId" to r.id, "badgeCount" to unread(a), "status" to t.status(now), "name" to r.name,
                "location" to samples.last(), "onTripData" to obj("eta" to eta), "distance" to samples.sumOf { it.di.toDouble() },
                "driverNumber" to r.pno, "showCallDriver" to s.showCallDriver)
        }
        return ok("", vehicles)
    }

    private fun zone(id: String): TimeZone = TimeZone.getTimeZone(if (id.isEmpty()) "Asia/Kolkata" else id)

    /** Parent (`user/track/new`) and admin (`admin/track/new`) tracking: the reports after `returnBackKey`. */
    private fun track(a: Account, body: JsonObject, admin: Boolean): JsonObject {
        val userid = body.str("userid", "userId")
        val r = b.route(body.str("vehicleId", "routeId", "clientId")) ?: return fail("Unknown vehicle")
        val key = body.str("returnBackKey").toLongOrNull() ?: -1L
        val fmt = SimpleDateFormat("hh:mm a", Locale.ENGLISH).apply { timeZone = zone(body.str("timeZone")) }
        val now = System.currentTimeMillis()
        val t = Trip(r, b.base)
        val all = t.samples(now)
        val last = all.last()
        val state = t.status(now)
        val onTrip = state == "1" && body.str("offTrip") != "true"
        val fresh = all.filter { it.ti > key }
        val bp = b.child(userid)?.boardingPoints?.lastOrNull()?.takeIf { !admin && t.start != null }
        val legs = t.eta(now, bp?.let { t.along(it.lat, it.lon) })
        val notices = if (!onTrip) listOf() else listOfNotNull(
            obj("msg" to "${r.name} started the trip", "time" to t.start.toString(), "read" to true),
            legs.takeIf { bp != null && it[0].first >= 100 }?.let {
                obj("msg" to "${r.name} reached the boarding point", "time" to it[0].second.toString(), "read" to true)
            })
        val banner = when (state) {
            "1" -> "${r.name} is on trip"
            "3" -> "Trip starts at ${fmt.format(Date(t.start!!))}"
            "4" -> "Trip completed at ${fmt.format(Date(t.end!!))}"
            else -> "Last seen at ${fmt.format(Date(last.ti))}"
        }
        val next = legs.firstOrNull { it.first < 100 } ?: legs.lastOrNull()
        val tracking = obj("clientId" to r.id, "returnBackKey" to last.ti, "status" to if (onTrip) "1" else "2",
            "doRefresh" to "false", "lastContactTime" to last.ti, "userMessage" to if (state == "1") "On trip" else "",
            "hasOnTrip" to (t.start != null), "vehicleStatusMsg" to if (state == "1") "Moving at ${last.sp} km/h" else "Stopped",
            "nextTripMessage" to if (state == "3") "Next trip starts at ${fmt.format(Date(t.start!!))}" else "",
            "etaMessage" to if (onTrip && next != null) fmt.format(Date(next.second)) else "",
            "badgeCount" to unread(a), "offline" to (now - last.ti > 3_000 * (r.frequency.toLongOrNull() ?: 600)),
            "bannerPanel" to obj("message" to banner),
            "etaPanel" to obj("message" to if (onTrip) "" else "ETA is shown once the trip starts"),
            "onTripData" to obj("type" to r.type, "clearRouteData" to "false", "refRouteId" to r.refRouteId,
                "notifications" to notices, "eta" to if (onTrip) legs.map { obj("covered" to it.first, "time" to it.second.toString()) } else listOf(),
                "startTime" to (t.start ?: 0L).toString(), "locations" to if (onTrip) fresh else listOf(),
                "boardingPoint" to obj("loc" to bp)),
            "offTripData" to obj("clearRouteData" to "false", "locations" to if (onTrip) listOf() else fresh))
        val data = obj("userid" to userid, "routeTrackings" to listOf(tracking))
        return ok("", if (admin) data else listOf(data))
    }

    private fun reference(body: JsonObject): JsonObject {
        val r = b.seed.routes.find { it.refRouteId.isNotEmpty() && it.refRouteId == body.str("refRouteId") }
            ?: return fail("Unknown reference route")
        val stops = b.seed.children.filter { r.id in it.routes }.mapNotNull { it.boardingPoints.lastOrNull() }
        return ok("", Trip(r, b.base).reference()).apply { add("stops", json(stops)) }
    }

    private fun pbpRoute(body: JsonObject): JsonObject {
        val r = b.child(body.str("userid"))?.routes?.mapNotNull { b.route(it) }?.firstOrNull { it.refRouteId.isNotEmpty() }
            ?: return fail("No route found for this child")
        return ok("", obj("refRouteId" to r.refRouteId, "refRouteDetails" to Trip(r, b.base).reference()))
    }

    private fun saveBoardingPoint(body: JsonObject): JsonObject {
        val c = b.child(body.str("userid")) ?: return fail("Unknown child")
        val loc = body.getAsJsonObject("location") ?: return fail("No location given")
        val p = Point(loc.str("lat").toDouble(), loc.str("lon").toDouble())
        if (c.boardingPoints.size >= 2) c.boardingPoints[1] = p else c.boardingPoints += p
        return ok("Boarding point saved", obj("boardingPoints" to c.boardingPoints))
    }

    private fun history(body: JsonObject): JsonObject {
        val r = b.route(body.str("clientId")) ?: return fail("Unknown vehicle")
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val from = f.parse(body.str("fromDate")).time
        val to = f.parse(body.str("toDate")).time
        return ok("", Trip(r, b.base).samples(System.currentTimeMillis()).filter { it.ti in from..to })
    }

    /** The device server: settings are read; every other command is recorded for the watch and answered with a message. */
    private fun device(command: String, body: JsonObject): JsonObject {
        val r = b.route(body.str("vehicleId")) ?: return fail("Unknown device", obj("message" to "Unknown device"))
        val message = when (command) {
            "settings" -> return ok("", obj("message" to "Settings of ${r.name}",
                "data" to obj("sos" to r.sos, "contacts" to r.contacts, "dndTimes" to r.dndTimes, "frequency" to r.frequency)))
            "finder" -> "Finder alert sent to ${r.name}"
            "shutdown" -> "Shutdown command sent to ${r.name}"
            "restart" -> "Restart command sent to ${r.name}"
            "heartbeat" -> "Heartbeat received"
            "locationSchedule" -> {
                val s = body.str("frequency").toIntOrNull() ?: return fail("No frequency given", obj("message" to "No frequency given"))
                r.frequency = s.toString()
                "${r.name} will send its location every ${s / 60} minute(s)"
            }
            "dnd" -> { r.dndTimes = body.strings("time"); "Do not disturb times saved for ${r.name}" }
            "sos" -> { r.sos = body.strings("sosPhones"); "SOS numbers saved for ${r.name}" }
            "phonebook" -> {
                r.contacts = body.getAsJsonArray("contacts")?.map { Contact(it.asJsonObject.str("name"), it.asJsonObject.str("phone")) }
                    ?.toMutableList() ?: mutableListOf()
                "Phonebook saved for ${r.name}"
            }
            else -> return fail("Unknown device command $command")
        }
        b.recorded.getOrPut(r.id) { mutableListOf() } += body.deepCopy().apply {
            addProperty("command", command)
            addProperty("recordedAt", System.currentTimeMillis())
        }
        return obj("status" to "success", "code" to "200", "message" to message, "data" to obj("message" to message, "requestId" to body.get("requestId")))
    }

    /** A round avatar in a colour of the user's own. */
    private fun photo(userid: String): Answer {
        if (b.user(userid) == null && b.child(userid) == null && b.school(userid) == null) return Answer(404, fail("No photo"))
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply {
            color = Color.getHSBColor((userid.hashCode() and 0xff) / 255f, 0.5f, 0.85f)
            fillOval(0, 0, 96, 96)
            dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Answer(200, null, out.toByteArray(), "image/png")
    }
}
