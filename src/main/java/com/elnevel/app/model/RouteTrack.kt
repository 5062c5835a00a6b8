package com.elnevel.app.model

class RouteTrack(
    val status: String? = null,
    val message: String? = null,
    val data: Array<RouteTrackData> = arrayOf()
) {

    class RouteTrackData(
        val userid: String = "",
        val routeTrackings: Array<RouteTracking> = arrayOf()
    )

    class RouteTrackAdminResponse(
        val status: String? = null,
        val message: String? = null,
        val data: RouteTrackData = RouteTrackData()
    )

    class RouteTracking(
        val clientId: String = "",
        val returnBackKey: Long? = null,
        val status: String = "",
        val doRefresh: String? = null,
        val lastContactTime: Long? = null,
        val userMessage: String = "",
        val hasOnTrip: Boolean = false,
        val vehicleStatusMsg: String = "",
        val nextTripMessage: String = "",
        val etaMessage: String = "",
        val badgeCount: Int = 0,
        val offline: Boolean = false,
        val bannerPanel: Panel = Panel(),
        val etaPanel: Panel = Panel(),
        val onTripData: OnTripData = OnTripData(),
        val offTripData: OffTripData = OffTripData()
    )

    class Panel(val message: String = "")

    class OnTripData(
        val type: Int = 0,
        val clearRouteData: String? = null,
        val refRouteId: String = "",
        val notifications: Array<Notifications.NotificationsData> = arrayOf(),
        val eta: Array<Eta> = arrayOf(),
        val startTime: String = "",
        val locations: ArrayList<Location> = ArrayList(),
        val boardingPoint: BoardingPoint = BoardingPoint()
    )

    class BoardingPoint(val loc: Location? = null)

    class OffTripData(
        val clearRouteData: String? = null,
        val locations: ArrayList<Location> = ArrayList()
    )

    class OffRouteTracking

    class Eta(
        val covered: Double = 0.0,
        val time: String = ""
    )
}
