// Stands in for the NeoTrack server's tracking: where each vehicle or watch is, computed from its seed path and the clock.
package com.elnevel.backend

import kotlin.math.*

private const val STEP = 5_000L
private const val EARTH = 6_371_000.0

/** One position report, as the app's `Location`: ti epoch ms, sp km/h, di metres since the previous report, co course. */
class Sample(val ti: Long, val lat: Double, val lon: Double, val sp: Int, val di: Float, val co: Int)

fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * EARTH * asin(sqrt(h))
}

fun course(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dl = Math.toRadians(lon2 - lon1)
    val b = Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
    return ((b + 360) % 360).roundToInt()
}

/** A route's trip: it starts `tripStart` minutes after [base] and runs along the path at the route's speed. */
class Trip(val route: Route, base: Long) {
    private val p = route.path
    private val cum = DoubleArray(p.size).also { c ->
        for (i in 1 until p.size) c[i] = c[i - 1] + distance(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1])
    }
    val total = cum.lastOrNull() ?: 0.0
    val start: Long? = route.tripStart?.let { base + (it * 60_000).toLong() }
    val end: Long? = start?.let { it + (total / route.speed * 1000).toLong() }
    private val lastSeen = base - (route.lastSeen * 60_000).toLong()

    /** "1" on trip, "2" no trip today, "3" yet to start, "4" completed. */
    fun status(now: Long) = when {
        start == null -> "2"
        now < start -> "3"
        now < end!! -> "1"
        else -> "4"
    }

    /** Distance along the path covered at [t]. */
    fun covered(t: Long) = if (start == null) 0.0 else ((t - start) / 1000.0 * route.speed).coerceIn(0.0, total)

    /** Time the trip reaches [d] metres along the path. */
    fun timeAt(d: Double) = (start ?: lastSeen) + (d / route.speed * 1000).toLong()

    private fun at(d: Double, ti: Long, prev: Double, sp: Int): Sample {
        var i = 0
        while (i < p.size - 2 && cum[i + 1] < d) i++
        if (p.size == 1) return Sample(ti, p[0][0], p[0][1], 0, 0f, 0)
        val seg = cum[i + 1] - cum[i]
        val f = if (seg > 0) ((d - cum[i]) / seg).coerceIn(0.0, 1.0) else 0.0
        val lat = p[i][0] + f * (p[i + 1][0] - p[i][0])
        val lon = p[i][1] + f * (p[i + 1][1] - p[i][1])
        return Sample(ti, lat, lon, sp, (d - prev).toFloat(), course(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1]))
    }

    /** Every report the device has sent up to [now]: the trip so far, or, without a running trip, its last positions. */
    fun samples(now: Long): List<Sample> {
        if (start == null || now < start) {
            val pts = if (start == null) p else p.take(1)
            return pts.mapIndexed { i, q ->
                val ti = lastSeen - (pts.size - 1 - i) * 60_000L
                if (i == 0) Sample(ti, q[0], q[1], 0, 0f, 0) else {
                    val o = pts[i - 1]
                    val di = distance(o[0], o[1], q[0], q[1])
                    Sample(ti, q[0], q[1], (di / 60 * 3.6).roundToInt(), di.toFloat(), course(o[0], o[1], q[0], q[1]))
                }
            }
        }
        val out = ArrayList<Sample>()
        val stop = min(now, end!!)
        var prev = 0.0
        var t: Long = start
        val moving = (route.speed * 3.6).roundToInt()
        while (t <= stop) {
            val d = covered(t)
            out += at(d, t, prev, if (d < total) moving else 0)
            prev = d
            t += STEP
        }
        if (now >= end && out.last().ti < end) out += at(total, end, prev, 0)
        return out
    }

    /** The planned route, a point every 50 m, timed by the trip's schedule; none while no path is recorded. */
    fun reference(): List<Sample> {
        if (p.isEmpty()) return listOf()
        val ds = generateSequence(0.0) { it + 50 }.takeWhile { it < total }.toList() + total
        return ds.mapIndexed { i, d -> at(d, timeAt(d), if (i == 0) d else ds[i - 1], (route.speed * 3.6).roundToInt()) }
    }

    /** Distance along the path of the point on it nearest to (lat, lon). */
    fun along(lat: Double, lon: Double): Double {
        var best = Double.MAX_VALUE
        var res = 0.0
        val kx = cos(Math.toRadians(lat)) * 111_320
        for (i in 0 until p.size - 1) {
            val ax = (p[i][1] - lon) * kx
            val ay = (p[i][0] - lat) * 110_540
            val dx = (p[i + 1][1] - p[i][1]) * kx
            val dy = (p[i + 1][0] - p[i][0]) * 110_540
            val len2 = dx * dx + dy * dy
            val f = if (len2 > 0) (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0) else 0.0
            val ex = ax + f * dx
            val ey = ay + f * dy
            if (ex * ex + ey * ey < best) {
                best = ex * ex + ey * ey
                res = cum[i] + f * (cum[i + 1] - cum[i])
            }
        }
        return res
    }

    /** ETA legs: to each stop (the boarding point, if any, then the path's end), the share covered and the arrival time. */
    fun eta(now: Long, stop: Double?): List<Pair<Double, Long>> {
        if (start == null) return listOf()
        val cur = covered(now)
        val ends = listOfNotNull(stop, total)
        return ends.mapIndexed { i, b ->
            val a = if (i == 0) 0.0 else ends[i - 1]
            val share = if (b > a) ((cur - a) / (b - a) * 100).coerceIn(0.0, 100.0) else if (cur >= b) 100.0 else 0.0
            Pair((share * 10).roundToInt() / 10.0, timeAt(b))
        }
    }
}
