package com.elnevel.app.model

class ContactUs(
    val status: String? = null,
    val message: String? = null,
    val data: ContactUsData = ContactUsData()
) {

    class ContactUsData(
        val phoneNumber: String = "",
        val email: String = "",
        val website: String = "",
        val description: String = "",
        val address: String = ""
    )
}
