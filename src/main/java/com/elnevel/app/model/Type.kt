package com.elnevel.app.model

enum class Type {
    OFF_TRIP,
    ON_TRIP,
    HISTORY,
    REFERENCE
}
