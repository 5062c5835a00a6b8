/*
 * Keeps app-wide settings from Firebase Remote Config in one process-wide object. The object's
 * init gets the Remote Config instance, sets in-app defaults from an XML resource, then copies
 * each value into a private field through applyRemoteConfig. fetchRemoteConfigValues later asks
 * the server for new values, activates them on success and copies again. Callers read the cached
 * fields through the getters, while the setters change only the cached copy. trackingNotAvailable
 * and trackingMessage are never read from Remote Config, so they stay empty until set.
 */
package com.elnevel.app.service

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.elnevel.app.R

object FirebaseConfig {


    /**
     * Nullable, but assigned in init before any other member can run, which the !! reads in
     * applyRemoteConfig depend on.
     */
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null

    private var analyticsCollectionTime: Long = 0L
    private var triggerTime: Long = 0L

    // URLs and Info
    // Payment url
    private var payment_url: String? = ""

    // Make payment url
    private var make_payment: String? = ""

    private var baseUrl: String = ""
    private var finderUrl: String = ""
    private var sosUrl: String = ""
    private var phonebookUrl: String = ""
    private var dndUrl: String = ""
    private var shutdownUrl: String = ""
    private var locationScheduleUrl: String = ""
    private var heartbeatUrl: String = ""
    private var restartUrl: String = ""
    private var settingsUrl: String = ""

    /**
     * applyRemoteConfig does not fill these two, so only their setters ever change them from "".
     */
    private var trackingNotAvailable: String = ""
    private var trackingMessage: String = ""

    // App Version
    private var appVersion: Double = 0.0
    private var showRatingPopup: Boolean = false
    private var showUpdatePopup: Boolean = false

    // Rating popup Days and Time
    private var ratingPopupDays: Long = 0
    private var ratingPopupTime: Long = 0
    private var ratingPopupMessage: String = ""
    private var showReverseGeocoding: Boolean = false
    private var ratingMaxvalue: Long = 0

    /**
     * Runs once, on first access to the object. The defaults must be set before applyRemoteConfig
     * so that a key with no fetched value resolves to the XML default instead of the library's
     * static default (0, 0.0, false or "").
     */
    init {
        // Initialize Firebase Remote Config and set in-app defaults
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Developer mode in this settings builder lets fetches run more often than the library's
        // normal throttling would allow.
        firebaseRemoteConfig?.setConfigSettings(
            FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build()
        )
        firebaseRemoteConfig?.setDefaults(R.xml.default_config)

        // Load the defaults and any already activated values
        applyRemoteConfig()
    }


    fun fetchRemoteConfigValues() {
        // fetch is asynchronous, so getters called right after this still return the old values
        // until the listener runs. With a 3600-second cache expiration, a call within an hour of
        // the last successful fetch reuses the cached values instead of contacting the server.
        firebaseRemoteConfig?.fetch(3600L)  // cache expiration in seconds
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Without activation, the fetched values stay invisible to the get* calls, and
                    // applyRemoteConfig would re-read the previously active set. The listener runs
                    // on failure too, so the fields are refreshed from whatever set is active
                    // either way.
                    firebaseRemoteConfig?.activateFetched()
                }
                applyRemoteConfig()
            }
    }

    /**
     * Reads every mapped key once and overwrites the matching field, discarding any value given
     * earlier through a setter. A key that is missing both from the server and from the defaults
     * yields the library's static default, such as 0 for getLong or "" for getString.
     */
    fun applyRemoteConfig() {
        analyticsCollectionTime = firebaseRemoteConfig!!.getLong("elnevel_analytics_collection_time")
        triggerTime = firebaseRemoteConfig!!.getLong("elnevel_trigger_time")
        baseUrl = firebaseRemoteConfig!!.getString("elnevel_base_url")
        finderUrl = firebaseRemoteConfig!!.getString("elnevel_finder_url")
        sosUrl = firebaseRemoteConfig!!.getString("elnevel_sos_url")
        phonebookUrl = firebaseRemoteConfig!!.getString("elnevel_phonebook_url")
        shutdownUrl = firebaseRemoteConfig!!.getString("elnevel_shutdown_url")
        locationScheduleUrl = firebaseRemoteConfig!!.getString("elnevel_location_schedule_url")
        heartbeatUrl = firebaseRemoteConfig!!.getString("elnevel_heartbeat_url")
        dndUrl = firebaseRemoteConfig!!.getString("elnevel_dnd_url")
        restartUrl = firebaseRemoteConfig!!.getString("elnevel_restart_url")
        settingsUrl = firebaseRemoteConfig!!.getString("elnevel_settings_url")
        // Remote Config stores values as strings, so getDouble parses them; a server value of
        // "3.1" yields 3.1.
        appVersion = firebaseRemoteConfig!!.getDouble("elnevel_app_version")
        showRatingPopup = firebaseRemoteConfig!!.getBoolean("elnevel_show_rating_popup")
        showUpdatePopup = firebaseRemoteConfig!!.getBoolean("elnevel_show_update_popup")
        ratingPopupDays = firebaseRemoteConfig!!.getLong("elnevel_rating_popup_days")
        ratingPopupTime = firebaseRemoteConfig!!.getLong("elnevel_rating_popup_time")
        ratingPopupMessage = firebaseRemoteConfig!!.getString("elnevel_rating_popup_message")
        // This key has no elnevel_ prefix, unlike the others, so it must be spelled exactly this
        // way on the server and in default_config.
        showReverseGeocoding = firebaseRemoteConfig!!.getBoolean("show_reverse_geocoding")
        ratingMaxvalue = firebaseRemoteConfig!!.getLong("elnevel_rating_max_value")
        payment_url = firebaseRemoteConfig!!.getString("elnevel_payment_url")
        make_payment = firebaseRemoteConfig!!.getString("elnevel_make_payment")

    }

    /**
     * Unlike the other string fields, the two payment fields are nullable, so this getter can
     * return null once the setter has stored one.
     */
    fun getPayment_url(): String? {
        return payment_url
    }

    /**
     * Like every setter here, it changes only the in-memory field; it writes nothing to Remote
     * Config, and the next applyRemoteConfig replaces the value.
     */
    fun setPayment_url(value: String?) {
        payment_url = value
    }

    fun getMake_payment(): String? {
        return make_payment
    }

    fun setMake_payment(value: String?) {
        make_payment = value
    }

    fun getAnalyticsCollectionTime(): Long {
        return analyticsCollectionTime
    }

    fun setAnalyticsCollectionTime(value: Long) {
        analyticsCollectionTime = value
    }

    fun getTriggerTime(): Long {
        return triggerTime
    }

    fun setTriggerTime(value: Long) {
        triggerTime = value
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    fun setBaseUrl(value: String) {
        baseUrl = value
    }

    fun getFinderUrl(): String {
        return finderUrl
    }

    fun setFinderUrl(value: String) {
        finderUrl = value
    }

    fun getSosUrl(): String {
        return sosUrl
    }

    fun setSosUrl(value: String) {
        sosUrl = value
    }

    fun getPhonebookUrl(): String {
        return phonebookUrl
    }

    fun setPhonebookUrl(value: String) {
        phonebookUrl = value
    }

    fun getDndUrl(): String {
        return dndUrl
    }

    fun setDndUrl(value: String) {
        dndUrl = value
    }

    fun getShutdownUrl(): String {
        return shutdownUrl
    }

    fun setShutdownUrl(value: String) {
        shutdownUrl = value
    }

    fun getLocationScheduleUrl(): String {
        return locationScheduleUrl
    }

    fun setLocationScheduleUrl(value: String) {
        locationScheduleUrl = value
    }

    fun getHeartbeatUrl(): String {
        return heartbeatUrl
    }

    fun setHeartbeatUrl(value: String) {
        heartbeatUrl = value
    }

    fun getRestartUrl(): String {
        return restartUrl
    }

    fun setRestartUrl(value: String) {
        restartUrl = value
    }

    fun getSettingsUrl(): String {
        return settingsUrl
    }

    fun setSettingsUrl(value: String) {
        settingsUrl = value
    }

    fun getTrackingNotAvailable(): String {
        return trackingNotAvailable
    }

    fun setTrackingNotAvailable(value: String) {
        trackingNotAvailable = value
    }

    fun getTrackingMessage(): String {
        return trackingMessage
    }

    fun setTrackingMessage(value: String) {
        trackingMessage = value
    }

    fun getAppVersion(): Double {
        return appVersion
    }

    fun setAppVersion(value: Double) {
        appVersion = value
    }

    fun getShowRatingPopup(): Boolean {
        return showRatingPopup
    }

    fun setShowRatingPopup(value: Boolean) {
        showRatingPopup = value
    }

    fun getShowUpdatePopup(): Boolean {
        return showUpdatePopup
    }

    fun setShowUpdatePopup(value: Boolean) {
        showUpdatePopup = value
    }

    fun getRatingPopupDays(): Long {
        return ratingPopupDays
    }

    fun setRatingPopupDays(value: Long) {
        ratingPopupDays = value
    }

    fun getRatingPopupTime(): Long {
        return ratingPopupTime
    }

    fun setRatingPopupTime(value: Long) {
        ratingPopupTime = value
    }

    fun getRatingPopupMessage(): String {
        return ratingPopupMessage
    }

    fun setRatingPopupMessage(value: String) {
        ratingPopupMessage = value
    }

    fun getShowReverseGeocoding(): Boolean {
        return showReverseGeocoding
    }

    fun setShowReverseGeocoding(value: Boolean) {
        showReverseGeocoding = value
    }

    fun getRatingMaxvalue(): Long {
        return ratingMaxvalue
    }

    fun setRatingMaxvalue(value: Long) {
        ratingMaxvalue = value
    }
}
