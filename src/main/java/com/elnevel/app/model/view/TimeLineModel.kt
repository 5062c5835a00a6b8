package com.elnevel.app.model.view

class TimeLineModel(
    var message: String? = null,
    var date: String? = null
)
