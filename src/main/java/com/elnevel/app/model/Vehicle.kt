package com.elnevel.app.model

class Vehicle(
    val status: String? = null,
    val code: String = "",
    val message: String? = null,
    val data: Array<VehicleData> = arrayOf()
) {

    class VehicleData(
        val isDoRefresh: Boolean = false,
        val clientId: String = "",
        val name: String = "",
        val status: String = "",
        val badgeCount: Int = 0,
        val driverNumber: String = "0",
        val showCallDriver: Boolean = false,
        val location: Location = Location(),
        val distance: Double? = null,
        val onTripData: VehicleOnTripData = VehicleOnTripData()
    )

    class VehicleOnTripData(val eta: RouteTrack.Eta? = null)
}
