package com.elnevel.app.model

class History(
    val status: String? = null,
    val message: String? = null,
    val data: ArrayList<Location> = ArrayList()
)
