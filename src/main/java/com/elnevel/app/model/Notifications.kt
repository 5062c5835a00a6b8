package com.elnevel.app.model

class Notifications(
    val status: String? = null,
    val message: String? = null,
    val data: Array<NotificationsData> = arrayOf()
) {

    class NotificationsData(
        val msg: String = "",
        val time: String = "",
        val read: Boolean = false
    )
}
