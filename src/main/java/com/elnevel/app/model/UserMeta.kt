package com.elnevel.app.model

class UserMeta(
    val status: String? = null,
    val message: String? = null,
    val data: UserMetaData = UserMetaData()
) {

    class UserMetaData(
        val userMetaDetails: Array<UserMetaDetails> = arrayOf(),
        val token: String? = null
    )

    class UserMetaDetails(
        val userProfile: UserProfile = UserProfile(),
        val schoolDetails: SchoolDetails? = null,
        val trackerDetails: Array<TrackerDetails> = arrayOf(),
        val boardingPoints: Array<Location> = arrayOf()
    )

    class UserProfile(
        var name: String = "",
        val parentName: String = "",
        val phone: String = "",
        val address: String? = null,
        val userid: String = "",
        val countryCode: String = "",
        val type: String = "",
        var classStd: String = ""
    )

    class TrackerDetails(
        val clientId: String = "",
        val sno: String? = null,
        val pno: String? = null,
        val name: String? = null
    )

    class SchoolDetails(
        val name: String? = null,
        val showOffTrip: String? = null,
        val show24x7: String? = null,
        val showRefRoute: String? = null,
        val showBP: Boolean = false,
        val showPinBP: Boolean = false,
        val showPlayback: Boolean = false
    )
}
