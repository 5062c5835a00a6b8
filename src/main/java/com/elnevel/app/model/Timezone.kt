/*
 * Maps short codes to time zone ID strings, held in a writable zone property.
 */
package com.elnevel.app.model

enum class Timezone(var zone: String) {
    IN("Asia/Kolkata"),
    US("US/Alaska"),
    SG("Asia/Singapore"),
    QA("Asia/Qatar"),
    MY("Asia/Kuala_Lumpur"),
    DE("Europe/Berlin"),
    PH("Asia/Manila")
}
