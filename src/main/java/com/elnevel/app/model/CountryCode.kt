package com.elnevel.app.model

/**
 * Each value is the international dialling code without the plus sign.
 */
enum class CountryCode(val value: Int) {
    IN(91),
    QA(974),
    MY(60),
    SG(65),
    US(1),
    DE(49),
    PH(63)
}
