// Stands in for the NeoTrack server's data: accounts, schools, children, routes/devices, as loaded from backend/seed.json.
package com.elnevel.backend

class Seed(
    var accounts: MutableList<Account> = mutableListOf(),
    var schools: MutableList<School> = mutableListOf(),
    var children: MutableList<Child> = mutableListOf(),
    var routes: MutableList<Route> = mutableListOf(),
    var contactUs: MutableMap<String, ContactInfo> = mutableMapOf()
)

class Account(
    var userid: String = "",
    var name: String = "",
    var dialCode: String = "",
    var phone: String = "",
    var countryCode: String = "",
    var password: String = "",
    var address: String = "",
    var admin: Boolean = false,
    var children: MutableList<String> = mutableListOf(),
    var schools: MutableList<String> = mutableListOf(),
    var notifications: MutableList<Notice> = mutableListOf()
) {
    val mobile get() = dialCode + phone
}

class Notice(var msg: String = "", var minutesAgo: Double = 0.0, var read: Boolean = false)

class School(
    var userid: String = "",
    var name: String = "",
    var address: String = "",
    var type: String = "1",
    var showOffTrip: String = "true",
    var show24x7: String = "true",
    var showRefRoute: String = "true",
    var showBP: Boolean = true,
    var showPinBP: Boolean = true,
    var showPlayback: Boolean = true,
    var showCallDriver: Boolean = true,
    var vehicles: MutableList<String> = mutableListOf()
)

class Child(
    var userid: String = "",
    var name: String = "",
    var classStd: String = "",
    var type: String = "1",
    var school: String = "",
    var routes: MutableList<String> = mutableListOf(),
    var boardingPoints: MutableList<Point> = mutableListOf()
)

class Point(var lat: Double = 0.0, var lon: Double = 0.0)

/** A tracked vehicle or watch: its path, its trip time (minutes from the server's start; none = no trip today) and its device settings. */
class Route(
    var id: String = "",
    var name: String = "",
    var sno: String = "",
    var pno: String = "",
    var refRouteId: String = "",
    var type: Int = 1,
    var speed: Double = 5.0,
    var tripStart: Double? = null,
    var lastSeen: Double = 0.0,
    var path: List<List<Double>> = listOf(),
    var sos: MutableList<String> = mutableListOf(),
    var contacts: MutableList<Contact> = mutableListOf(),
    var dndTimes: MutableList<String> = mutableListOf(),
    var frequency: String = "600"
)

class Contact(var name: String = "", var phone: String = "")

class ContactInfo(
    var phoneNumber: String = "",
    var email: String = "",
    var website: String = "",
    var description: String = "",
    var address: String = ""
)
