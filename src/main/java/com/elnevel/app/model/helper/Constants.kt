/*
 * Holds the app's shared strings (log tag, HTTP method names, a database error message and
 * endpoint URLs) in one singleton. Kotlin runs an object's property initializers and init block in
 * source order on first access. So the source URL fields start empty, init fills them, and the
 * endpoint fields below are built from them. Each endpoint value is built once.
 */
package com.elnevel.app.model.helper

import com.elnevel.app.service.FirebaseConfig

object Constants {
    var TAG = "TRACKER"
    var GET = "GET"
    var POST = "POST"
    var PUT = "PUT"
    val DatabaseError = "DB Error"
    var BASE_URL: String =""
    var FINDER_URL: String = ""
    var SHUTDOWN_URL: String = ""
    var LOCATION_SCHEDULE_URL: String = ""
    var HEARTBEAT_URL: String = ""
    var SOS_URL: String = ""
    var PHONEBOOK_URL: String = ""
    var DND_URL: String = ""
    var RESTART_URL: String = ""
    var SETTINGS_URL: String = ""

    // Initialize Remote Config
    init {
        // The fetch is requested before any getter is read, so each getter returns whatever value
        // FirebaseConfig holds at that moment.
        FirebaseConfig.fetchRemoteConfigValues()
        // Replace the empty defaults; the device URLs come from Remote Config
        BASE_URL = "https://api.example/api/v2/"
        FINDER_URL = FirebaseConfig.getFinderUrl()
        SHUTDOWN_URL = FirebaseConfig.getShutdownUrl()
        LOCATION_SCHEDULE_URL = FirebaseConfig.getLocationScheduleUrl()
        HEARTBEAT_URL = FirebaseConfig.getHeartbeatUrl()
        SOS_URL = FirebaseConfig.getSosUrl()
        PHONEBOOK_URL = FirebaseConfig.getPhonebookUrl()
        DND_URL = FirebaseConfig.getDndUrl()
        RESTART_URL = FirebaseConfig.getRestartUrl()
        SETTINGS_URL = FirebaseConfig.getSettingsUrl()
    }
    /**
     * Declared after the init block, so this concatenation sees the assigned BASE_URL rather than
     * the empty default; moving it above init would yield bare paths such as "login".
     */
    var URL_LOGIN: String = BASE_URL + "login"
    var URL_LOGIN_PHONE: String = BASE_URL + "login/phone"
    var URL_CONTACT_US: String =BASE_URL + "contactus?timeZone="
    var URL_PROFILE: String =BASE_URL + "user/profile?deviceType=1&appType=5&appVersion="
    var URL_OTP: String =BASE_URL + "otp"
    var URL_ROUTE_REFERENCE: String =BASE_URL + "route/reference"
    var URL_USER_TRACKING: String =BASE_URL + "user/track/new"
    var URL_ADMIN_TRACKING: String =BASE_URL + "admin/track/new"
    var URL_LOCATION_SAVE: String =BASE_URL + "user/bp"
    var URL_GET_PBP: String =BASE_URL + "user/bp/route"
    var URL_UPDATE_USER_PROFILE: String =BASE_URL + "user/profile/update"
    var URL_GET_VEHICLE_LIST: String =BASE_URL + "admin/dashboard/"
    var URL_GET_VEHICLE_HISTORY: String =BASE_URL + "vehicle/history"
    var URL_NOTIFICATIONS: String =BASE_URL + "user/notification"
    var URL_LOGOUT: String =BASE_URL + "logout"

    /**
     * Copied once at initialization, so a later change to LOCATION_SCHEDULE_URL or its sibling
     * fields does not reach these fields.
     */
    var URL_LOCATION_UPDATE_SCHEDULE: String = LOCATION_SCHEDULE_URL
    var URL_SHUTDOWN: String = SHUTDOWN_URL
    var URL_FINDER: String = FINDER_URL
    var URL_HEARTBEAT: String = HEARTBEAT_URL
    var URL_SOS: String = SOS_URL
    var URL_PHONEBOOK: String = PHONEBOOK_URL
    var URL_DND: String = DND_URL
    var URL_RESTART: String = RESTART_URL
    var URL_SETTINGS: String = SETTINGS_URL

}
